/*
 * Binds one grid cell of the upgrade dialog from a JSON item. onBindView caches the three views
 * once, then onBindData casts each item to JSONObject and fills in the icon, the corner badge and
 * the title.
 */
package cn.m4399.operate.coupon;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VipItemHolder extends AlViewHolder {
    private NetworkImageView thumbnail;
    private TextView cornerText;
    private TextView descText;

    @Override
    protected void onBindView(View itemView) {
        thumbnail = itemView.findViewById(Res.id("m4399_ope_vip_upgrade_item_thumbnail"));
        cornerText = itemView.findViewById(Res.id("m4399_ope_vip_upgrade_item_tv_corner"));
        descText = itemView.findViewById(Res.id("m4399_ope_vip_upgrade_item_tv_desc"));
    }

    /**
     * Missing keys read as empty strings through optString. An item without "corner_mark" hides
     * the badge, and an item without "title" shows blank text.
     */
    protected void bindItem(int position, JSONObject data) {
        thumbnail.setImageUrl(data.optString("icon"));
        if (TextUtils.isEmpty(data.optString("corner_mark"))) {
            cornerText.setVisibility(View.GONE);
        } else {
            cornerText.setText(data.optString("corner_mark"));
        }
        descText.setText(data.optString("title"));
    }

    @Override
    protected void onBindData(int position, Object data) {
        // The cast needs every adapter item to be a JSONObject.
        bindItem(position, (JSONObject) data);
    }
}
