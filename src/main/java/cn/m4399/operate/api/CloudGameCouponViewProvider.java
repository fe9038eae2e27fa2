/*
 * Builds the coupon page used in cloud play. getView inflates a layout holding an AlWebView,
 * registers a JsInterface under the name opeNativeApi, and loads the coupon entry URL from the SDK
 * config with a CouponUrlErrorHandler and an empty interceptor list. Page script then calls the
 * bridge to read user, SDK, device, game and game-box data as JSON text, to store coupon delays,
 * refresh the user or run actions, and to ask for a verify dialog or the game store.
 * refreshCouponView only acts after getView has set webView, and errorView is shared with the
 * error handler, which creates it the first time a load fails.
 */
package cn.m4399.operate.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CloudGameCouponViewProvider {
    /**
     * Stays null until the first load error, when CouponUrlErrorHandler inflates it from the stub
     * and stores it here; later errors reuse it, and RetryClickListener only reads it after that
     * has happened.
     */
    View errorView;
    /**
     * Set by getView, so refreshCouponView does nothing until getView has run.
     */
    private AlWebView webView;

    @Keep
    private static class JsInterface {
        private final Activity activity;
        private final String gameBoxToken;
        private final OpeResultListener kickOutListener;
        private final OpeResultListener verifyListener;

        /**
         * kickOut and bindPhone call the two listeners without null checks, so callers must supply
         * them if the page uses those calls.
         */
        public JsInterface(Activity activity, String gameBoxToken,
                           OpeResultListener kickOutListener, OpeResultListener verifyListener) {
            this.activity = activity;
            this.gameBoxToken = gameBoxToken;
            this.kickOutListener = kickOutListener;
            this.verifyListener = verifyListener;
        }

        /**
         * 用户登录信息: accountType 账号类型，gameBoxToken 用于账号标识
         *
         * @return 用户字符串
         * @throws JSONException 转换为JSON错误
         */
        @JavascriptInterface
        public String user() throws JSONException {
            // The token passed to getView is sent back exactly as given; accountType is a fixed
            // literal and the same on every call.
            return new JSONStringer().object()
                    .key("gameBoxToken").value(gameBoxToken)
                    .key("accountType").value("4399")
                    .endObject()
                    .toString();
        }

        /**
         * SDK相关信息
         *
         * @return SDK字符串
         * @throws JSONException 转换为JSON错误
         */
        @JavascriptInterface
        public String sdk() throws JSONException {
            // Only the two portrait constants count as portrait; a sensor, unspecified or
            // landscape request reports false, even if the screen is upright.
            int orientation = activity.getRequestedOrientation();
            boolean isPortrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

            // screenRecordSupport needs both API 21 or later and RecordHelper being ready, and cid
            // is always an empty string. The object is left open so the size keys below can be
            // added before it is closed.
            JSONStringer json = new JSONStringer().object()
                    .key("isPortrait").value(isPortrait)
                    .key("forCloud").value(SdkProvider.getInstance().isForCloud())
                    .key("source")
                    .value(Res.getString(Res.string("m4399_ope_could_game_coupon_general")))
                    .key("device").value(SdkProvider.getInstance().getUidPayload())
                    .key("env").value(SdkProvider.getInstance().getEncryptedUid())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && RecordHelper.isReady())
                    .key("cid").value("");
            int sdkVersion = Build.VERSION.SDK_INT;
            // The window size keys are added only on API 23 and later, so on older devices the
            // object has no width, height, mainWidth, viceWidth or close sizes, and page script
            // must cope without them.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                Window window = activity.getWindow();
                // Each raw WindowHelper value is doubled before pxToDp converts it, so a raw 300
                // goes in as 600. mainWidth is taken from the "left" dimension, not from a width.
                int width = DensityUtils.pxToDp(WindowHelper.getWindowDimension(window, "width") * 2);
                int height = DensityUtils.pxToDp(WindowHelper.getWindowDimension(window, "height") * 2);
                int mainWidth = DensityUtils.pxToDp(WindowHelper.getWindowDimension(window, "left") * 2);
                int viceWidth = DensityUtils.pxToDp(WindowHelper.getWindowDimension(window, "viceWidth") * 2);

                json.key("width").value(width)
                        .key("height").value(height)
                        .key("mainWidth").value(mainWidth)
                        .key("viceWidth").value(viceWidth)
                        .key("closeWidth").value(0)
                        .key("closeHeight").value(0);
            }
            // Closing here covers both branches, because the object was opened before the API
            // check.
            return json.endObject().toString();
        }

        /**
         * 设备信息
         *
         * @return 设备字符串
         * @throws JSONException 转换为JSON错误
         */
        @JavascriptInterface
        public String device() throws JSONException {
            return new JSONStringer().object()
                    .key("model").value(Build.MODEL)
                    .key("version").value(Device.SystemVersion)
                    .key("api").value(Build.VERSION.SDK_INT)
                    .key("network").value(Device.networkType())
                    .endObject()
                    .toString();
        }

        /**
         * 游戏信息
         *
         * @return 游戏字符串
         * @throws JSONException 转换为 JSON 错误
         */
        @JavascriptInterface
        public String game() throws JSONException {
            // A null payConfig sends union as an empty string. config, gamebox and basic are used
            // without checks, so the SDK config must be loaded before the page calls this.
            PayConfig payConfig = PayDispatch.getInstance().getPayConfig();
            ConfigModel config = SdkProvider.getInstance().getConfig();
            ConfigModel.GameBoxConfig box = config.gamebox;
            ConfigModel.BasicConfig basic = config.basic;
            OperateConfig config1 = OperateCenter.getInstance().getConfig();
            return new JSONStringer().object()
                    .key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                    .key("key").value(config1.getGameKey())
                    .key("pkgName").value(AlContext.appContext().getPackageName())
                    .key("clientId").value(basic.clientId)
                    .key("boxId").value(box.boxId)
                    .key("forumId").value(box.forumsId)
                    .key("circleId").value(box.circleId)
                    .key("orientation").value(config1.getOrientation())
                    .key("team").value(basic.team)
                    .endObject()
                    .toString();
        }

        /**
         * 游戏盒信息
         *
         * @return 游戏盒字符串
         * @throws JSONException 转换为 JSON 错误
         */
        @JavascriptInterface
        public String gameBox() throws JSONException {
            return new JSONStringer().object()
                    .key("installed").value(AlChecker.isGameBoxInstalled())
                    .key("udid").value(SdkProvider.getInstance().getUdid())
                    .key("versionName").value(App.gameBoxVersionName())
                    .key("versionCode").value(App.gameBoxVersionCode())
                    .endObject()
                    .toString();
        }

        /**
         * 异地登录踢人
         *
         * @param params 需要的参数
         * @throws JSONException 转换 JSON 错误
         */
        @JavascriptInterface
        public void kickOut(String params) throws JSONException {
            // The string is parsed on the bridge thread, so malformed input throws before anything
            // is posted. A missing code or toast becomes 0 or an empty string through optInt and
            // optString.
            final JSONObject obj = new JSONObject(params);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    kickOutListener.onResult(obj.optInt("code"), obj.optString("toast"));
                }
            });
        }

        /**
         * action 跳转
         *
         * @param params 需要的参数
         * @throws JSONException 转换 JSON 错误
         */
        @JavascriptInterface
        public void performAction(String params) throws JSONException {
            // Unlike kickOut, nothing is posted to the UI thread here; the parsed model goes
            // straight to launchActionAsync.
            JSONObject args = new JSONObject(params);
            ActionHelper.ActionModel model = new ActionHelper.ActionModel();
            model.parse(args);
            ActionHelper.launchActionAsync(activity, model);
        }

        /**
         * 同步券
         *
         * @param params 需要同步的券
         * @return 同步后的券延迟信息
         * @throws JSONException 转换 JSON 错误
         */
        @JavascriptInterface
        public String sync(String params) throws JSONException {
            // Each key of the incoming object is a coupon number and its value an int delay. The
            // pair is stored in the manager's delays under "uid-couponNumber" so entries for
            // different users stay apart. For uid 42 and input {"A1":30}, the entry "42-A1" is set
            // to 30.
            CouponDelayManager manager = SdkProvider.getInstance().getPayProvider();
            JSONObject args = new JSONObject(params);
            Iterator<String> keys = args.keys();
            while (keys.hasNext()) {
                String couponNumber = keys.next();
                manager.getDelays().put(SdkProvider.getInstance().getUser().uid + "-"
                        + couponNumber, args.getInt(couponNumber));
                // refresh runs after every put. A value that is not an int makes getInt throw, and
                // the delays already put for earlier keys stay in place.
                manager.refresh();
            }
            // The current uid prefix is removed from the delays' string form, so in the example
            // the returned key reads A1. Entries of other users keep their prefixes.
            return manager.getDelays().toString().replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        }

        /**
         * 验证手机号
         *
         * @param params 未使用
         */
        @JavascriptInterface
        public void bindPhone(String params) {
            // params is ignored. The dialog is built on the UI thread, and its confirm button
            // reports back through verifyListener.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new CouponVerifyDialog(activity, verifyListener).show();
                }
            });
        }

        /**
         * 刷新用户资料
         *
         * @param params 用户资料
         * @throws JSONException 转换 JSON 错误
         */
        @JavascriptInterface
        public void refreshUser(String params) throws JSONException {
            // The page's JSON is parsed into a UserModel on the bridge thread and passed to
            // SdkProvider.updateUser; nothing is posted to the UI thread.
            JSONObject args = new JSONObject(params);
            UserModel userModel = new UserModel();
            userModel.parse(args);
            SdkProvider.getInstance().updateUser(userModel);
        }

        /**
         * 判断是否有游戏商店功能
         *
         * @return true为有了游戏商店
         */
        @JavascriptInterface
        public boolean hasGameStore() {
            // Returned to script as a plain boolean, unlike the other getters, which return JSON
            // text.
            return OperateCenter.getInstance().hasGameStore();
        }

        @JavascriptInterface
        public void openGameStore() {
            // Opening the store touches UI, so it is posted to the UI thread. Whether a store
            // exists is not checked here, so the page should call hasGameStore first.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperateCenter.getInstance().getGameStore().open();
                }
            });
        }
    }

    /**
     * Phone-verification prompt. The close icon dismisses it and sends nothing, while confirm
     * reports code 0 with the content text to the listener and then dismisses.
     */
    private static class CouponVerifyDialog extends AbsDialog {
        private final OpeResultListener listener;

        public CouponVerifyDialog(@NonNull Activity activity, OpeResultListener listener) {
            super(activity, new Builder().layout(Res.layout("m4399_ope_coupon_verify_dialog"))
                    .cancelable(true)
                    .width(Res.dimen("m4399_ope_dialog_width_304")));
            // Outside touches are switched off after the builder is applied; the close icon and
            // the confirm button wired in initViews are the explicit ways out.
            setCanceledOnTouchOutside(false);
            setOwnerActivity(activity);
            this.listener = listener;
        }

        @Override
        protected void initViews() {
            findViewById(Res.id("m4399_ope_id_iv_close")).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            AlignTextView title = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_title"));
            AlignTextView content = findViewById(Res.id("m4399_ope_id_atv_coupon_verify_content"));
            Button confirm = findViewById(Res.id("m4399_ope_id_btn_coupon_verify_confirm"));
            title.setData(Res.getString(Res.string("m4399_ope_could_game_coupon_verify_title")),
                    Res.color("m4399_ope_color_333333"), 4.5f, 16);
            content.setData(Res.getString(Res.string("m4399_ope_could_game_coupon_verify_content")),
                    Res.color("m4399_ope_color_666666"), 2.0f, 14);
            confirm.setText(Res.string("m4399_ope_could_game_coupon_verify_button"));
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 0 with the dialog's own content text is the only result this dialog
                    // ever sends.
                    listener.onResult(0, Res.getString(Res.string("m4399_ope_could_game_coupon_verify_content")));
                    dismiss();
                }
            });
        }

        /**
         * Nothing to load; all content is set in initViews.
         */
        @Override
        protected void initData() {
        }
    }

    /**
     * Returns an empty array, so loadUrl receives no interceptors.
     */
    private UrlInterceptor[] createUrlInterceptors() {
        return new UrlInterceptor[0];
    }

    /**
     * The handler gets this provider so it can create and share errorView.
     */
    private UrlErrorHandler createUrlErrorHandler(Activity activity, View stubView,
                                                  AlWebView page, String url) {
        return new CouponUrlErrorHandler(this, stubView, page, url, activity);
    }

    @SuppressLint("InflateParams")
    public View getView(Activity activity, String token,
                        OpeResultListener kickListener, OpeResultListener verifyListener) {
        // Inflated with a null parent, which the suppression above covers, so the caller must
        // attach the returned view itself.
        View stubView = activity.getLayoutInflater().inflate(
                Res.layout("m4399_ope_support_fragment_html"), null);
        // Replaced on each call, so refreshCouponView targets only the page from the latest
        // getView.
        webView = stubView.findViewById(Res.id("m4399_webview_parent"));
        // Page script reaches the bridge as the global opeNativeApi.
        webView.addJsInterface(new JsInterface(activity, token, kickListener, verifyListener), "opeNativeApi");
        // The coupon config must be present. The same URL is loaded here and kept by the error
        // handler for retries.
        String couponUrl = SdkProvider.getInstance().getConfig().coupon.myEnterUrl;
        webView.loadUrl(couponUrl, createUrlErrorHandler(activity, stubView, webView,
                couponUrl), createUrlInterceptors());
        return stubView;
    }

    /**
     * 公用接口，刷新数据
     */
    public void refreshCouponView() {
        if (webView != null) {
            // Asks the page to render again through its global couponRenderRefresh function.
            webView.loadUrl("javascript:window.couponRenderRefresh();");
            // The cloud-pay flag is used once: onRecharge is called and the flag is cleared, so a
            // later refresh without a new enable only renders again.
            if (PayDispatch.getInstance().isCloudPayEnabled()) {
                webView.invokeJsMethod("opeApi.onRecharge");
                PayDispatch.getInstance().setCloudPayEnabled(false);
            }
        }
    }
}
