/*
 * Shows a game user-agreement dialog with content fetched from a server, and reports the user's
 * choice through a shared static listener. show calls fetchProtocol, which can start SDK
 * initialisation and posts the locally stored accepted version. On success it opens
 * ProtocolDialog; on code 160001 it passes the result straight to the listener; on a network error
 * during a first attempt it opens a retry dialog whose button checks the server before fetching
 * again. Accepting reports 0 and submits the version, and rejecting opens a confirmation that
 * either reopens the agreement or quits the app. A failed submission sets a pending flag that
 * retryAgree uses, capped at three resubmissions.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * 管理游戏用户协议
 */
public class GameProtocolManager {
    /**
     * 获取游戏用户协议
     */
    private static final String PROTOCOL_INDEX_URL = "https://api.example/openapiv2/gameProtocol-index.html";

    /**
     * 同意游戏用户协议
     */
    private static final String PROTOCOL_AGREE_URL = "https://api.example/openapiv2/gameProtocol-agree.html";

    /**
     * 已同意的游戏协议版本
     */
    private static final String VERSION_KEY = "key_game_protocol_version";

    /**
     * Shared by all callbacks. Each fetchProtocol call overwrites it, and the retry path passes
     * the current value back in.
     */
    static OpeResultListener resultListener;

    /**
     * 重试次数，最多 3 次
     */
    private static boolean retryPending;
    /**
     * Never reset, so the cap applies for as long as the class is loaded; it counts submissions
     * started by retryAgree, not failures.
     */
    private static int retryCount = 0;

    /**
     * 获取是否存在需要重新弹出的游戏协议
     */
    public static void show(Activity activity, OperateConfig config, OpeResultListener listener) {
        // Passes no dialog, which marks this as a first attempt, so a network error here opens the
        // retry dialog.
        fetchProtocol(activity, config, listener, null);
    }

    public static void retryAgree() {
        // Does nothing unless the last submission failed with a network error; once three retries
        // have started, further calls are ignored.
        if (!retryPending || retryCount >= 3) {
            return;
        }

        // Resubmits the version last stored by submitAgreement, which stores it before the
        // request's outcome is known.
        submitAgreement(SdkPreference.get(VERSION_KEY, 0));
        retryCount++;
    }

    static void fetchProtocol(final Activity activity, final OperateConfig config,
                              OpeResultListener listener, final DialogInterface dialog) {
        // Initialisation starts only when a config is given; the retry path passes the same config
        // again, so a retry restarts it as well.
        if (null != config) {
            SdkInitializer initializer = SdkInitializer.getInstance();
            initializer.setConfig(config);
            initializer.start(activity);
        }
        resultListener = listener;
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        // Sends the last stored version, which is 0 when nothing has been stored yet.
        params.put("version", String.valueOf(SdkPreference.get(VERSION_KEY, 0)));
        Request.post().api(PROTOCOL_INDEX_URL).body(params).execute(PopupResponse.class, new AlListener<PopupResponse>() {
            @Override
            public void onFinished(AlResult<PopupResponse> result) {
                if (result.success()) {
                    new ProtocolDialog(activity, result).show();
                    // On the retry path, dialog is the network-error dialog, and it is closed only
                    // when a result arrives that ends the flow.
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    return;
                }
                // This code goes to the listener with the server's message, and no agreement
                // dialog is shown.
                if (160001 == result.code()) {
                    resultListener.onResult(result.code(), result.message());
                    if (null != dialog) {
                        dialog.dismiss();
                    }
                    return;
                }
                // A retry that fails again leaves the existing error dialog open for another try.
                // Other failures do nothing and never call the listener.
                if (result.isNetworkError() && null == dialog) {
                    showRetryDialog(activity, config);
                }
            }
        });
    }

    /**
     * 游戏用户协议弹窗
     */
    private static class ProtocolDialog extends ActionDialog {
        private final String protocolText;

