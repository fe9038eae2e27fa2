/*
 * Shows the new-coupon dialogs and chains them: a primary coupon set first, then the secondary
 * set, then the expiring-coupon reminder in CouponLoginReminder. showNewCoupon picks the first
 * available stage, and each dialog's dismiss listener starts the next stage. autoShowPending
 * remembers whether the last dismissed dialog was the primary one, so showNextAfterDismiss can
 * resume the chain at the right stage. NewCouponInfo parses the two-part title, and
 * NewCouponDialog picks the layout, grid and cell holder by the config's getType. NewCouponItem
 * applies the background set that matches its inflated layout.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class NewCouponDialogs {
    /**
     * True after a primary dialog is dismissed and false after a secondary one. It is set on every
     * dismissal, even when canShowPopup then stops the chain.
     */
    private static boolean autoShowPending = false;

    /**
     * Null checks pick the stage: the primary set (which chains to the secondary set on dismiss),
     * else the secondary set, else the expiring reminder directly, which makes its own popup
     * check.
     */
    static void showNewCoupon() {
        if (!CouponManager.getInstance().canShowPopup()) return;
        if (CouponManager.getInstance().getResponse().primaryCoupons != null) {
            showDialog(CouponManager.getInstance().getResponse().primaryCoupons, true);
        } else if (CouponManager.getInstance().getResponse().secondaryCoupons != null) {
            showDialog(CouponManager.getInstance().getResponse().secondaryCoupons, false);
        } else {
            CouponLoginReminder.showExpiringCoupon();
        }
    }

    /**
     * Resumes the chain: the secondary coupons follow only if the last dismissed dialog was
     * primary; otherwise, or with no secondary set, the expiring reminder is next. Unlike
     * showNewCoupon, this method does not check canShowPopup itself.
     */
    static void showNextAfterDismiss() {
        if (autoShowPending && CouponManager.getInstance().getResponse().secondaryCoupons != null) {
            showDialog(CouponManager.getInstance().getResponse().secondaryCoupons, false);
        } else {
            CouponLoginReminder.showExpiringCoupon();
        }
    }

    /**
     * auto is true only for the primary set, and it is what lets the dismiss listener go on to the
     * secondary set. A secondary dialog, shown with false, always hands off to the expiring
     * reminder.
     */
    private static void showDialog(NewCouponInfo info, final boolean auto) {
        CouponDialog dialog = new NewCouponDialog(SdkProvider.getInstance().getActivity(), info);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                autoShowPending = auto;
                // When popups are blocked the chain stops here, with the flag already saved.
                if (!CouponManager.getInstance().canShowPopup()) return;
                if (auto && CouponManager.getInstance().getResponse().secondaryCoupons != null) {
                    showDialog(CouponManager.getInstance().getResponse().secondaryCoupons, false);
                    return;
                }
                CouponLoginReminder.showExpiringCoupon();
            }
        });
        dialog.show();
    }

    /**
     * The title comes from a JSON array, with element 0 on the left and element 1 on the right. A
     * missing element gives "" from optString, and a missing array or config leaves both fields
     * null.
     */
    static class NewCouponInfo extends CouponResponse.CouponConfig {
        String titleLeft;
        String titleRight;

        @Override
        public void parse(JSONObject object) {
            super.parse(object);
            if (config != null) {
                JSONArray jsonArray = config.optJSONArray("title");
                if (jsonArray == null) {
                    return;
                }
                titleLeft = jsonArray.optString(0);
                titleRight = jsonArray.optString(1);
            }
        }
    }

    private static class NewCouponDialog extends CouponDialog {
        private final NewCouponInfo info;

        /**
         * getType 1 selects the auto layout and any other value selects the alternate one. The
         * same test recurs in initViews for the title colors, the max height and the cell holder
         * class.
         */
        private NewCouponDialog(Activity activity, NewCouponInfo config) {
            super(activity, new AbsDialog.Builder()
                    .width(Res.dimen("m4399_operate_vip_new_dialog_width"))
                    .layout(config.getType == 1 ? Res.layout("m4399_ope_coupon_new_dialog_auto") : Res.layout("m4399_ope_coupon_new_dialog_auto_none")), config);
            info = config;
        }

        @Override
        protected void initViews() {
            super.initViews();
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), info.titleLeft);
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), info.titleRight);
            // For types other than 1, both title halves get gradients; type 1 colors only the
            // right half.
            if (this.info.getType != 1) {
                // 变色
                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), Res.color("m4399_ope_coupon_title_new_start"),
                        Res.color("m4399_ope_coupon_title_new_end"));
                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), Res.color("m4399_ope_coupon_title_new_left_start"),
                        Res.color("m4399_ope_coupon_title_new_left_end"));
            } else {
                applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), Res.color("m4399_ope_coupon_title_new_auto_start"),
                        Res.color("m4399_ope_coupon_title_new_auto_end"));
            }
            CouponExpandedLayout lel = findViewById(Res.id("m4399_ope_coupon_new_fl"));
            int maxHeight = this.info.getType != 1 ? Res.dimen("m4399_ope_coupon_new_max_height") : Res.dimen("m4399_ope_coupon_new_auto_max_height");
            lel.setMaxHeight(maxHeight);
            final GridView listView = (GridView) findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            // More than two coupons switch to the compact item layout and three columns; for
            // example, 5 coupons fill a row of 3 and a row of 2.
            boolean useRowMax = info.coupons.size() > 2;
            AlAdapter<CouponResponse.CouponConfig.CouponItem> aaAdapter = new AlAdapter<>(
                    listView,
                    info.coupons,
                    info.getType != 1 ? NewCouponItem.class : CouponViewHolder.class,
                    useRowMax ? Res.layout("m4399_ope_coupon_new_item_more") : Res.layout("m4399_ope_coupon_new_item"));

            if (useRowMax) {
                listView.setNumColumns(3);
            }

            listView.setAdapter(aaAdapter);

            // For types other than 1 with 1 or 3 coupons, the grid is centered in its parent; the
            // cast assumes that parent is a FrameLayout.
            if (info.getType != 1 && (info.coupons.size() == 1 || info.coupons.size() == 3)) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                listView.setLayoutParams(layoutParams);
            }
            // Event 174 is reported with the ordinary-coupon label when the views are built, and
            // the manager's coupon type is then set to 3.
            reportClick(174, NewCouponDialog.this.info.buttonFunc, Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));

            CouponManager.getInstance().setCouponType(3);
        }

        @Override
        protected void initData() {
            super.initData();
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                    // Event 39 is reported when no result listener is registered with the manager,
                    // and 176 when one is.
                    reportClick(CouponManager.getInstance().getResultListener() == null ?
                                    39 :
                                    176,
                            info.buttonFunc,
                            Res.getString(Res.string("m4399_ope_coupon_report_ordinary")));
                    // The button action gets the first coupon, or null for an empty list.
                    handleButtonAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });
        }
    }

    /**
     * Cell holder used only for types other than 1; type 1 uses the plain CouponViewHolder.
     */
    private static class NewCouponItem extends CouponViewHolder {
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
            // Which fields are non-null depends on the inflated item layout. With the quota view,
            // the left and right backgrounds are set; otherwise, with the top view, the top and
            // bottom ones are set. With neither view, the base binding stands.
            if (quotaBg != null) {
                // 设置背景
                quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_left_yellow")));
                rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_right")));
            } else if (topBg != null) {
                topBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_top_white")));
                nameText.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_manual_content_bg_bottom")));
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
