/*
 * Shows the VIP coupon dialog when the manager's response holds a type-2 config, then passes on to
 * AccumulatedCoupon's reminder; without that config, the reminder runs at once. VipCouponInfo
 * parses the month and VIP titles. VipCouponDialog builds a tilted level badge, a gradient title
 * and the coupon grid, and handles the claim button. VipCouponItem swaps in the VIP backgrounds
 * for each cell.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONObject;

public class VipCouponDialogs {

    /**
     * No canShowPopup check is made here. Both paths end in
     * AccumulatedCoupon.showReminderIfNeeded, and when the dialog is shown that call waits until
     * it is dismissed.
     */
    public static void showVipCoupon() {
        if (CouponManager.getInstance().getResponse().type2Info != null) {
            CouponDialog dialog = new VipCouponDialog(SdkProvider.getInstance().getActivity(), CouponManager.getInstance().getResponse().type2Info);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AccumulatedCoupon.showReminderIfNeeded();
                }
            });
            dialog.show();
        } else {
            AccumulatedCoupon.showReminderIfNeeded();
        }
    }


    /**
     * These fields stay null when the config object is absent, and optString gives "" for a
     * missing key.
     */
    static class VipCouponInfo extends CouponResponse.CouponConfig {
        String monthTitle;
        String vipTitle;

        @Override
        public void parse(JSONObject object) {
            super.parse(object);
            if (config != null) {
                monthTitle = config.optString("title_month");
                vipTitle = config.optString("title_vip");
            }
        }
    }

    private static class VipCouponDialog extends CouponDialog {
        /**
         * The field is static, so it holds the config of the most recently constructed dialog;
         * initViews and the click listener read it from here.
         */
        private static VipCouponInfo info;

        private VipCouponDialog(Activity activity, VipCouponInfo config) {
            super(activity,
                    new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width"))
                            .layout(Res.layout("m4399_ope_coupon_vip_dialog")), config);
            info = config;
        }

        @Override
        protected void initViews() {
            super.initViews();

            TextView levelTv = findViewById(Res.id("m4399_ope_id_tv_coupon_dialog_title_level"));
            //设置不支持硬件加速的属性
            levelTv.setText(info.vipTitle);
            // Both the badge and its parent switch to software layers with anti-aliasing, bitmap
            // filtering and dithering. The badge is then rotated 8 degrees counter-clockwise.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                    | Paint.DITHER_FLAG);
            levelTv.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            ((View) levelTv.getParent()).setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            levelTv.setBackgroundResource(Res.drawable("m4399_ope_coupon_vip_dialog_level_bg"));
            levelTv.setRotation(-8);

            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_month"), info.monthTitle);

            // 变色
            applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Res.color("m4399_ope_coupon_title_vip_start"), Res.color("m4399_ope_coupon_title_vip_end"));
            final GridView listView = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            // With more than two coupons the grid uses the compact item layout and three columns.
            // With more than six, that is more than two full rows, the expandable area's height is
            // capped.
            boolean useRowMax = info.coupons.size() > 2;
            AlAdapter<CouponResponse.CouponConfig.CouponItem> aaAdapter =
                    new AlAdapter<>(listView, info.coupons,
                            VipCouponItem.class,
                            useRowMax ? Res.layout("m4399_ope_coupon_new_item_more") : Res.layout("m4399_ope_coupon_new_item"));

            if (useRowMax) {
                listView.setNumColumns(3);
            }
            if (info.coupons.size() > 6) {
                final CouponExpandedLayout lel = findViewById(Res.id("m4399_ope_coupon_vip_fl"));
                lel.setMaxHeight(Res.dimen("m4399_ope_coupon_vip_max_height"));
            }
            listView.setAdapter(aaAdapter);
            // Event 174 is reported with the VIP label when the views are built, and the manager's
            // coupon type is then set to 2.
            reportClick(174,
                    info.buttonFunc, Res.getString(Res.string("m4399_ope_coupon_report_vip")));

            CouponManager.getInstance().setCouponType(2);
        }

        @Override
        protected void initData() {
            super.initData();
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                    // Event 39 is reported without a result listener and 176 with one. The button
                    // action then gets the first coupon, or null for an empty list.
                    reportClick(CouponManager.getInstance().getResultListener() == null ?
                                    39 :
                                    176,
                            info.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_vip")));
                    handleButtonAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });
        }
    }

    /**
     * Uses the same layout-dependent binding as the new-coupon cell, but with VIP backgrounds.
     */
    private static class VipCouponItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout rightBg;
        private RelativeLayout topBg;
        private TextView nameText;

        @Override
        protected void onBindView(View v) {
            super.onBindView(v);
            quotaBg = v.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightBg = v.findViewById(Res.id("m4399_ope_coupon_new_item_right"));

            topBg = v.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg_top"));
            nameText = v.findViewById(Res.id("m4399_ope_id_tv_coupon_name"));
        }

        @Override
        protected void bindItem(int pos, CouponResponse.CouponConfig.CouponItem item) {
            super.bindItem(pos, item);
            if (quotaBg != null) {
                // 设置背景
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_left_yellow")));
                rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_right")));
            } else if (topBg != null) {
                topBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_top_white")));
                nameText.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_vip_content_bg_bottom")));
            }
        }

        @Override
        protected void onBindData(int pos, Object ent) {
            // The adapter passes elements of info.coupons as Objects; the cast assumes
            // CouponItems.
            this.bindItem(pos, (CouponResponse.CouponConfig.CouponItem) ent);
        }
    }
}
