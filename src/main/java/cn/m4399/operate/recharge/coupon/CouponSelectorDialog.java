/*
 * Shows a full-screen dialog that loads the pay configuration's coupon page in a web view and lets
 * that page choose a coupon for the current recharge order. After the base dialog sets up its
 * views, the dialog builds its navigation bar and registers a JavaScript bridge named
 * "opeNativeApi". The page reads user and SDK details through the bridge. When the page reports a
 * choice, the bridge replaces the pay dispatcher's channel list with the usable coupons, then
 * passes the chosen coupon id to the caller's listener on the UI thread, and the dialog closes
 * itself. Other bridge calls pass logouts, site errors, statistics events and actions on to SDK
 * modules.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.Coupon;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponSelectorDialog extends CouponBaseDialog {
    private final AlListener<String> listener;
    private final AlListener<Void> refreshListener;
    private final String couponId;
    private final boolean couponSelectChanged;

    public CouponSelectorDialog(@NonNull Activity activity, String couponId,
                                boolean couponSelectChanged,
                                AlListener<String> listener,
                                AlListener<Void> refreshListener) {
        // The page address is read from the current pay config, so PayDispatch must already hold a
        // config when this dialog is built.
        super(activity, PayDispatch.getInstance().getPayConfig().couponUrl, 0,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                        .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        this.couponId = couponId;
        this.couponSelectChanged = couponSelectChanged;
        this.listener = listener;
        this.refreshListener = refreshListener;

        setFullScreen(true);
    }

    private void initNavigation() {
        Navigation navigation = new Navigation(getWindow().getDecorView());
        navigation.title(Res.string("m4399_ope_coupon_title"))
                .toolsLayout(Res.layout("m4399_ope_coupon_nav_tools_single_iv"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The refresh button does nothing to the page until the web view exists. A
                        // visible page is asked to refresh itself through JavaScript; otherwise
                        // the load is retried. Either way, event 54 is reported.
                        if (webView != null) {
                            if (webView.getVisibility() == View.VISIBLE) {
                                webView.invokeJsMethod("opeApi.onRefresh");
                            } else {
                                retryLoad();
                            }
                        }

                        EventReporter.report(54);
                    }
                }).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Consume clicks on the navigation bar
        View navBar = findViewById(Res.id("m4399_navigation_bar"));
        if (navBar != null) {
            navBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    protected void initViews() {
        // The base setup runs first because the navigation and the bridge below both use webView.
        super.initViews();

        initNavigation();

        // The bridge gets a wrapper listener that forwards the result and then dismisses, so every
        // reported selection closes the dialog. refreshListener is passed through unchanged.
        webView.addJsInterface(new CouponSelectorJsInterface(getOwnerActivity(), webView,
                couponId, couponSelectChanged, new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                listener.onFinished(result);
                dismiss();
            }
        }, refreshListener), "opeNativeApi");
    }

    @Keep
    static class CouponSelectorJsInterface {
        final Activity activity;
        final AlWebView alWebView;
        final AlListener<Void> refreshListener;
        private final AlListener<String> listener;
        private final String activelySelectiveCouponId;
        private final boolean couponSelectChanged;

        public CouponSelectorJsInterface(Activity activity,
                                         AlWebView alWebView,
                                         String activelySelectiveCouponId,
                                         boolean couponSelectChanged,
                                         AlListener<String> listener,
                                         AlListener<Void> refreshListener) {
            this.activity = activity;
            this.alWebView = alWebView;
            this.activelySelectiveCouponId = activelySelectiveCouponId;
            this.couponSelectChanged = couponSelectChanged;
            this.listener = listener;
            this.refreshListener = refreshListener;
        }

        @JavascriptInterface
        public String user() throws JSONException {
            // The user's identity and token go only to a page on the host the view was opened with.
            if (!alWebView.isOnEntryHost()) {
                // The page gets an empty string rather than a JSON object, so it must handle a
                // non-JSON reply.
                return "";
            }
            // The current user is read fresh on each call, so the page sees any login change made
            // since the dialog opened.
            UserModel u = SdkProvider.getInstance().getUser();
            return new JSONStringer()
                    .object()
                    .key("uid").value(u.uid)
                    .key("accessToken").value(u.accessToken)
                    .key("state").value(u.state)
                    .key("avatar").value(u.avatar)
                    .key("nick").value(u.nick)
                    .key("name").value(u.name)
                    .key("server").value(u.server)
                    .key("accountType").value(SdkPreference.get("key_login_type", "4399"))
                    .endObject()
                    .toString();
        }

        @JavascriptInterface
        public String sdk() throws JSONException {
            // Each call builds a new JSON object from live SDK state; nothing is cached between
            // calls.
            return new JSONStringer()
                    .object()
                    .key("device").value(SdkProvider.getInstance().getUidPayload())
                    .key("env").value(SdkProvider.getInstance().getEncryptedUid())
                    .key("versionName").value(App.versionName())
                    .key("versionCode").value(App.versionCode())
                    .key("ua").value(AlContext.options().userAgent())
                    .key("isPortrait").value(OperateCenter.getInstance().getConfig().isPortrait())
                    .key("couponId").value(couponSelectChanged ? activelySelectiveCouponId : null)
                    .key("money").value(PayDispatch.getInstance().getRechargeOrder().origin.money())
                    .endObject()
                    .toString();
        }

        /**
         * WebView has kicked out user.
         */
        @JavascriptInterface
        public void kickOut(String extras) throws JSONException {
            // Extras that are not valid JSON throw JSONException back to the bridge. A missing
            // "toast" key gives an empty string.
            JSONObject json = new JSONObject(extras);

            // Uses the SDK's current activity rather than this dialog's owner, and passes a fixed
            // error code with the page's text.
            AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(),
                    606, json.optString("toast"));
        }

        /**
         * WebView invokes it to inform some site error.
         */
        @JavascriptInterface
        public void reportDomain(String url, int err) {
            // Passes the failing url and error code to the network recovery module.
            NetworkContext.recovery().reportHttp(url, err);
        }

        /**
         * WebView invokes it to forward some event to the statistics module.
         */
        @JavascriptInterface
        public void forwardEvent(int zoneId, String extras) {
            // The zone id and extras are forwarded as given, without any checking.
            EventReporter.reportWithExtra(zoneId, extras);
        }

        /**
         * WebView invokes it to look up a url.
         */
        @JavascriptInterface
        public String lookupUrl(String url) {
            // Returns whatever address the recovery module maps the given url to.
            return NetworkContext.recovery().lookup(url);
        }

        /**
         * WebView invokes it to perform some action.
         */
        @JavascriptInterface
        public void performAction(String data) throws JSONException {
            // The page's JSON is parsed into an action model; malformed JSON throws before
            // anything is launched.
            JSONObject json = new JSONObject(data);
            ActionHelper.ActionModel action = new ActionHelper.ActionModel();
            action.parse(json);

            // The action is started asynchronously from the dialog's owner activity.
            ActionHelper.launchActionAsync(activity, action);
        }

        /**
         * 抵充券选择
         */
        @JavascriptInterface
        public void couponSelector(String param) throws JSONException {
            final JSONObject json = new JSONObject(param);

            List<Coupon> couponList = new ArrayList<>();
            JSONArray itemList = json.optJSONArray("useAbleList");

            // For example, a useAbleList with two entries gives two Coupon objects, each filled
            // from its own JSON entry. A missing or empty list leaves couponList empty.
            if (itemList != null && itemList.length() > 0) {
                for (int j = 0; j < itemList.length(); j++) {
                    Coupon coupon;
                    couponList.add(coupon = new Coupon());
                    coupon.fill(itemList.optJSONObject(j));
                }
            }

            // Sync coupon list
            PayDispatch.getInstance().getChannelList().clear();
            // Clearing first means the channel list ends up holding exactly this call's coupons.
            // An empty list from the page therefore empties the channel list.
            PayDispatch.getInstance().getChannelList().addAll(couponList);

            // The listener dismisses the dialog, so it is posted to the UI thread instead of
            // running on the bridge thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing "coupon_id" is delivered as an empty string, not null.
                    listener.onFinished(new AlResult<>(AlResult.OK, json.optString("coupon_id")));
                }
            });

            // Event 108 records the page's best coupon id and its position, not the chosen id; a
            // missing position is sent as 0. This runs right after posting, so it may happen
            // before the listener does.
            JSONObject js = new JSONObject();
            js.put("coupon_id",json.optString("best_coupon_id"));
            js.put("coupon_pos",json.optInt("coupon_pos"));
            EventReporter.reportWithExtra(108, String.valueOf(js));
        }

        /**
         * 优惠券列表
         */
        @JavascriptInterface
        public void couponObtain(String url) {
            // The launcher receives this bridge and the url, and runs on the UI thread because
            // this method is called from the JavaScript thread.
            activity.runOnUiThread(new CouponListLauncher(this, url));
        }

    }
}
