/*
 * Drives the face-verification popup flow. Server JSON is parsed into a FaceVerifyInfo and a
 * NarrativeConfig and shown in an FVBaseDialog. Every button click goes through
 * dispatchButtonAction, which branches on the button's func string: it can reload the account
 * check, open a stacked narrative dialog, start a paid verification, switch account, log out or
 * force-quit. A narrative dialog opened over another one gets that dialog as dialogBelow, so later
 * actions can dismiss both or show the lower one again. The caller's AlListener gets the outcome,
 * but several branches (switch_account, kill_process, pop_back) never call it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.aga.anti.AntiAuthHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.ButtonConfig;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.NarrativeConfig;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

public class FvActionHandler {
    /**
     * The close button's popupId names a key in the same JSON, and the object under that key
     * configures the narrative that new_popups opens. popup is passed as false, so a successful
     * exit_popup reload later reports the precondition failure instead of OK.
     */
    public void showFvFromJson(final Activity activity, JSONObject json, final AlListener<Void> listener) {
        final FaceVerifyInfo info = new FaceVerifyInfo();
        info.parse(json);
        final NarrativeConfig narrative = new NarrativeConfig();
        narrative.parse(json.optJSONObject(info.closeButton.popupId));
        showFvDialog(activity, info, narrative, false, listener);
    }

    /**
     * Shows a standalone narrative prompt whose two buttons go to onPopupAction instead of
     * dispatchButtonAction. Only exit_popup and kill_process are handled there, so any other func
     * leaves the prompt open and the listener uncalled.
     */
    public void showPromptFromJson(final Activity activity, JSONObject json, final AlListener<Void> listener) {
        final NarrativeConfig notice = new NarrativeConfig();
        notice.parse(json);

        AbsDialog dialog = new FVNarrativeDialog(activity, notice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPopupAction(notice.firstButton.func, dialog, listener);
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPopupAction(notice.secondButton.func, dialog, listener);
            }
        });
        dialog.show();
    }

    /**
     * A String switch throws NullPointerException when type is null. exit_popup reports
     * AlResult.BAD and then dismisses. kill_process stops anti-cheat and force-quits the SDK's
     * current activity without notifying the listener.
     */
    private void onPopupAction(String type, DialogInterface dialog, AlListener<Void> listener) {
        switch (type) {
            case "exit_popup":
                listener.onFinished(AlResult.BAD);
                dialog.dismiss();
                break;
            case "kill_process":
                SdkProvider.getInstance().getAntiCheat().stop();
                App.forceQuit(SdkProvider.getInstance().getActivity());
                break;
        }
    }

    /**
     * The popup flag is passed unchanged to every dispatch and decides whether exit_popup ends
     * with OK or with the precondition failure. Top-level dispatches pass dialogBelow as null. The
     * doubt link opens the customer-service page in a full-screen fragment and leaves this dialog
     * open.
     */
    void showFvDialog(final Activity activity, final FaceVerifyInfo info,
                      final NarrativeConfig config, final boolean popup, final AlListener<Void> listener) {
        final FVBaseDialog dialog = new FVBaseDialog(activity, info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchButtonAction(activity, (FVBaseDialog) dialog, null, info.primaryButton, config, popup, listener);
                    }
                }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchButtonAction(activity, (FVBaseDialog) dialog, null, info.secondaryButton, config, popup, listener);
            }
        });

        dialog.setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchButtonAction(activity, dialog, null, info.changeAccountButton, config, popup, listener);
            }
        }).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchButtonAction(activity, dialog, null, info.closeButton, config, popup, listener);
            }
        }).setDoubtListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFullScreenFragment54.newCreator()
                        .clazz(CustomerServiceFragment.class)
                        .title(Res.string("m4399_ope_index_customer_service_web_title"))
                        .url(info.link.url)
                        .start(activity, OperateActivity.class);
            }
        });
        // Registered before show() so it fires on this display and on every later re-show. It
        // hides the floating button and ties a user-change observer to this dialog.
        dialog.setOnShowListener(new FvShowListener(this, listener));
        dialog.show();
    }

    /**
     * dialog is the one whose button was pressed. dialogBelow is the FV dialog underneath when the
     * press came from a stacked narrative, otherwise null. A func value not listed here does
     * nothing.
     */
    private void dispatchButtonAction(Activity activity, Dialog dialog, Dialog dialogBelow
            , ButtonConfig btn, NarrativeConfig narrative, boolean popup, AlListener<Void> listener) {
        switch (btn.func) {
            case "exit_popup":
                reloadUserInfo(activity, dialog, dialogBelow, popup, listener);
                break;
            case "new_popups":
                // The narrative is shown first and receives the current dialog as its dialogBelow,
                // then both are dismissed. pop_back can later call show() on the dismissed dialog
                // to bring it back.
                showNarrativeDialog(activity, dialog, narrative, popup, listener);
                dismissBoth(dialog, dialogBelow);
                break;
            case "face_detect":
                startPayment(activity, dialog, btn, narrative, listener);
                break;
            case "switch_account":
                loginThenProceed(activity, dialog, dialogBelow);
                break;
            case "fv_exit_popup":
                // Reports OK before dismissing, then shows the floating button again, which
                // FvShowListener hid.
                listener.onFinished(AlResult.OK);
                dismissBoth(dialog, dialogBelow);
                SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.FV);
                break;
            case "exit_game":
                // The listener is failed with code 3 and the user-invalid message before the
                // session is torn down.
                listener.onFinished(new AlResult<>(3, false, Res.string("m4399_ope_user_invalid")));
                logoutAndExit(activity, dialog, dialogBelow);
                break;
            case "wssfxx":
                AntiAuthHelper.showGuestAuth(activity);
                dismissBoth(dialog, dialogBelow);
                break;
            case "kill_process":
                SdkProvider.getInstance().getAntiCheat().stop();
                App.forceQuit(SdkProvider.getInstance().getActivity());
                break;
            case "pop_back":
                // Closes a stacked narrative and re-shows the FV dialog beneath it, which
                // new_popups dismissed but kept as dialogBelow.
                if (dialog != null) dialog.dismiss();
                if (dialogBelow != null) dialogBelow.show();
                break;
            case "go_to_gamebox":
                new GameBoxIntentBuilder()
                        .setTraceResource(Res.string("m4399_ope_game_box_from_fv"))
                        .forumPage()
                        .launchOnUiThread(SdkProvider.getInstance().getActivity());
                break;
        }
    }

    private void logoutAndExit(Activity activity, Dialog dialog, Dialog dialogBelow) {
        // Order: mark initialization finished with an empty User, log out, close the dialogs, stop
        // anti-cheat, then close the user center for this activity.
        OperateInitializer.finishInitialize(false, new User());
        OperateCenter.getInstance().logout();
        dismissBoth(dialog, dialogBelow);
        SdkProvider.getInstance().getAntiCheat().stop();
        UserCenterLayout.closeUserCenter(activity);
    }

    /**
     * Re-runs the account check behind a progress dialog. On login failure only a toast appears
     * and the dialogs stay up for a retry. In every other case both dialogs close, anti-cheat
     * restarts and the floating button returns. A login success resets login state and reports OK
     * only when satisfied is true, which happens after a pay result of 200. Example: popup false
     * gives code 3 with the precondition message. A non-success result without extra data fails
     * the listener with the server message. With extra data the listener is not called here.
     */
    private void reloadUserInfo(final Activity activity, final DialogInterface di, final Dialog dialogBelow
            , final boolean satisfied, final AlListener<Void> listener) {
        final ProgressDialog progress = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        SdkProvider.getInstance().getAntiCheat().checkAccount(SdkProvider.getInstance().getUser(), true, false, new AlListener<PopupConfig2>() {
            @Override
            public void onFinished(AlResult<PopupConfig2> result) {
                progress.dismiss();
                if (AccountResultChecks.isLoginFailed(result)) {
                    ActivityExt.toast(result.message());
                } else {
                    dismissBoth(di, dialogBelow);
                    if (AccountResultChecks.isLoginSuccess(result)) {
                        AccountResultChecks.resetLoginState();
                        listener.onFinished(satisfied ? AlResult.OK
                                : new AlResult<Void>(3, false,
                                Res.string("m4399_ope_fv_preconditions")));
                    } else if (!AccountResultChecks.hasExtraData(result)) {
                        listener.onFinished(new AlResult<Void>(3, false, result.message()));
                    }
                    SdkProvider.getInstance().getAntiCheat().restart(false);
                    SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * The first listener handles the login itself: success closes both dialogs and restores the
     * floating button, and failure only toasts, leaving them open. The second listener only
     * restores the floating button on success. The caller's listener is not called on this path.
     */
    private void loginThenProceed(final Activity activity, final DialogInterface dialog, final DialogInterface dialogB) {
        AccountApi.loginWithErrorListener(activity, 25,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(dialog, dialogB);
                            SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.FV);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                }, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    /**
     * With no order number no payment starts: the maintain status for the pay type is fetched and
     * shown in a fresh FV dialog with popup false. With an order number, a progress dialog covers
     * SdkFacade.startWithParams, and FvPayCallback dismisses it and continues the flow.
     */
    private void startPayment(final Activity activity, DialogInterface dialog,
                              ButtonConfig button, final NarrativeConfig config,
                              final AlListener<Void> listener) {
        if (TextUtils.isEmpty(button.orderNo)) {
            FVStatusProvider.requestStatus(dialog, FVStatusProvider.Key.maintain.name(),
                    FVStatusProvider.Type.pay.type, new AlListener<FaceVerifyInfo>() {
                        @Override
                        public void onFinished(AlResult<FaceVerifyInfo> result) {
                            showFvDialog(activity, result.data(), config, false, listener);
                        }
                    });
            return;
        }

        ProgressDialog progress = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        SdkFacade.startWithParams(activity, SdkProvider.getInstance().getUdid(), SdkProvider.getInstance().getUser().uid,
                button.orderNo, new FvPayCallback(this, progress, dialog, activity, config, listener));
    }

    /**
     * Both buttons dispatch with the narrative as dialog and the opener as dialogBelow. They reuse
     * the same config, so a further new_popups from here opens this same narrative again.
     */
    private void showNarrativeDialog(final Activity activity, final Dialog dialog,
                                     final NarrativeConfig config, final boolean popup, final AlListener<Void> listener) {
        new FVNarrativeDialog(activity, config, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dispatchButtonAction(activity, (FVNarrativeDialog) di, dialog,
                        config.firstButton, config, popup, listener);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                dispatchButtonAction(activity, (FVNarrativeDialog) di, dialog,
                        config.secondButton, config, popup, listener);
            }
        }).show();
    }

    /**
     * Either argument may be null, since top-level dispatches pass no dialogBelow.
     */
    private void dismissBoth(DialogInterface dialog, DialogInterface dialogBelow) {
        if (dialog != null) dialog.dismiss();
        if (dialogBelow != null) dialogBelow.dismiss();
    }
}
