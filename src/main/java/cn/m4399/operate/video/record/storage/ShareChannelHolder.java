/*
 * View holder for one share channel cell. The adapter creates it, `onBindView` caches the icon,
 * title and label views once, and `onBindData` fills them from a `ShareChannel`.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

@SuppressWarnings("WeakerAccess")
class ShareChannelHolder extends AlViewHolder {
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void onBindView(View view) {
        icon = view.findViewById(Res.id("m4399_ope_share_item_iv"));
        title = view.findViewById(Res.id("m4399_ope_share_item_tv"));
        label = view.findViewById(Res.id("m4399_ope_share_item_tv_label"));
    }

    /**
     * The label is shown only for the store channel, which is recognized by its localized title,
     * as in the dialog's click handling.
     */
    protected void bindChannel(int pos, ShareChannel channel) {
        icon.setImageResource(channel.iconRes);
        title.setText(channel.title);
        label.setVisibility(channel.title.equals(Res.getString(Res.string("m4399_ope_share_game_store")))
                ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onBindData(int pos, Object data) {
        bindChannel(pos, (ShareChannel) data);
    }

    /**
     * Channel title and drawable resource id. The title also serves as the channel's identity when
     * a click is dispatched.
     */
    static class ShareChannel {
        String title;
        int iconRes;

        ShareChannel(String title, int res) {
            this.title = title;
            iconRes = res;
        }
    }
}
