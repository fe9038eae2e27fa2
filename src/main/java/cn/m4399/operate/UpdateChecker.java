/*
 * Runs the update flow: checkUpdate reports event 278 and, if the update switch is on, posts an
 * UpdateCheckTask to the UI thread; the task calls requestVersion, whose result goes to a
 * VersionCheckCallback, and a 0 there leads to showUpdateTip, which opens the game box with game
 * details in full screen. The caller's listener gets 5 when the switch is off, 3 for request
 * failures or when the callback finds no update to show, or the launch's own code if the launch
 * fails.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

public class UpdateChecker {
    private static final String CHECK_VERSION_URL = "https://sdk-api.example/openapiv2/check-version.html";

    /**
     * 检查更新，开关关闭时直接回调结果。
     */
    public static void checkUpdate(Activity activity, OpeResultListener listener) {
        // Reported before the switch check, so it counts even when updates are turned off.
        EventReporter.report(278);
        if (!SdkProvider.getInstance().getConfig().update.switched) {
            listener.onResult(5, Res.getString(
                    Res.string("m4399_ope_upd_jump_box_switch_close")));
            return;
        }
        // The task runs on the UI thread because requestVersion shows a progress dialog.
        activity.runOnUiThread(new UpdateCheckTask(activity, listener));
    }

    /**
     * 请求版本检查接口。
     */
    static void requestVersion(OpeResultListener listener) {
        // Shown on the provider's current activity, not the one passed to checkUpdate, and
        // dismissed first in the callback whatever the outcome.
        final Dialog dialog = ProgressDialog.show(SdkProvider.getInstance().getActivity(),
                Res.string("m4399_ope_loading"));

        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("versioncode", String.valueOf(App.versionCode()));

        Request.post().api(CHECK_VERSION_URL).body(params).execute(JSONModel.class,
                new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        dialog.dismiss();
                        // Transport failures and replies other than 200 both become code 3 with
                        // the reply's message.
                        if (!result.success() || result.code() != 200) {
                            listener.onResult(3, result.message());
                            return;
                        }

                        // Code 0 is what makes VersionCheckCallback go on to the update tip.
                        listener.onResult(0, result.message());
                    }
                });
    }

    /**
     * 跳转游戏盒进行更新。
     */
    static void showUpdateTip(Activity activity, OpeResultListener listener) {
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string(
                        "m4399_ope_game_box_from_use_update"))
                .withGameDetails()
                .setFullScreen(true)
                .launchWithListener(activity, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        String msg = result.message();
                        // On a successful launch the caller's listener is not called; only event
                        // 279 is reported.
                        if (!result.success()) {
                            listener.onResult(result.code(), msg);
                        } else {
                            EventReporter.report(279);
                        }
                    }
                });
    }
}
