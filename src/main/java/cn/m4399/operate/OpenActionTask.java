/*
 * Performs one action on the UI thread, chosen by its type string. app and box go to
 * ActionHelper.runAction, links open pages, download goes to downloadApp, and toast and popup show
 * text. Each type sets its own ActionHelper.sResultCode, reports an event with the captured result
 * JSON and reports the action through reportAction. Unknown types do nothing and leave the result
 * code as it was.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.support.ActivityExt;

import org.json.JSONObject;

class OpenActionTask implements Runnable {
    final String type;
    final Activity activity;
    final Intent intent;
    final JSONObject args;
    /**
     * Captured by startAction when the task is made, so the reports describe that model.
     */
    final String resultJson;

    OpenActionTask(String type, Activity activity, Intent intent, JSONObject args, String resultJson) {
        this.type = type;
        this.activity = activity;
        this.intent = intent;
        this.args = args;
        this.resultJson = resultJson;
    }

    @Override
    public void run() {
        switch (type) {
            case "app":
            case "box":
                ActionHelper.runAction(activity, intent, args, type);
                break;
            case "inner_link":
                // inner_link and sdk both set 32; inner_link opens an in-app page fitted to the
                // given orientation, and sdk hands the url to an outside viewer.
                ActionHelper.sResultCode = 32;
                // Show html page orientated by `portrait/landscape`.
                ActionHelper.openHtml(activity, args);
                // Report
                EventReporter.reportWithExtra(
                        46, resultJson);
                ActionHelper.reportAction(type, args);
                break;
            case "sdk":
                ActionHelper.sResultCode = 32;
                ActionHelper.openWebPage(activity, args);
                // Report
                ActionHelper.reportAction(type, args);
                break;
            case "outer_link":
                ActionHelper.sResultCode = 33;
                // The passed intent is reused, so any extras already on it go with the view
                // action. When no activity handles it, the error is only printed and the action is
                // still reported.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(args.optString("url")));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Report
                EventReporter.reportWithExtra(
                        47, resultJson);
                ActionHelper.reportAction(type, args);
                break;
            case "download":
                ActionHelper.sResultCode = 34;
                // In an async launch without args the enter label is loaded first and
                // OpenActionListener downloads with its data; otherwise the download starts now
                // with clicked true.
                if (ActionHelper.sStartedAsync && null == args) {
                    LabelIndexLoader.loadEnterLabel(new OpenActionListener(this));
                } else {
                    ActionHelper.downloadApp(activity, args, true);
                    EventReporter.reportWithExtra(
                            48, resultJson);
                }
                // reportAction skips null args, so the deferred branch reports nothing here.
                ActionHelper.reportAction(type, args);
                break;
            case "toast":
                ActionHelper.sResultCode = 36;
                ActivityExt.toast(args.optString("prompt"));
                EventReporter.reportWithExtra(50, resultJson);
                ActionHelper.reportAction(type, args);
                break;
            case "popup":
                ActionHelper.sResultCode = 35;
                ActionHelper.showConfirm(activity, args);
                // Report
                EventReporter.reportWithExtra(
                        49, resultJson);
                ActionHelper.reportAction(type, args);
                break;
            default:
                break;
        }
    }
}
