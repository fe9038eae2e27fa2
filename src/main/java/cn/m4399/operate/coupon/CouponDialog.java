/*
 * Shows a coupon popup whose title, tips link, main button label and close button all come from
 * one CouponConfig, and turns button and tips clicks into actions. Each action is chosen by a func
 * string: it launches the game box with coupon ids or an activity id, opens a user-center page, or
 * shows a toast. If a result listener is set, the action instead reports back to it. The dialog
 * registers as a user observer when built and removes itself on dismiss; a user change closes it
 * and unsubscribes the coupon manager. Opening the user center posts CouponEvent 2, and cancelling
 * it posts CouponEvent 1, which CouponSubscriber turns into pausing and resuming popups.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.coupon.CouponResponse.CouponConfig;
import cn.m4399.operate.coupon.CouponResponse.CouponConfig.CouponItem;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.xbus.XBus;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class CouponDialog extends AbsDialog implements Observer {
    private final CouponConfig config;
    /**
     * Holds the last JSON built by reportClick; if building throws, the value from an earlier
     * call, or null, is what gets reported.
     */
    private String reportData;

    CouponDialog(@NonNull Activity context, Builder builder, CouponConfig config) {
        // The builder's theme is replaced with the translucent content style before it reaches
        // AbsDialog.
        super(context, builder.theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.config = config;
        setOwnerActivity(context);
        // Paired with deleteUserObserver in dismiss, so the observer lives exactly as long as the
        // dialog is not dismissed.
        SdkProvider.getInstance().addUserObserver(this);
    }

    private void showUserCenter(String page) {
        // Any open user center is closed first, so the new page replaces it rather than stacking
        // on it.
        UserCenterLayout.closeUserCenter(getOwnerActivity());
        new UserCenterDialog(getOwnerActivity(), page, "", false, false) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Tag 2 makes CouponSubscriber turn popups off while this page is open.
                XBus.singleton().post(CouponEvent.obtain(2));
            }

            @Override
            public void show() {
                super.show();
                // Hides the floating button on the main thread 100 ms after the dialog is shown.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.USER_CENTER);
                    }
                }, 100);
            }

            @Override
            public void cancel() {
                super.cancel();
                // Restores the floating button, then posts tag 1, which turns popups back on and
                // lets CouponSubscriber show the next popup for the current coupon type.
                SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.USER_CENTER);
                XBus.singleton().post(CouponEvent.obtain(1));
            }
        }.show();
    }

    @Override
    protected void initViews() {
        setText(Res.id("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(config.title));
        setText(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), config.tipsName);
        // An empty tips_coupon_money, which is "" when the key is missing, hides the bottom icon;
        // otherwise the amount is shown as its text.
        if (TextUtils.isEmpty(config.tipsCouponMoney)) {
            View couponIcon = findViewById(Res.id("m4399_ope_new_coupon_bottom_icon"));
            if (null != couponIcon) {
                couponIcon.setVisibility(View.GONE);
            }
        } else {
            setText(Res.id("m4399_ope_new_coupon_bottom_icon"), config.tipsCouponMoney);
        }
        // Uses the same condition as getButtonReportRes and the listener branch of
        // handleButtonAction (listener set and useButtonName non-empty), so the label, the report
        // and the action stay consistent.
        setText(Res.id("m4399_ope_id_btn_coupon_get"),
                CouponManager.getInstance().getResultListener() != null && !TextUtils.isEmpty(config.useButtonName)
                        ? config.useButtonName : config.buttonName);
        setVisibleOrInvisible(Res.id("m4399_ope_id_iv_coupon_close"), config.hasCloseButton);
    }

    @Override
    protected void initData() {
        setOnClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventReporter.report(202);
            }
        });
        setOnClick(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tips link dismisses first, then passes a null item and hasUseResult false,
                // so it never takes the result-listener path.
                dismiss();
                EventReporter.report(175);
                handleButtonAction(null, config.tipsFunc, config.tipsUrl, false);
            }
        });
        updateWindowWidth();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only a UserModel argument reacts; dismiss() also drops this observer, so later user
        // changes no longer reach it.
        if (arg instanceof UserModel) {
            dismiss();
            CouponManager.getInstance().unsubscribe();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SdkProvider.getInstance().deleteUserObserver(this);
    }

    /**
     * Example: couponNameList ["11","12"] prints as "[11, 12]", is stripped to "11, 12" for
     * coupons, and coupon_num is 2; pop_type and btn_type are left out when their inputs are
     * empty.
     */
    void reportClick(int click, String btnType, String popType) {
        try {
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(popType)) {
                data.put("pop_type", popType);
            }
            if (!TextUtils.isEmpty(btnType)) {
                data.put("btn_type", Res.getString(getButtonReportRes(btnType)));
            }
            if (null != config.couponNameList
                    && config.couponNameList.size() > 0) {
                data.put("coupons", String.valueOf(config.couponNameList).replace("[", "").replace("]", ""));
            }
            data.put("coupon_num", config.couponNameList.size());
            reportData = data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReporter.reportWithExtra(click, reportData);
    }

    /**
     * A set listener with a non-empty useButtonName wins over any btnType; any func not listed,
     * including "close_get", reports as the get button.
     */
    int getButtonReportRes(String btnType) {
        if (CouponManager.getInstance().getResultListener() != null
                && !TextUtils.isEmpty(config.useButtonName)) {
            return Res.string("m4399_ope_coupon_report_btn_use");
        }
        switch (btnType) {
            case "jump-to-post-coupon":
                return Res.string("m4399_ope_coupon_report_btn_box");
            case "jump-to-game-box-activies":
                return Res.string("m4399_ope_coupon_report_btn_h5");
            case "close_to_coupon":
            case "close_to_mycoupon":
                return Res.string("m4399_ope_coupon_report_btn_center");
            default:
                return Res.string("m4399_ope_coupon_report_btn_get");
        }
    }

    /**
     * With hasUseResult true, a listener and a non-empty useButtonName, the listener gets
     * onResult(0, "") and no navigation happens; otherwise func picks the action, and unknown
     * funcs do nothing.
     */
    void handleButtonAction(CouponItem item, String func, String url, boolean hasUseResult) {
        if (hasUseResult && CouponManager.getInstance().getResultListener() != null
                && !TextUtils.isEmpty(config.useButtonName)) {
            CouponManager.getInstance().getResultListener().onResult(0, "");
        } else {
            switch (func) {
                case "jump-to-post-coupon":
                    // Coupon ids go in as the JSONArray's string form when an item is given,
                    // otherwise as an empty string; the trace is two string resources joined as
                    // URL segments.
                    new GameBoxIntentBuilder()
                            .withCoupon(null != item ? String.valueOf(item.couponIds) : "")
                            .setTrace(new UrlBuilder()
                                    .appendSegment(Res.getString(Res.string("m4399_ope_coupon_new_dialog_from")))
                                    .appendSegment(Res.getString(Res.string("m4399_ope_coupon_new_jump_to_from"))))
                            .launchOnUiThread(getOwnerActivity());
                    break;
                case "close_to_coupon":
                    showUserCenter(SdkProvider.getInstance().getConfig().coupon.myEnterUrl);
                    break;
                case "close_get":
                    ActivityExt.toast(Res.string("m4399_ope_account_coupon_dialog_get_success"));
                    break;
                case "close_to_mycoupon":
                    showUserCenter(SdkProvider.getInstance().getConfig().assist.enterUrl);
                    break;
                case "jump-to-game-box-activies":
                    // The activity id is the last path segment without ".html": for a path ending
                    // in "/123.html", the id is 123, and the full url is passed along with it.
                    new GameBoxIntentBuilder()
                            .withActivityDetail(
                                    Integer.parseInt(Uri.parse(url).getLastPathSegment()
                                            .replace(".html", "")), url)
                            .launchOnUiThread(getOwnerActivity());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a vertical gradient from the top of the text to one text-size height below it, clamped
     * beyond; both colors are resource ids resolved through Res. A missing view makes this a
     * no-op.
     */
    void applyGradientText(int id, int startColor, int endColor) {
        TextView gradientText = (TextView) findViewById(id);
        if (null == gradientText) {
            return;
        }
        float height = gradientText.getPaint().getTextSize();
        Shader s = new LinearGradient(0, 0, 0, height
                , Res.getColor(startColor), Res.getColor(endColor), Shader.TileMode.CLAMP);
        gradientText.getPaint().setShader(s);
        gradientText.invalidate();
    }

}
