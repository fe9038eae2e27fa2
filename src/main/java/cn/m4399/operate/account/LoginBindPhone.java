/*
 * Drives the optional phone-binding step after login, with static fields shared by parseConfig,
 * launch and BindPhoneFragment. parseConfig enables binding only when connects.event is a
 * "redirect" whose url object has type "phone". It also sets the title, the skippable flag, and
 * the page URL. launch either reports OK at once, or checks bind status and, on code 0, opens
 * BindPhoneFragment as a web page. The fragment records the state the page sends through
 * JavaScript and reports to the stored listener on destroy. It fails with code 1, and turns off
 * the floating view, only when the user neither bound nor skipped and the page was not skippable.
 * parseConfig must run before launch.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.SafeBindPhone;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginBindPhone {
    public static final String KEY_OPEN_BIND_PHONE = "key_open_bind_phone";

    private static AlListener<Void> resultListener;
    public static boolean handled;

    public static String bindPhoneUrl;
    public static String bindPhoneTitle;
    private static boolean bindEnabled;
    private static boolean skippable;

    /**
     * 解析绑定手机号配置
     *
     * @param obj 配置数据
     */
    public static void parseConfig(JSONObject obj) {
        JSONObject connects = obj.optJSONObject("connects");
        // With no connects block, binding is turned off and the step counts as handled.
        if (null == connects) {
            bindEnabled = false;
            handled = true;
            return;
        }

        // 绑定手机号配置
        JSONObject eventConfig = connects.optJSONObject("event");
        // optString returns "" for a missing type, so the equals call cannot hit null.
        if (eventConfig != null && eventConfig.optString("type").equals("redirect")) {
            JSONObject redirect = eventConfig.optJSONObject("url");
            // If the redirect url is not of type "phone", neither bindEnabled nor handled changes,
            // so earlier values remain.
            if (null != redirect && redirect.optString("type").equals("phone")) {
                // The page is skippable when a btn_skip object exists, whatever it contains.
                skippable = eventConfig.optJSONObject("btn_skip") != null;
                bindPhoneTitle = eventConfig.optString("title");
                bindEnabled = true;
                String url = redirect.optString("value");
                // Example: "a/b#c" becomes "a/b?isHideTop=1#c". Without '#', bindPhoneUrl keeps
                // its previous value, and launch then reports OK. With several '#', only the part
                // after the first is kept.
                String[] split = url.split("#");
                if (split.length > 1) {
                    String appendParam = split[1];
                    bindPhoneUrl = split[0] + "?isHideTop=1#" + appendParam;
                }
            }
        } else {
            bindEnabled = false;
            handled = true;
        }
    }

    /**
     * 启动绑定手机号码页面
     *
     * @param activity       Activity.
     * @param resultListener 绑定手机号结果
     */
    public static void launch(final Activity activity, final AlListener<Void> resultListener) {
        // handled is cleared here and set true again only by the OK branch below or by a
        // successful onDestroy. An invalid activity returns without calling the listener.
        handled = false;
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (bindEnabled && !TextUtils.isEmpty(bindPhoneUrl)) {
            // Stored statically so the fragment's onDestroy can reach it. Each launch replaces the
            // previous listener.
            LoginBindPhone.resultListener = resultListener;
            SafeBindPhone.checkBindStatus(new OpeResultListener() {
                @Override
                public void onResult(int code, @Nullable String msg) {
                    // Only code 0 opens the page. Any other code leaves the listener uncalled and
                    // handled false.
                    if (code == 0) {
                        // 绑定手机号码页面
                        HtmlFragment.Creator()
                                .clazz(BindPhoneFragment.class)
                                .title(bindPhoneTitle)
                                .url(bindPhoneUrl)
                                .navigation(0)
                                .start(activity, OperateActivity.class);
                    }
                }
            });
        } else {
            resultListener.onFinished(AlResult.OK);
            // 标记绑定
            handled = true;
        }
    }

    public static class BindPhoneFragment extends HtmlFullScreenFragment implements Observer {
        /**
         * Both state codes come from the web page through the JavaScript callbacks below.
         */
        private static final int STATE_SKIPPED = 1;
        private static final int STATE_BOUND = 2;

        private int state;
        private String message;

        /**
         * Final callback from the page: it stores the outcome and closes. The listener is notified
         * in onDestroy.
         */
        @JavascriptInterface
        @Keep
        public void onResult(int code, String msg) {
            state = code;
            message = msg;
            finishActivity();
        }

        @JavascriptInterface
        @Keep
        public void result(int code, String msg) {
            // Interim callback: it records the state without closing. Once skipped, the skip
            // button is hidden so it cannot be pressed again.
            state = code;
            message = msg;
            if (code == STATE_SKIPPED) {
                setVisibleOrInvisible(Res.id("m4399_operate_nav_right"), false);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // 收到用户信息后关闭页面
            if (arg instanceof UserModel) {
                finishActivity();
            }
        }

        @Override
        public void onDestroy() {
            // Example: state 0 with skippable false gives failure code 1. State 0 with skippable
            // true still reports success, but skips the stats report below.
            if (state != STATE_BOUND && state != STATE_SKIPPED && !skippable) {
                AccountApi.setFloatingEnabled(false);
                resultListener.onFinished(new AlResult<>(1, false, message));
            } else {
                if (state == STATE_BOUND || state == STATE_SKIPPED) {
                    // 绑定或者跳过成功
                    BindPhoneStats.reportSuccess();
                }
                resultListener.onFinished(new AlResult<>(0, true, message));
                // 标记绑定
                handled = true;
            }
            // The observer is removed before the superclass teardown.
            SdkProvider.getInstance().deleteUserObserver(this);
            super.onDestroy();
        }

        @Override
        protected void initViews() {
            super.initViews();
            // The preference records that the binding page was opened, before the activity check.
            SdkPreference.set(KEY_OPEN_BIND_PHONE, true);
            if (AlChecker.isActivityValid(getActivity())) {
                // Cancellation follows the skippable flag from parseConfig.
                setCancelable(skippable);
                SdkProvider.getInstance().addUserObserver(this);

                // The page calls onResult and result through the name "bindPhoneCallback".
                webView.addJsInterface(this, "bindPhoneCallback");

                new Navigation(findView(Res.id("m4399_navigation_bar")))
                        .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finishActivity();
                            }
                        });
                // When skippable, the right nav button becomes a skip label and the return button
                // is hidden. Otherwise the right button is hidden.
                if (skippable) {
                    TextView skip = (TextView) findView(Res.id("m4399_operate_nav_right"));
                    skip.setText(Res.getString(Res.string("m4399_ope_account_bind_skip")));
                    skip.setTextSize(14);
                    skip.setTextColor(Res.getColor(Res.color("m4399_ope_color_bind_skip")));
                    setVisibleOrInvisible(Res.id("m4399_nav_return"), false);
                } else {
                    setVisibleOrInvisible(Res.id("m4399_operate_nav_right"), false);
                }
            }
            // Report fields are set even when the activity is invalid, so the exposure report
            // below always carries a source and a state.
            ReportParams.source = Res.string("m4399_ope_report_bind_phone_number_source_login");
            ReportParams.state = skippable ? Res.string("m4399_ope_report_bind_phone_number_state_not_strong") :
                    Res.string("m4399_ope_report_bind_phone_number_state_strong");
            BindPhoneStats.reportExposure();
        }

        @Override
        protected void closeFragment() {
            finishActivity();
        }

        @Override
        public boolean onBackPressed() {
            // The return value flips with skippable, matching the setCancelable(skippable) call in
            // initViews.
            return !skippable;
        }
    }
}