        /**
         * Every label and the agreement text come from the server data, and the result is kept so
         * a rejected agreement can be shown again without a new request.
         */
        private ProtocolDialog(final Activity activity, final AlResult<PopupResponse> result) {
            super(activity, new AbsDialog.Builder()
                            .layout(Res.layout("m4399_ope_game_procotol_dialog"))
                            .title(result.data().title)
                            .positiveButton(result.data().secondButtonName, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 确认游戏用户协议
                                    resultListener.onResult(0, result.data().secondButtonName);
                                    // 向服务端提交游戏协议版本信息
                                    submitAgreement(result.data().version);
                                    dialog.dismiss();
                                }
                            })
                            .negativeButton(result.data().firstButtonName, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This dialog is closed before the confirmation opens, so only
                                    // one of the two is on screen.
                                    dialog.dismiss();
                                    // 拒绝游戏用户协议
                                    showProtocolConfirm(activity, result);
                                }
                            })
            );
            protocolText = result.data().content;
            // initViews reads getOwnerActivity to route link taps, so it must be set here.
            setOwnerActivity(activity);
        }

        @Override
        protected void initViews() {
            AlignTextView label = findViewById(Res.id("m4399_ope_protocol_id_atv_content"));
            label.setData(protocolText, Res.color("m4399_ope_color_666666"), 2.0F, 14);
            // Taps on links inside the agreement text go to UrlRouter with the owner activity.
            label.setOnALabelClick(new AlListener<String>() {
                @Override
                public void onFinished(AlResult<String> data) {
                    UrlRouter.handleUrl(getOwnerActivity(), this, data.data());
                }
            });
        }
    }

    /**
     * Retry runs through RetryClickListener and leaves this dialog open; Quit closes it and
     * force-quits through App.forceQuit.
     */
    private static void showRetryDialog(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(activity, new AbsDialog.Builder()
                .positiveButton(Res.string("m4399_ope_retry"), new RetryClickListener(activity, config))
                .negativeButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        App.forceQuit(activity);
                    }
                })).show();
    }

    /**
     * The positive button builds a fresh ProtocolDialog from the same result, so no new request is
     * made; the negative button quits the game.
     */
    private static void showProtocolConfirm(final Activity activity, final AlResult<PopupResponse> result) {
        new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(result.data().rejectContent)
                .positiveButton(result.data().rejectSecondButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, result).show();
                    }
                })
                .negativeButton(result.data().rejectFirstButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        App.forceQuit(activity);
                    }
                })).show();
    }

    /**
     * Posts the uid parameters, the version and the current user's uid to the agree endpoint. A
     * success clears the pending flag, and a network failure sets it for retryAgree.
     */
    private static void submitAgreement(final int version) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("version", String.valueOf(version));
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        Request.post().api(PROTOCOL_AGREE_URL).body(params).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.success()) {
                    retryPending = false;
                    return;
                }
                // Failures other than network errors leave retryPending as it was.
                if (result.isNetworkError()) {
                    retryPending = true;
                    // A first failure only marks the submission as pending. Automatic resubmission
                    // begins only after retryAgree has started at least one retry, and its cap
                    // ends the chain.
                    if (retryCount > 0) {
                        GameProtocolManager.retryAgree();
                    }
                }
            }
        });
        // Stored right after the request starts, whatever its outcome, so the next fetch sends
        // this version and retryAgree resubmits it.
        SdkPreference.set(VERSION_KEY, version);
    }

    /**
     * Keeps the activity and config so that a retry can repeat fetchProtocol with the same
     * arguments.
     */
    static class RetryClickListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final OperateConfig config;

        RetryClickListener(Activity activity, OperateConfig config) {
            this.activity = activity;
            this.config = config;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // ServerCheckLimiter.check decides whether the fetch runs, and the error dialog is
            // passed along so fetchProtocol can close it once a result ends the flow.
            ServerCheckLimiter.check(new RetryResultListener(this, dialog));
        }

        static class RetryResultListener implements AlListener<Void> {
            final DialogInterface dialog;
            final RetryClickListener clickListener;

            RetryResultListener(RetryClickListener listener, DialogInterface dialog) {
                this.clickListener = listener;
                this.dialog = dialog;
            }

            @Override
            public void onFinished(AlResult<Void> result) {
                // If the check fails nothing happens, and the error dialog stays open.
                if (result.success()) {
                    GameProtocolManager.fetchProtocol(clickListener.activity,
                            clickListener.config, resultListener, dialog);
                }
            }
        }
    }
}
