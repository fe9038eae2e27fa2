/*
 * Decides at login whether to show a reminder dialog for coupons that are expiring and still
 * unclaimed, then hands off to the startup ad. showExpiringCoupon checks the manager's popup gate
 * and reads a per-user "do not remind" record. It then either shows the ad straight away or shows
 * ExpiringCouponDialog, whose dismiss listener shows the ad and unsubscribes from the manager.
 * ExpiringCouponInfo carries the dialog text parsed from the config, and ExpiringCouponDialog
 * builds the view and writes the "do not remind" record when it closes with the checkbox selected.
 * ExpiringCouponItem styles each coupon cell in the dialog's grid.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StartupAdHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;

class CouponLoginReminder {
    /**
     * 展示过期未领取券弹窗
     */
    static void showExpiringCoupon() {
        // When the manager blocks popups the method returns with nothing shown, not even the ad.
        if (!CouponManager.getInstance().canShowPopup()) return;
        if (CouponManager.getInstance().getResponse().type4Info != null) {
            // The stored value has the form "<seconds>_<days>" and is written by
            // ExpiringCouponDialog.dismiss; an empty value means the user never opted out, so the
            // dialog is shown.
            String persistSetting = SdkPreference.get(loginReminderKey(), "");
            if (!TextUtils.isEmpty(persistSetting)) {
                // 判断设置的不再提醒是否已经过期
                String[] connects = persistSetting.split("_");
                // A value without an underscore has no day count and is treated as an opt-out that
                // never expires, so only the ad is shown.
                if (connects.length <= 1) {
                    StartupAdHelper.showAd(SdkProvider.getInstance().getActivity());
                    return;
                }
                long mCurrentTime = System.currentTimeMillis() / 1000;
                // Non-numeric parts throw NumberFormatException out of this method, since nothing
                // here catches it.
                long savedTime = Long.parseLong(connects[0]);
                int days = Integer.parseInt(connects[1]);
                // Example: a saved time of 1000 with 3 days suppresses the dialog until 1000 +
                // 259200 seconds have passed. A day count of 0 never suppresses, because the
                // elapsed time is never below 0. The L suffix keeps the product in long
                // arithmetic.
                if (mCurrentTime - savedTime < days * 86400L) {
                    StartupAdHelper.showAd(SdkProvider.getInstance().getActivity());
                    return;
                }
            }
            // Showing the ad and unsubscribing wait until this dialog closes, however it is
            // closed.
            CouponDialog dialog = new ExpiringCouponDialog(SdkProvider.getInstance().getActivity(), CouponManager.getInstance().getResponse().type4Info);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    StartupAdHelper.showAd(SdkProvider.getInstance().getActivity());
                    // 弹窗展示完成后取消订阅
                    CouponManager.getInstance().unsubscribe();
                }
            });
            dialog.show();
        } else {
            // With no expiring-coupon config, this does the same two steps the dismiss listener
            // would, right away.
            StartupAdHelper.showAd(SdkProvider.getInstance().getActivity());
            CouponManager.getInstance().unsubscribe();
        }
    }

    /**
     * The key uses the current user's uid, so each account keeps its own opt-out record; a user
     * must be available when this is called.
     */
    static String loginReminderKey() {
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUser().uid;
    }


    /**
     * These fields stay null, and notRemindingDays stays 0, when the config object is absent;
     * optString and optInt give "" and 0 for missing keys.
     */
    static class ExpiringCouponInfo extends CouponResponse.CouponConfig {
        String titleLeft;
        String titleRight;
        String notReminding;
        int notRemindingDays;

        @Override
        public void parse(JSONObject object) {
            super.parse(object);
            if (config != null) {
                titleLeft = config.optString("title_1");
                titleRight = config.optString("title_2");
                notReminding = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
        }
    }

    /**
     * Reminder dialog for expiring coupons. Its dismiss override is the only place the opt-out is
     * saved, so the claim button, the close icon and any other dismiss all persist the checkbox
     * state.
     */
    private static class ExpiringCouponDialog extends CouponDialog {
        private final ExpiringCouponInfo info;

        private ExpiringCouponDialog(Activity activity, ExpiringCouponInfo config) {
            super(activity, new AbsDialog.Builder().width(Res.dimen("m4399_operate_vip_new_dialog_width"))
                    .layout(Res.layout("m4399_ope_coupon_expiring_dialog")), config);
            info = config;
        }

        @Override
        protected void initViews() {
            super.initViews();
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_left"), info.titleLeft);
            setText2(Res.id("m4399_ope_id_tv_coupon_dialog_title_right"), info.titleRight);
            applyGradientText(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Res.color("m4399_ope_coupon_title_expire_start"), Res.color("m4399_ope_coupon_title_expire_end"));
            setText2(Res.id("m4399_ope_id_coupon_no_reminding"), info.notReminding);

            final GridView listView = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));

            AlAdapter<CouponResponse.CouponConfig.CouponItem> aaAdapter =
                    new AlAdapter<>(listView, info.coupons, ExpiringCouponItem.class, Res.layout("m4399_ope_coupon_new_item"));
            // With two or more coupons the checkbox row is pushed down 28dp, and with more than
            // two the expandable area's height is also capped. The cast assumes the container's
            // parent is a RelativeLayout.
            if (info.coupons.size() >= 2) {
                LinearLayout container = findViewById(Res.id("m4399_ope_id_coupon_select_container"));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
                // 28dp
                lp.setMargins(0, DensityUtils.dpToPx(28), 0, 0);
                container.setLayoutParams(lp);
            }
            if (info.coupons.size() > 2) {
                final CouponExpandedLayout cel = findViewById(Res.id("m4399_ope_coupon_expiring_el"));
                cel.setMaxHeight(Res.dimen("m4399_ope_coupon_expiring_max_height"));
            }
            listView.setAdapter(aaAdapter);
            // Event 177 is reported when the views are built, and the manager's current coupon
            // type is then set to 4.
            reportClick(177, info.buttonFunc, "");

            CouponManager.getInstance().setCouponType(4);
        }

        @Override
        protected void initData() {
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // dismiss() runs first, which saves the opt-out before the report and the
                    // button action. The action gets the first coupon, or null for an empty list.
                    dismiss();
                    reportClick(178, info.buttonFunc, "");
                    handleButtonAction(info.coupons.size() == 0 ? null : info.coupons.get(0), info.buttonFunc, info.buttonUrl, true);
                }
            });

            setOnClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismiss();
                    EventReporter.report(179);
                }
            });
            setOnClick(Res.id("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Toggles the checkbox image's selected state; only dismiss reads that state.
                    final ImageView select = findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
                    select.setSelected(!select.isSelected());
                }
            });

            updateWindowWidth();
        }

        @Override
        public void dismiss() {
            ImageView select = findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
            if (select.isSelected()) {
                EventReporter.report(209);
                // Example: closing at second 5000 with notRemindingDays 7 stores "5000_7", which
                // showExpiringCoupon parses back into a 7-day window.
                String saveValue = System.currentTimeMillis() / 1000 + "_" + info.notRemindingDays;
                SdkPreference.set(loginReminderKey(), saveValue);
                // 保存spi设置不再提示
                String connect = SdkPreference.get(CouponResponse.getConnectsKey(), "");
                if (!TextUtils.isEmpty(connect)) {
                    try {
                        JSONObject configJson = new JSONObject(SdkPreference.get(CouponResponse.getConnectsKey(), null));
                        String oldValue = configJson.optString("not_reminding");
                        configJson.put("not_reminding",
                                TextUtils.isEmpty(oldValue) ?
                                        (Object) 4 :
                                        oldValue + "," + 4);
                        SdkPreference.set(CouponResponse.getConnectsKey(), String.valueOf(configJson));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The base dismiss runs after the save, so the dismiss listener set in
            // showExpiringCoupon fires with the record already stored.
            super.dismiss();
        }
    }

    /**
     * Grid cell for the expiring dialog. It swaps in the expiring-style backgrounds for the quota
     * and right parts.
     */
    private static class ExpiringCouponItem extends CouponViewHolder {
        private RelativeLayout quotaBg;
        private RelativeLayout rightBg;
        private TextView descText;
        private TextView expireDescText;

        @Override
        protected void onBindView(View v) {
            super.onBindView(v);
            quotaBg = v.findViewById(Res.id("m4399_ope_id_ll_coupon_quota_bg"));
            rightBg = v.findViewById(Res.id("m4399_ope_coupon_new_item_right"));
            descText = v.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
            expireDescText = v.findViewById(Res.id("m4399_ope_id_tv_coupon_expire_desc"));
        }

        @Override
        protected void bindItem(int pos, CouponResponse.CouponConfig.CouponItem item) {
            super.bindItem(pos, item);

            // 设置背景
            quotaBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_left")));
            rightBg.setBackground(Res.getDrawable(Res.drawable("m4399_ope_coupon_layer_expiring_content_bg_right")));

            // The description is hidden, and the expire time takes its place with a gradient
            // color.
            descText.setVisibility(View.GONE);
            // 修改文案和样式
            expireDescText.setText(item.expireTime);
            applyExpireGradient(expireDescText);
        }

        /**
         * The adapter passes each element of info.coupons as an Object; the cast assumes they are
         * CouponItems.
         */
        @Override
        protected void onBindData(int pos, Object ent) {
            this.bindItem(pos, (CouponResponse.CouponConfig.CouponItem) ent);
        }

        /**
         * The gradient runs from (0,0) to (16dp,48dp) in text-paint coordinates, and CLAMP extends
         * the end colors beyond that line. invalidate() redraws the text with the new shader. A
         * null view is ignored.
         */
        void applyExpireGradient(TextView textView) {
            if (textView == null) {
                return;
            }
            // 设置渐变色
            float height = DensityUtils.dpToPx(48);
            float width = DensityUtils.dpToPx(16);
            float kOffset = 0.0f;
            LinearGradient mLinearGradient = new LinearGradient(kOffset, kOffset, width, height,
                    Res.getColor(Res.color("m4399_ope_coupon_expire_time_start")),
                    Res.getColor(Res.color("m4399_ope_coupon_expire_time_end")),
                    Shader.TileMode.CLAMP);
            textView.getPaint().setShader(mLinearGradient);
            textView.invalidate();
        }
    }
}
