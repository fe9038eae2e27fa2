/*
 * Exposes native data and actions to JavaScript running in a web view. Getter methods return JSON
 * strings describing the user, SDK, device, game and game box. Action methods forward reports,
 * open pages or browsers, and run parsed actions. Subclasses supply the hosting activity and may
 * override getWebView; without that override user() returns an empty string and handleEvent never
 * fires. Pages register handler names per event through registerEvent, and native code later calls
 * handleEvent to invoke the stored JavaScript handler.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.dll.DLLImplApk;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
public abstract class BasicJsProvider {
    public static final String exposedName = "basicNativeApi";
    /**
     * Constant event name, usable as the key for registerEvent and handleEvent.
     */
    public static final String E_BACK_PRESSED = "e_back_pressed";

    /**
     * Maps an event name to a JavaScript handler name; registerEvent fills it and handleEvent
     * reads it. Registering the same event again replaces the earlier handler.
     */
    private final Map<String, String> events = new HashMap<String, String>();

    /**
     * @return The activity hosting the web view.
     */
    protected abstract Activity getActivity();

    @JavascriptInterface
    public String user() throws JSONException {
        // The user's identity and token go only to a page on the host the view was opened with.
        final AlWebView view = getWebView();
        if (view == null || !view.isOnEntryHost()) {
            // An empty string, not a JSON object, signals refusal, so the page must check for it
            // before parsing.
            return "";
        }
        final UserModel user = SdkProvider.getInstance().getUser();
        return new JSONStringer().object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(SdkPreference.get("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject().toString();
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        final boolean isOrientationPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // versionName and versionCode are literals written into this method; every other field is
        // read from SDK singletons at call time.
        return new JSONStringer().object()
                .key("isPortrait").value(isOrientationPortrait)
                .key("device").value(SdkProvider.getInstance().getUidPayload())
                .key("env").value(SdkProvider.getInstance().getEncryptedUid())
                .key("versionName").value("2.10.1".replace("-SNAPSHOT", ""))
                .key("versionCode").value(116L)
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .endObject().toString();
    }

    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType())
                .endObject().toString();
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // The pay config may be absent; union then falls back to an empty string while the other
        // fields still come from the SDK and operate configs.
        final PayConfig session = PayDispatch.getInstance().getPayConfig();
        return new JSONStringer().object()
                .key("union").value(session == null ? "" : session.gameUnion)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("gameName").value(SdkProvider.getInstance().getConfig().basic.name)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(SdkProvider.getInstance().getConfig().basic.clientId)
                .key("boxId").value(SdkProvider.getInstance().getConfig().gamebox.boxId)
                .key("forumId").value(SdkProvider.getInstance().getConfig().gamebox.forumsId)
                .key("circleId").value(SdkProvider.getInstance().getConfig().gamebox.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(SdkProvider.getInstance().getConfig().basic.team)
                .endObject().toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(AlChecker.isGameBoxInstalled())
                .key("udid").value(SdkProvider.getInstance().getUdid())
                .key("versionName").value(App.gameBoxVersionName())
                .key("versionCode").value(App.gameBoxVersionCode())
                .endObject().toString();
    }

    @JavascriptInterface
    public void reportDomain(String domain, int code) {
        // Hands the domain a page contacted and the status code it got to the network recovery
        // component; lookupUrl below asks the same component to map a URI.
        NetworkContext.recovery().reportHttp(domain, code);
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String params) {
        // The params string is forwarded as given, without parsing here.
        EventReporter.reportWithExtra(eventId, params);
    }

    @JavascriptInterface
    public String lookupUrl(String uri) {
        return NetworkContext.recovery().lookup(uri);
    }

    @JavascriptInterface
    public void performAction(final String action) {
        // JS interface calls arrive off the main thread, so the action runs on the UI thread.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parsing happens inside the posted runnable, so malformed JSON or a failing
                    // action is caught and printed here and never reaches the page. A null
                    // activity drops the action without any report.
                    try {
                        JSONObject obj = new JSONObject(action);

                        ActionHelper.ActionModel actionModel = new ActionHelper.ActionModel();
                        actionModel.parse(obj);
                        ActionHelper.launchActionAsync(activity, actionModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Keep
    @JavascriptInterface
    public void registerEvent(String eventName, String handler) {
        AlLog.v("[FAB] ======>> register event and handler: %s, %s", eventName, handler);
        events.put(eventName, handler);
    }

    @JavascriptInterface
    public void openHtmlPage(final String url) throws JSONException {
        // Parsing before posting means malformed JSON throws JSONException back to the JavaScript
        // caller instead of failing on the UI thread. The parsed object is then handed to
        // GeneralHtmlFragment.open.
        final JSONObject object = new JSONObject(url);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlLog.v("[FAB] ### openHtmlPage?: %s", url);
                GeneralHtmlFragment.open(getActivity(), object);
            }
        });
    }

    /**
     * Invokes the handler a page registered for eventName, passing params along, and returns true
     * only when a non-empty handler exists and a web view is available. For example, with events
     * holding "e_back_pressed" mapped to "onBack", handleEvent(E_BACK_PRESSED) calls onBack in the
     * page and returns true, while an unregistered name returns false.
     */
    public boolean handleEvent(String eventName, Object... params) {
        final String handler = events.get(eventName);
        AlLog.v("[FAB] ========>> '%s <--> %s'", eventName, handler);
        boolean result = false;
        if (!TextUtils.isEmpty(handler) && getWebView() != null) {
            getWebView().invokeJsMethod(handler, params);
            result = true;
        }
        return result;
    }

    /**
     * Does nothing here; the method is public and non-final, so a subclass can give it behaviour.
     */
    @Keep
    @JavascriptInterface
    public void dismiss() {
    }

    /**
     * The base returns null, which makes user() refuse and handleEvent return false; a subclass
     * returns its web view to enable both.
     */
    protected AlWebView getWebView() {
        return null;
    }

    @JavascriptInterface
    public void openBrowserPage(String url) {
        // The URL is passed unchanged to a view intent started through ActivityExt. Any failure,
        // such as a null url or no app to handle the intent, is logged instead of reaching the
        // page.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            ActivityExt.start(intent);
        } catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }

    @JavascriptInterface
    public void browserByIntent(String urlStr) {
        try {
            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                urlStr = "http://" + urlStr;
            }
            Uri uri = Uri.parse(urlStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Unlike openBrowserPage, this starts the intent from the hosting activity. A null url
            // or activity, or no app able to handle the intent, throws into the catch below and is
            // logged.
            getActivity().startActivity(intent);
        } catch (Throwable e) {
            AlLog.e(e, "this is a customer exception: %s", e.getMessage());
        }
    }
}
