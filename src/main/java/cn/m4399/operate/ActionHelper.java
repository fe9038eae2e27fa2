/*
 * Runs operation actions: it gets an action model, either fetched by requestActionModel or passed
 * to a launch method, and runs that model's type on the UI thread through OpenActionTask.
 * OpenActionTask then calls back into runAction, openHtml, openWebPage, downloadApp or
 * showConfirm. The static fields are the state this flow shares: sActionModel is the current
 * model, sStartedAsync marks async launches, and each step sets sResultCode so the launch methods
 * can return it. Intents that cannot run fall back to the model's fallback type and args.
 * Downloads resolve redirects, check the download status and then show a confirm or download
 * dialog, and finished steps report events carrying the model's wrapped result JSON.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHelper {
    static JULLogger LOGGER = JUL.getLogger("Action");
    private static final String ENTER_INDEX_URL =
            "https://api.operate.example/openapiv2/enter-index.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";

    /**
     * Code returned by the launch methods; launchIntent presets it to 37, startActivitySafely sets
     * 31 and OpenActionTask sets 32 to 36 depending on the action type.
     */
    static int sResultCode;
    /**
     * True only after launchActionAsync; then a download may take its url from
     * LabelIndexLoader.fallbackArgs, and a download with null args loads the enter label first.
     */
    static boolean sStartedAsync;
    /**
     * Current model, written by requestActionModel and the launch methods; startAction reads its
     * resultJson and runAction its fallback type and args, so it must be set before any action
     * runs.
     */
    static ActionModel sActionModel;
    /**
     * Set when runAction falls back, so downloadApp still downloads even if the game box is
     * installed.
     */
    private static boolean sIntentFallback;
    /**
     * Set by parseRuntime; while true, jumpWechat and jumpWeibo only show a toast and never call
     * the listener.
     */
    private static boolean sCloudRuntime;
    /**
     * Keeps showDownloadDialog to one open dialog; set in the dialog's initViews and cleared in
     * its dismiss.
     */
    private static boolean sDownloadDialogShowing;

    /**
     * Last intent_external_trace found in an intent's extras by runAction; used as the trace when
     * report or dialog args carry none.
     */
    private static String sExternalTrace;

    // Requests the action model for the given key and reports the outcome to the listener.
    public static void requestActionModel(final String key, final OpeResultListener listener) {
        // The dialog is dismissed in the callback however the request ends.
        final ProgressDialog dialog = ProgressDialog.show(
                getProvider().getActivity(), Res.string("m4399_ope_loading"));
        // Request body is the provider's uid params plus the requested key.
        ChainedMap body = getProvider().getUidParams();
        body.put("key", key);
        Request.post().api(ENTER_INDEX_URL).body(body)
                .execute(ActionModel.class, new AlListener<ActionModel>() {
                    @Override
                    public void onFinished(AlResult<ActionModel> result) {
                        dialog.dismiss();
                        // On success the model replaces sActionModel before the listener hears 0,
                        // so a later launchIntent with the same key finds it.
                        if (result.success()) {
                            sActionModel = result.data();
                            listener.onResult(0, result.message());
                            return;
                        }

                        // Only network errors get a toast; every failure reaches the listener as 3
                        // with the result message.
                        if (result.isNetworkError()) {
                            ActivityExt.toast(result.message());
                        }
                        listener.onResult(3, result.message());
                    }
                });
    }

    // Starts the saved action if it matches the given key; returns the current result code.
    public static int launchIntent(String enter, Intent intent) {
        // Preset so that a missing model or a key mismatch returns 37; a started action may
        // overwrite it.
        sResultCode = 37;
        // Use synchronous mode.
        sStartedAsync = false;

        // A null intent becomes an empty one that runAction fills with action, package, data,
        // flags and extras.
        if (null == intent) {
            intent = new Intent();
        }

        // The action runs only when the saved model's key equals enter, e.g. after
        // requestActionModel with the same key has succeeded.
        if (null == sActionModel || !enter.equals(sActionModel.key)) {
            return sResultCode;
        }

        return startAction(getProvider().getActivity(), intent,
                sActionModel.actionType, sActionModel.actionArgs);
    }

    // The synchronous method which launches an action that should be defined by the caller.
    public static int launchAction(@NonNull Activity activity, @NonNull ActionModel actionModel) {
        // The caller's model becomes the shared one, since startAction and runAction read its
        // resultJson and fallback from sActionModel.
        sActionModel = actionModel;
        sStartedAsync = false;
        return startAction(activity, new Intent(),
                sActionModel.actionType, sActionModel.actionArgs);
    }

    // The asynchronous method which launches an action that should be defined by the caller.
    public static void launchActionAsync(Activity activity, ActionModel actionModel) {
        sActionModel = actionModel;
        sStartedAsync = true;
        // With an invalid activity the model is still stored, but nothing is launched.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        // AsyncLaunchTask loads the enter label before starting the action, so this method returns
        // before the action runs.
        activity.runOnUiThread(new AsyncLaunchTask(activity));
    }

    // Jump to Wechat.
    public static void jumpWechat(final Activity activity, String text,
                                  final OpeResultListener listener) {
        // In the cloud runtime the jump is refused with a toast, and the listener is not called.
        if (sCloudRuntime) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("jumpPlatform", Res.getString(Res.string("m4399_record_publish_wechat")));
            // With WeChat installed, the text is copied to the clipboard and a toast is shown.
            // After 1000 ms the watcher gets the listener and params, and then the WeChat launcher
            // activity is started.
            if (AlChecker.isWechatInstalled()) {
                ((ClipboardManager) activity.getSystemService(
                        Context.CLIPBOARD_SERVICE)).setText(text);
                Toast.makeText(activity, Res.string("m4399_ope_action_toast_copy_search"),
                        Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityResultWatcher.watch(activity, listener, params);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(new ComponentName(
                                "com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                        activity.startActivity(intent);
                    }
                }, 1000);
            } else {
                // Without WeChat the listener gets 3, and params record a failed jump.
                ActivityExt.toast(Res.string("m4399_ope_action_toast_wechat_install"));
                listener.onResult(3, "wechat not installed");
                params.put("jumpResult", "failed");
            }
            // Event 203 is sent at once, before the delayed launch, so on the installed path its
            // params hold only jumpPlatform.
            EventReporter.reportWithExtra(203, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    // Jump to Weibo.
    public static void jumpWeibo(final Activity activity, String uid,
                                 final OpeResultListener listener) {
        if (sCloudRuntime) {
            ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject params = new JSONObject();
        try {
            params.put("jumpPlatform", Res.getString(Res.string("m4399_ope_action_name_weibo")));
            // The Weibo client is opened on the user's profile through its sinaweibo scheme; the
            // watcher is registered before the launch.
            if (AlChecker.isAppInstalled(WEIBO_PACKAGE)) {
                ActivityResultWatcher.watch(activity, listener, params);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + uid));
                activity.startActivity(intent);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_action_toast_weibo_install"));
                listener.onResult(3, "weibo client not installed");
                params.put("jumpResult", "failed");
            }
            EventReporter.reportWithExtra(203, params.toString());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    /**
     * Only the exact value "yun" turns the cloud runtime on; a missing key or any other value
     * turns it off.
     */
    public static void parseRuntime(JSONObject cfg) {
        sCloudRuntime = "yun".equals(cfg.optString("runtime"));
    }

    // Runs the action of the given type on the UI thread and returns the current result code.
    static int startAction(Activity activity, Intent intent, String type, JSONObject args) {
        // resultJson is captured now, so the task reports the model that started it even if
        // sActionModel changes before the task runs.
        final String resultJson = sActionModel.resultJson;
        // runOnUiThread runs the task at once when already on the UI thread, so the returned code
        // then reflects the action; from another thread the task is queued and the earlier code is
        // returned.
        activity.runOnUiThread(
                new OpenActionTask(type, activity, intent, args, resultJson));

        return sResultCode;
    }

    /**
     * Builds an intent from args (action, package, uri_data, flags, extra) and starts it, or
     * switches to the model's fallback when the intent cannot run.
     */
    static void runAction(Activity activity, Intent intent, JSONObject args, String type) {
        intent.setAction(args.optString("action"));
        if (!TextUtils.isEmpty(args.optString("package"))) {
            intent.setPackage(args.optString("package"));
        }
        String uriData = args.optString("uri_data");
        int flags = args.optInt("flags");
        // A flags value that is 0 or absent keeps the intent's existing flags instead of clearing
        // them.
        if (0 != flags) {
            intent.setFlags(flags);
        }
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }
        JSONObject extra = args.optJSONObject("extra");
        if (null != extra) {
            for (Iterator<String> iter = extra.keys(); iter.hasNext(); ) {
                String key = iter.next();
                // Integer and Boolean values keep their type; anything else, longs and doubles
                // included, is put as its string form.
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Saved so later reports and download dialogs can use this trace when their own args
            // lack one.
            sExternalTrace = extra.optString("intent_external_trace");
        }

        String version = "";
        // For box actions the game box package is used unless a package or component is already
        // set, and the user's uid, token and client id are added; for other types version stays
        // empty.
        if ("box".equals(type)) {
            if (null == intent.getPackage() && null == intent.getComponent()) {
                intent.setPackage(GAME_BOX_PACKAGE);
            }
            intent.putExtra("uid", getProvider().getUser().uid);
            intent.putExtra("access_token", getProvider().getUser().accessToken);
            intent.putExtra("client_id", getProvider().getConfig().basic.clientId);
            version = App.gameBoxVersionName();
        }

        // Falls back when AlChecker.isIntentSupported rejects the intent, or, for box actions,
        // when the game box version is unknown or below min_box_version. E.g. version 3.9 against
        // 4.0 gives compareVersion -1 and falls back, while an empty min_box_version gives 1 and
        // does not fall back.
        if (!AlChecker.isIntentSupported(intent) || ("box".equals(type) && (
                TextUtils.isEmpty(version)
                        || compareVersion(version, args.optString("min_box_version")) < 0))) {
            LOGGER.w("intent is not supported");
            // Set before the fallback so downloadApp does not skip the download just because an
            // older game box is installed.
            sIntentFallback = true;
            // The fallback goes through startAction again, so an app or box fallback type comes
            // back into runAction.
            startAction(activity, new Intent(), sActionModel.fallbackType, sActionModel.fallbackArgs);
            return;
        }

        sIntentFallback = false;
        LOGGER.v("use intent {0}", intent);
        // Started from the provider's current activity rather than the activity argument.
        startActivitySafely(getProvider().getActivity(), intent);
        // extra, not args, is passed, so nothing is reported when args had no extra object.
        reportAction(type, extra);
    }

    static void openHtml(Activity activity, JSONObject args) {
        HtmlOrientation.startByOrientation(activity, args.optString("title"), args.optString("url"),
                args.optString("orientation"));
    }

    static void openWebPage(Activity activity, JSONObject args) {
        WindowHelper.broadcastCloseAll(activity);

        ActivityExt.start(new Intent(Intent.ACTION_VIEW, Uri.parse(args.optString("url"))));
    }

    /**
     * clicked is passed on as the assisted flag, which decides the report code when the download
     * dialog is confirmed.
     */
    static void downloadApp(Activity activity, JSONObject args, boolean clicked) {
        // Skip if the game box is already installed and no fallback happened.
        if (AlChecker.isGameBoxInstalled() && !sIntentFallback) {
            ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
            return;
        }

        String url = args.optString("url");
        // A url containing .apk is downloaded at once. Any other url first gets a HEAD request on
        // a new thread to find an .apk redirect, with a progress dialog shown until
        // ResolveDismissTask continues on the UI thread.
        if (url.contains(".apk")) {
            startWebDownload(activity, args, clicked);
        } else {
            final ProgressDialog dialog = new ProgressDialog(
                    activity, Res.string("m4399_ope_loading"));
            dialog.show();
            // Resolve the redirect target before downloading.
            new Thread(new ResolveRedirectTask(url, args, activity, dialog, clicked)).start();
        }
    }

    // Start a download task.
    static void startWebDownload(final Activity activity, final JSONObject args,
                                 final boolean assisted) {
        // In async launches a url in LabelIndexLoader.fallbackArgs overrides the url in args; if
        // that url is empty or missing, args' url is used.
        String url = sStartedAsync && !TextUtils.isEmpty(LabelIndexLoader.fallbackArgs.optString(
                "url")) ?
                LabelIndexLoader.fallbackArgs.optString("url") : args.optString("url");
        new WebkitDownloader() {
            @Override
            protected void dispatchDownload(final UrlProjection projection) {
                // The projection's download status decides the step. A finished download is
                // installed if its file still exists and is offered again if the file is gone; a
                // running one only shows a toast.
                switch (WebkitDownloader.getProjection(projection.url()).status()) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        File apkFile = new File(projection.filepath());
                        if (apkFile.exists()) {
                            if (App.install(projection.filepath())) {
                                ActivityExt.toast(Res.string("m4399_download_toast_success"));
                            } else {
                                ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                            }
                        } else {
                            showDownloadDialog(activity, projection, args, assisted);
                        }
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        ActivityExt.toast(Res.string("m4399_download_toast_running"));
                        break;
                    case 0:
                        ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
                        break;
                    default:
                        // Args without a package count as the game box: the game box gets the
                        // download dialog, which reports the user's choice, and any other package
                        // gets the plain confirm dialog.
                        if (args.optString("package", "com.m4399.gamecenter")
                                .equals("com.m4399.gamecenter")) {
                            showDownloadDialog(activity, projection, args, assisted);
                        } else {
                            showDownloadConfirm(activity, projection, args);

                        }
                }
            }
        }.startDownload(WebkitDownloader.getProjection(url).url());
    }

    // Confirm dialog without a download.
    static void showConfirm(Activity activity, JSONObject args) {
        // A null projection leaves the positive button with nothing to do but dismiss.
        showDownloadConfirm(activity, null, args);
    }

    // Confirm dialog which starts the download, if any, on confirmation.
    private static void showDownloadConfirm(final Activity activity,
                                            final UrlProjection projection,
                                            final JSONObject args) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .cancelable(true)
                .title(args.optString("title"))
                .negativeButton(args.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel's listener.
                                dialog.dismiss();
                            }
                        })
                .positiveButton(args.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirm's listener.
                                dialog.dismiss();
                                if (null != projection) {
                                    projection.download();
                                    ActivityExt.toast(
                                            Res.string("m4399_download_toast_running"));
                                }
                            }
                        }), Html.fromHtml(args.optString("prompt"))).show();
    }

    // Download dialog, shown only once at a time, which reports the user's choice.
    private static void showDownloadDialog(final Activity activity,
                                           final UrlProjection projection,
                                           final JSONObject args,
                                           final boolean assisted) {
        // The trace in args wins; otherwise the one saved by runAction is used, which may be null.
        final String trace = TextUtils.isEmpty(args.optString("intent_external_trace"))
                ? sExternalTrace : args.optString("intent_external_trace");

        // A call made while a download dialog is open does nothing, so repeated taps do not stack
        // dialogs.
        if (sDownloadDialogShowing) {
            return;
        }

        new DownloadDialog(activity,
                new AbsDialog.Builder()
                        .title(args.optString("title"))
                        .negativeButton(args.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel's listener.
                                        dialog.dismiss();

                                        // Report
                                        DownloadDialog.reportTrace(197, trace);
                                    }
                                })
                        .positiveButton(args.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    // Confirm reports 198 when assisted and 196 otherwise, even
                                    // when there is no projection to download; cancel reports 197.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirm's listener.
                                        dialog.dismiss();
                                        if (null != projection) {
                                            projection.download();
                                            ActivityExt.toast(
                                                    Res.string(
                                                            "m4399_download_toast_running"));
                                        }

                                        // Report
                                        DownloadDialog.reportTrace(assisted ? 198 : 196,
                                                trace);
                                    }
                                }),
                args.optString("prompt")) {
            @Override
            protected void initViews() {
                // The flag follows the dialog's own lifecycle, and both buttons close the dialog
                // through dismiss, which clears it.
                sDownloadDialogShowing = true;
                super.initViews();
            }

            @Override
            public void dismiss() {
                sDownloadDialogShowing = false;
                super.dismiss();
            }
        }.show();
    }

    /**
     * sResultCode becomes 31 before startActivity and stays 31 if the launch throws; the exception
     * then goes to ErrorReporter. An invalid or null activity is only logged, and the code stays
     * unchanged.
     */
    private static void startActivitySafely(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                sResultCode = 31;

                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                // Event 45 carries the current model's result JSON.
                EventReporter.reportWithExtra(45, sActionModel.resultJson);
            } else if (null != activity) {
                LOGGER.e("use Intent Failed, activity {0} invalid",
                        activity.getClass().getName());
            } else {
                LOGGER.e("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            LOGGER.e("action launch app failed {0}", e.getMessage());
            e.printStackTrace();
            new ErrorReporter()
                    .setAction("operate.action.launch_app")
                    .setIntent(intent).setError(e)
                    .setEntry(activity.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Compares dot-separated numeric versions part by part and returns 1, 0 or -1. Trailing zero
     * parts are ignored: for "1.2" vs "1.2.0" the loop ends with diff 0 and the extra 0 is not
     * above zero, so the result is 0. For "1.10" vs "1.9", diff is 10-9=1, so 1. An empty version2
     * counts as lower, and a non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }

        if (TextUtils.isEmpty(version2)) {
            return 1;
        }

        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;
        // Get the minimum one
        int minLen = Math.min(version1Array.length, version2Array.length);
        int diff = 0;

        // Traverse to the element that starts to be different from the minLen
        while (index < minLen
                && (diff = Integer.parseInt(version1Array[index]) - Integer
                .parseInt(version2Array[index])) == 0) {
            index++;
        }

        // When all shared parts are equal, a version is higher only if one of its remaining parts
        // is above zero.
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }

            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    private static SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    // Reports the action type together with its trace and location.
    static void reportAction(String type, JSONObject args) {
        // Without args there is nothing to report.
        if (null == args) {
            return;
        }

        try {
            String trace = args.optString("intent_external_trace");
            // The type is reported as a localized label, and location is taken from args.
            JSONObject params = new JSONObject()
                    .put("type", Res.getString(getReportLabelRes(type)))
                    .put("intent_external_trace", TextUtils.isEmpty(trace) ? sExternalTrace : trace)
                    .put("location", args.optString("location"));
            EventReporter.reportWithExtra(199,
                    params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an action type to the string resource id of its report label; app shares the box label.
     */
    private static int getReportLabelRes(String type) {
        switch (type) {
            case "app":
            case "box":
                return Res.string("m4399_ope_action_report_box");
            case "download":
                return Res.string("m4399_ope_action_report_download");
            case "outer_link":
                return Res.string("m4399_ope_action_report_outer_link");
            case "popup":
                return Res.string("m4399_ope_action_report_popup");
            case "toast":
                return Res.string("m4399_ope_action_report_toast");
            case "inner_link":
                return Res.string("m4399_ope_action_report_inner_link");
            case "sdk":
                return Res.string("m4399_ope_action_report_inner_sdk");
            default:
                // Display the category as `Box`.
                return Res.string("m4399_ope_action_report_box");
        }
    }

    /**
     * Response model of the enter-index request, also passed straight to the launch methods; its
     * fields are package-private and set only by parse.
     */
    public static class ActionModel implements ResponseModel {
        String key;
        String actionType;
        String fallbackType;
        JSONObject actionArgs;
        JSONObject fallbackArgs;
        String resultJson;

        @Override
        public boolean isSuccess(int statusCode, JSONObject result) {
            // Success needs code 200 and a result field that is present and not JSON null.
            return (result.optInt("code") == 200) && !result.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            // resultJson wraps the parsed object under a result key, e.g. {"result":{...}}, and
            // this string is attached to event reports.
            JSONObject body = new JSONObject();
            try {
                body.put("result", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultJson = body.toString();

            key = result.optString("key");
            actionType = result.optString("action_type");
            fallbackType = result.optString("fallback_type");
            // Missing args objects stay null; in async launches OpenActionTask's download branch
            // handles null args by loading the enter label.
            actionArgs = result.optJSONObject("action_args");
            fallbackArgs = result.optJSONObject("fallback_args");
        }
    }
}
