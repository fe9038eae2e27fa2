/*
 * Binds one CouponItem into a coupon list row: name as HTML, expiry, quota, icon badge and count.
 * The views are looked up once in onBindView and reused for every bind. onBindData casts its data
 * to CouponItem, so the adapter must supply only those.
 */
package cn.m4399.operate.coupon;

import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.coupon.CouponResponse.CouponConfig;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder {
    private TextView quotaView;
    private TextView nameView;
    private TextView descView;
    private TextView yuanView;
    private TextView iconView;
    private TextView numView;

    @Override
    protected void onBindView(View view) {
        iconView = (TextView) view.findViewById(Res.id("m4399_ope_new_coupon_icon"));
        quotaView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_coupon_quota"));
        nameView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        descView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
        numView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_coupon_num"));
        yuanView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_coupon_yuan"));
    }

    protected void bindItem(int position, CouponConfig.CouponItem item) {
        nameView.setText(Html.fromHtml(item.name));
        // The description view is optional in the layout.
        if (null != descView) {
            descView.setText(item.expireTime);
        }
        quotaView.setText(String.valueOf(item.quota));
        // A quota longer than three digits, such as 1000 ("1000" has length 4), switches to
        // smaller text sizes; for TYPE_4 the name gets the expire-name size.
        if (String.valueOf(item.quota).length() > 3) {
            yuanView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_symbol_text")));
            quotaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_money_text")));
            if (CouponManager.getInstance().getCouponType() == CouponResponse.TYPE_4) {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_expire_name_text")));
            } else {
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimen(Res.dimen("m4399_ope_coupon_login_name_text")));
            }
        }
        // iconType 0 hides the badge; 1, 3 and 9 show it with the item-icon shape; every other
        // value shows it with the VIP shape.
        switch (item.iconType) {
            case 0:
                iconView.setVisibility(View.GONE);
                iconView.setBackgroundResource(Res.drawable("m4399_ope_coupon_shape_new_icon_available_vip"));
                break;
            case 1:
            case 3:
            case 9:
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundResource(Res.drawable("m4399_ope_shape_coupon_new_item_icon"));
                break;
            default:
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundResource(Res.drawable("m4399_ope_coupon_shape_new_icon_available_vip"));
                break;
        }
        iconView.setText(item.iconTitle);
        // Layouts without a count view stop here.
        if (null == numView) {
            return;
        }
        // An empty iconNum hides the count; otherwise its text is shown.
        if (TextUtils.isEmpty(item.iconNum)) {
            numView.setVisibility(View.GONE);
        } else {
            numView.setText(item.iconNum);
        }
    }

    @Override
    protected void onBindData(int position, Object data) {
        bindItem(position, (CouponConfig.CouponItem) data);
    }
}
