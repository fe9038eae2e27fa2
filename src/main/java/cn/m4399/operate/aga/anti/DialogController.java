/*
 * Builds and shows popups, page, guide, visitor, narrative and face-verify dialogs, bubbles and
 * notices, and turns each button's func string into an action through runAction. A config object
 * is looked up by popup id in the shared data map. runMapAction shows it here, while
 * dispatchAction mostly hands it to the AgaCallback. One main dialog is tracked in currentDialog
 * and one bubble in bubble. showPopup, showPageDialog, showGuideDialog, showNarrative and
 * showFvPopup first dismiss both through resetDialogs. forceShow, set by dismissBoth, lets a
 * follow-up dialog replace one that is showing while the watcher is on, and showOrHold may keep a
 * new dialog back in held instead of showing it.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.Announcement2;
import cn.m4399.operate.Announcement3;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Popup;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.SdkFacade;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.ButtonConfig;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyPopup;
import cn.m4399.operate.fv.NarrativeConfig;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * Controls the dialogs displayed on UI and runs their button actions.
 */
@SuppressWarnings({"rawtypes", "unchecked", "WeakerAccess"})
class DialogController {
    // Receives the configs that dispatchAction forwards instead of showing, together with the
    // whole data map.
    private final AgaCallback actions;

    // The tracked main dialog. isDialogShowing looks only at it, and resetDialogs and release
    // dismiss it. Several click listeners read it at click time rather than capturing it.
    private Dialog currentDialog;
    // The single bubble window; showBubble and showFvBubble dismiss the old one before making a
    // new one. It is package-private because BubbleResultListener passes it to UrlRouter.
    BannerWindow bubble;
    // Non-null only while a notice from showNotice is up; showNotice does nothing while it is set.
    private AntiProgressDialog tipDialog;
    // Created on first use by reloadUserAndRun and reused afterwards, so it stays bound to the
    // activity passed that first time.
    private ProgressDialog loadingDialog;
    // Shown by verifyAndRun before verification starts and dismissed by VerifyResultHandler when
    // the result arrives, which is why it is not private.
    ProgressDialog verifyLoadingDialog;

    // Chooses the login or play status type for face-verify requests. Together with showPopup it
    // also decides whether showOrHold may hold a dialog back.
    boolean fromLogin;
    // Set by dismissBoth and cleared at the end of showPopup, showPageDialog and showGuideDialog.
    // While it is true those methods and showFvBubble skip their dialog-already-showing guard.
    private boolean forceShow;
    // False from the login's check until the login flow ends (AntiManager.setShowPopup): the
    // popup, page or guide dialog that check brings waits in held and shows once it is true again.
    private boolean showPopup = true;
    // Only one dialog is held at a time. showOrHold overwrites or clears it, so an earlier held
    // dialog is dropped without being shown.
    private Dialog held;

    private int maxWidth;

    // Most methods fetch the current activity from SdkProvider when they run rather than storing
    // one here.
    DialogController(AgaCallback actions) {
        this.actions = actions;
    }

    // Sent only by showPopup, after the old dialog and bubble are dismissed and before its own
    // dialog is built.
    private void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.closeAction));
    }

    // Exceptions from dismiss are printed and swallowed, so they do not reach the notice callback
    // or release.
    private void dismissTipDialog() {
        try {
            if (tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Looks up the config stored under key. A plain Announcement goes straight to
    // showVisitorDialog with no front dialog, and every other kind goes to the matching
    // AgaCallback method. A null map, a missing key or an unmatched type does nothing. Branches
    // are tried in order and the first instanceof match wins. Every branch but Announcement3 turns
    // anti-cheat watching on, which arms the guard in the show methods.
    private void dispatchAction(Map<String, Object> data, String key) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (data != null && data.containsKey(key)) {
            Object dialog = data.get(key);
            // Type 4 (manual check) is a UiConfig too; it is handled by the last branch.
            if (dialog instanceof UiConfig && ((UiConfig) dialog).type != 4) {
                SdkProvider.getInstance().getAntiCheat().setWatching(true);
                actions.onLoginResult((UiConfig) dialog, data);
            } else if (dialog instanceof Announcement3) {
                actions.onAccountResult((Announcement3) dialog, data);
            } else if (dialog instanceof Announcement) {
                SdkProvider.getInstance().getAntiCheat().setWatching(true);
                showVisitorDialog(activity, null, data, (Announcement) dialog);
            } else if (dialog instanceof Announcement2) {
                SdkProvider.getInstance().getAntiCheat().setWatching(true);
                actions.onDialogResult((Announcement2) dialog, data);
            } else if (dialog instanceof UiConfig) {
                SdkProvider.getInstance().getAntiCheat().setWatching(true);
                actions.onOrderResult((UiConfig) dialog, data);
            }
        }
    }

    // Dismisses the tracked dialog and bubble but does not clear them; callers then overwrite
    // currentDialog. maxWidth is computed once as 100dp in pixels, for example 300 at a density of
    // 3.
    private void resetDialogs() {
        if (maxWidth <= 0) {
            maxWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 100f, Res.displayMetrics());
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (bubble != null) {
            bubble.dismiss();
        }
    }

    // Handles buttons from popups, visitor, page and guide dialogs and bubbles. No order number is
    // passed, so face_detect from here always takes verifyAndRun's status-request branch, and
    // switch_account logs in with mode 23.
    private void runBubbleAction(Activity activity,
                                 Dialog dialog,
                                 Dialog front,
                                 PopupConfig buttonInfo,
                                 Map<String, Object> data) {
        runAction(activity, dialog, front, buttonInfo.func,
                buttonInfo.popupId, null, data, 23);
    }

    // Handles buttons from face-verify dialogs, narratives and face-verify bubbles. The button's
    // order number goes along so face_detect can start verification, and switch_account uses login
    // mode 25.
    private void runFvAction(Activity activity,
                             Dialog dialog,
                             Dialog front,
                             ButtonConfig buttonConfig,
                             Map<String, Object> data) {
        runAction(activity, dialog, front, buttonConfig.func, buttonConfig.popupId,
                buttonConfig.orderNo, data, 25);
    }

    // Runs one button's func. dialog is the one that was clicked and front the one it was opened
    // from; either may be null. func must not be null, since a switch on a null String throws
    // NullPointerException. Unknown values do nothing.
    private void runAction(Activity activity,
                           Dialog dialog, Dialog front,
                           String func, String popupId, String orderNo,
                           Map<String, Object> data, int loginMode) {
        switch (func) {
            case "new_popups":
                // The current pair is dismissed first: dismissBoth sets forceShow, so the guard in
                // the show methods lets the next popup replace the dialog that was clicked.
                dismissBoth(dialog, front);
                // popupId names the next config in data. The clicked dialog becomes its ancestor,
                // so a later pop_back can show it again even though it was just dismissed.
                runMapAction(activity, dialog, data, popupId);
                break;
            case "exit_game":
                logoutAndRestart(activity, dialog, front);
                break;
            case "kill_process":
                // The watcher is destroyed before the process is forced to quit.
                SdkProvider.getInstance().getAntiCheat().destroy();
                App.forceQuit(SdkProvider.getInstance().getActivity());
                break;
            case "switch_account":
                reloginAndRun(activity, dialog, front, loginMode);
                break;
            case "wssfxx":
                AntiAuthHelper.showGuestAuth(activity);
                break;
            case "exit_popup":
                reloadUserAndRun(activity, dialog, front, data);
                break;
            case "pop_back":
                // Closes the clicked dialog and shows again the one it was opened from; with no
                // front, only the dismiss happens.
                dismiss(dialog);
                show(front);
                break;
            case "go_to_gamebox":
                new GameBoxIntentBuilder()
                        .setTraceResource(Res.string("m4399_ope_game_box_from_aga"))
                        .forumPage()
                        .launchOnUiThread(SdkProvider.getInstance().getActivity());
                break;
            case "face_detect":
                // orderNo is null for bubble-style buttons, which sends verifyAndRun to its
                // status-request path.
                verifyAndRun(dialog, orderNo, data);
                break;
            case "fv_exit_popup":
                // Hands data back to the callback before dismissing, then clears the login state
                // without re-checking the account, unlike exit_popup.
                actions.onDataResult(data);
                dismissBoth(dialog, front);
                AccountResultChecks.resetLoginState();
                SdkProvider.getInstance().getFabController()
                        .showFabBy(FabController.ShowSource.FV);
                break;
        }
    }

    // Unlike kill_process, the process stays alive. Initialization is finished with false and a
    // new User, the SDK logs out, both dialogs close, the watcher is destroyed and the user center
    // is closed.
    private void logoutAndRestart(Activity activity, Dialog dialog, Dialog front) {
        OperateInitializer.finishInitialize(false, new User());
        OperateCenter.getInstance().logout();
        dismissBoth(dialog, front);

        SdkProvider.getInstance().getAntiCheat().destroy();
        UserCenterLayout.closeUserCenter(activity);
    }

    // Re-checks the current user while a loading dialog is up. On a failed login the message is
    // toasted and both dialogs stay open. Otherwise data goes back to the callback, both dialogs
    // close, and the login state is reset only for a valid user. The watcher is then stopped and
    // the floating button shown.
    private void reloadUserAndRun(Activity activity,
                                  Dialog dialog,
                                  Dialog front,
                                  Map<String, Object> data) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        }
        loadingDialog.show();
        SdkProvider.getInstance().getAntiCheat().checkAccount(SdkProvider.getInstance().getUser(),
                true, false, new AlListener<PopupConfig2>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig2> result) {
                        // Dismissed before either branch, so it does not stay up after the check
                        // returns.
                        loadingDialog.dismiss();
                        if (AccountResultChecks.isLoginFailed(result)) {
                            ActivityExt.toast(result.message());
                            return;
                        }

                        actions.onDataResult(data);
                        dismissBoth(dialog, front);
                        if (AccountResultChecks.isUserValid(result)) {
                            AccountResultChecks.resetLoginState();
                        }

                        // After the check the watcher is only stopped, not destroyed as in
                        // exit_game or kill_process.
                        SdkProvider.getInstance().getAntiCheat().stop();
                        SdkProvider.getInstance().getFabController()
                                .showFabBy(FabController.ShowSource.FV);
                    }
                });
    }

    // Either dialog may be null. Setting forceShow lets the next guarded show method replace
    // whatever is showing even while watching is on. For example, new_popups dismisses here, and
    // runMapAction's showPageDialog then passes its guard.
    private void dismissBoth(Dialog dialog, Dialog front) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (front != null) {
            front.dismiss();
        }
        forceShow = true;
    }

    // udid carries the button's order number. If it is empty or null, the maintain status is
    // requested and the returned face-verify popup is shown. Otherwise the loading dialog is shown
    // and verification starts with SdkProvider's udid, the user's uid and that number, and
    // VerifyResultHandler receives the result.
    private void verifyAndRun(final DialogInterface scenes,
                              final String udid,
                              final Map<String, Object> data) {
        if (TextUtils.isEmpty(udid)) {
            FVStatusProvider.requestStatus(scenes, FVStatusProvider.Key.maintain.name(),
                    fromLogin ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type,
                    new AlListener<FaceVerifyInfo>() {
                        @Override
                        public void onFinished(AlResult<FaceVerifyInfo> result) {
                            showFvPopup(result.data(), data);
                        }
                    });
            return;
        }

        Activity activity = SdkProvider.getInstance().getActivity();
        if (verifyLoadingDialog == null) {
            verifyLoadingDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        }
        verifyLoadingDialog.show();
        SdkFacade.startWithParams(activity,
                SdkProvider.getInstance().getUdid(),
                SdkProvider.getInstance().getUser().uid,
                udid, new VerifyResultHandler(this, scenes, data));
    }

    // Starts a login in the given mode. On success both dialogs close and the floating button
    // returns; on failure the message is toasted and the dialogs stay. The second listener only
    // shows the floating button when its own result succeeds.
    private void reloginAndRun(final Activity activity,
                               final Dialog dialog,
                               final Dialog front,
                               int loginMode) {
        AccountApi.loginWithErrorListener(activity, loginMode,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(dialog, front);
                            SdkProvider.getInstance().getFabController()
                                    .showFabBy(FabController.ShowSource.FV);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                }, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            SdkProvider.getInstance().getFabController()
                                    .showFabBy(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    // Shows the config stored under key directly, in dispatchAction's type order, plus face-verify
    // and narrative configs. A null map, a missing key or any other type shows nothing. ancestor
    // becomes the front dialog of page, visitor, guide and narrative dialogs, so their pop_back
    // returns to it.
    private void runMapAction(Activity activity,
                              Dialog ancestor,
                              Map<String, Object> data,
                              String key) {
        if (data != null && data.containsKey(key)) {
            Object dialog = data.get(key);
            // Type 4 (manual check) is a UiConfig too; it is handled by its own branch below.
            if (dialog instanceof UiConfig && ((UiConfig) dialog).type != 4) {
                showPageDialog((UiConfig) dialog, data, ancestor);
            } else if (dialog instanceof Announcement3) {
                showBubble((Announcement3) dialog, data);
            } else if (dialog instanceof Announcement) {
                showVisitorDialog(activity, ancestor, data, (Announcement) dialog);
            } else if (dialog instanceof Announcement2) {
                showPopup((Announcement2) dialog, data);
            } else if (dialog instanceof UiConfig) {
                showGuideDialog((UiConfig) dialog, data, ancestor);
            } else if (dialog instanceof FaceVerifyInfo) {
                showFvPopup((FaceVerifyInfo) dialog, data);
            } else if (dialog instanceof NarrativeConfig) {
                showNarrative((NarrativeConfig) dialog, data, ancestor);
            }
        }
    }

    // Has no already-showing guard, leaves forceShow alone and is never held back; it simply
    // replaces the tracked dialog. Both buttons run face-verify actions with dialog as front.
    private void showNarrative(final NarrativeConfig config,
                               final Map<String, Object> data,
                               final Dialog dialog) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (AlChecker.isActivityValid(activity)) {
            resetDialogs();

            currentDialog = new FVNarrativeDialog(activity,
                    config,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            runFvAction(activity, (FVNarrativeDialog) dialogInterface,
                                    dialog, config.firstButton, data);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            runFvAction(activity, (FVNarrativeDialog) dialogInterface,
                                    dialog, config.secondButton, data);
                        }
                    });
            show(currentDialog);
        }
    }

    // The dialog is a local that shadows the tipDialog field, so currentDialog, isDialogShowing,
    // resetDialogs and release do not see it. It shows at once with no guard or hold. The negative
    // button runs the first button's action and the positive one the second's, each with dialog as
    // front.
    private void showVisitorDialog(Activity activity,
                                   final Dialog dialog,
                                   final Map<String, Object> data,
                                   final Announcement message) {
        final AntiTipDialog tipDialog = new AntiTipDialog(activity,
                message, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_aga_visitor_dialog"))
                .width(Res.dimen("m4399_ope_dialog_width_big"))
                .negativeButton(message.getFirstButtonText(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                runBubbleAction(activity, (AntiTipDialog) dialogInterface, dialog,
                                        message.getFirstButton(), data);
                            }
                        }).positiveButton(message.getSecondButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runBubbleAction(activity, (AntiTipDialog) dialogInterface, dialog,
                                message.getSecondButton(), data);
                    }
                }));
        show(tipDialog);
    }

    // Needs a valid activity and a non-null link; otherwise it only logs. The post opens through
    // GameBoxIntentBuilder's post-detail intent when the router action is supported and link.tid
    // is non-zero. Otherwise link.url loads in a full-screen BBSFragment page, so tid 0 always
    // takes the web page, even when the router action is supported.
    void openGameBoxOrWeb(Activity activity, LinkInfo link) {
        if (!AlChecker.isActivityValid(activity)) {
            AntiManager.LOGGER.e("WARNING:  error for activity is null");
            return;
        }
        if (link == null) {
            AntiManager.LOGGER.e("WARNING:  error for entity is null");
            return;
        }

        if (!AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                || link.tid == 0) {
            HtmlFullScreenFragment54.newCreator()
                    .clazz(BBSFragment.class)
                    .title(link.name)
                    .navigation(1)
                    .url(link.url)
                    .start(activity, OperateActivity.class);
        } else {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_aga"))
                    .withPostDetail(link.tid, link.forumsId, "extra_main_anti")
                    .launchOnUiThread(activity);
        }
    }

    void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }

    // Off at the start of each login's check: a popup still held from a login that never finished
    // is dropped then, not shown to the next player.
    void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
        // show does nothing for null, so turning on with nothing held changes only the flag.
        if (showPopup) {
            show(held);
        }
        held = null;
    }

    // A dialog is held only while showPopup is false during a login flow. With fromLogin true and
    // showPopup false it stays in held, unshown. With fromLogin false it shows at once whatever
    // showPopup is. Any earlier held dialog is replaced or cleared.
    private void showOrHold(Dialog dialog) {
        held = showPopup || !fromLogin ? null : dialog;
        if (held == null) {
            show(dialog);
        }
    }

    public void showPopup(final Announcement2 message, final Map<String, Object> data) {
        AntiManager.LOGGER.d("showDialogInUI->{0}", message);

        boolean dialogShowing = isDialogShowing();
        // The call is skipped only when all three hold: a dialog is up, the watcher is active and
        // no dismissBoth came just before. For example, a popup showing while watching blocks this
        // one unless a new_popups button led here.
        if (dialogShowing && SdkProvider.getInstance().getAntiCheat().isWatching() && !forceShow) {
            return;
        }

        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            AntiManager.LOGGER.d("activity is null or isFinishing");
            return;
        }

        resetDialogs();
        sendCloseBroadcast(activity);

        // The link view opens the announcement's link, and both buttons run bubble actions with no
        // front dialog.
        currentDialog = new AgaDialog(activity, message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openGameBoxOrWeb(activity, message.link);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runBubbleAction(activity, (AgaDialog) dialog, null,
                                message.getFirstButton(), data);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runBubbleAction(activity, (AgaDialog) dialog, null,
                                message.getSecondButton(), data);
                    }
                });
        // reportClick runs on every show, including a held dialog shown later by setShowPopup.
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AntiReporter.reportClick();
            }
        });
        showOrHold(currentDialog);

        // Cleared even when the dialog was held, so one dismissBoth lets only the next guarded
        // show through.
        forceShow = false;
    }

    // Same guard, reset and hold as showPopup, but without the close broadcast. The close and
    // account views run the message's close and switch-account buttons with dialog as front. They
    // pass currentDialog as read at click time, which by then may be a newer dialog.
    public void showPageDialog(final UiConfig message,
                               final Map<String, Object> data,
                               final Dialog dialog) {
        if (isDialogShowing() && SdkProvider.getInstance().getAntiCheat().isWatching() && !forceShow) {
            return;
        }

        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetDialogs();

        currentDialog = new AntiAuthDialog(activity, message)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, currentDialog, dialog,
                                message.closeButton, data);
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, currentDialog, dialog,
                                message.switchAccountButton, data);
                    }
                });
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AntiReporter.reportClick();
            }
        });
        showOrHold(currentDialog);

        forceShow = false;
    }

    // Same flow as showPageDialog but with a ManualCheckDialog; its back view runs the
    // switch-account button.
    public void showGuideDialog(final UiConfig message,
                                final Map<String, Object> data,
                                final Dialog dialog) {
        boolean dialogShowing = isDialogShowing();
        if (dialogShowing && SdkProvider.getInstance().getAntiCheat().isWatching() && !forceShow) {
            return;
        }

        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetDialogs();

        currentDialog = new ManualCheckDialog(activity, message)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, currentDialog, dialog,
                                message.closeButton, data);
                    }
                })
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, currentDialog, dialog,
                                message.switchAccountButton, data);
                    }
                });
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AntiReporter.reportClick();
            }
        });
        showOrHold(currentDialog);

        forceShow = false;
    }

    // Has no guard: a bubble can appear alongside any dialog and replaces only the previous
    // bubble. BubbleResultListener receives the bubble's finish result.
    public void showBubble(final Announcement3 message, final Map<String, Object> data) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        AntiManager.LOGGER.d("showBubbleInUI->{0}", message);
        if (bubble != null) {
            bubble.dismiss();
        }

        bubble = AntiBubble.createAntiBubble(activity, message,
                new BubbleResultListener(this, activity, message));

        final PopupConfig buttonInfo = message.buttons;
        // A button is added only for a non-empty func, with its name rendered as HTML. Clicking
        // runs the action and then dismisses whatever bubble is current.
        if (!TextUtils.isEmpty(buttonInfo.func)) {
            bubble.setPositiveButton(Html.fromHtml(buttonInfo.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runBubbleAction(activity, null, null, buttonInfo, data);
                    bubble.dismiss();
                }
            });
        }
    }

    // Only one notice exists at a time; while tipDialog is set, later calls are dropped. When the
    // notice finishes it is dismissed and cleared first, and then the config under message.popupId
    // is dispatched. For example, a UiConfig of type 4 reaches actions.onOrderResult.
    public void showNotice(final Popup message, final Map<String, Object> data) {
        if (tipDialog == null) {
            tipDialog = new AntiProgressDialog(SdkProvider.getInstance().getActivity(),
                    message, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    dismissTipDialog();
                    // Run popup's action
                    dispatchAction(data, message.popupId);
                }
            });
            tipDialog.show();
        }
    }

    // Always replaces the tracked dialog, with no guard and no hold. It turns watching on, so
    // guarded show calls back off while it is up. The floating button hides each time it shows; in
    // this class fv_exit_popup, exit_popup and a successful switch_account bring it back.
    public void showFvPopup(final FaceVerifyInfo info, final Map<String, Object> data) {
        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        resetDialogs();
        SdkProvider.getInstance().getAntiCheat().setWatching(true);

        currentDialog = new FVBaseDialog(activity, info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runFvAction(activity, (FVBaseDialog) dialog, null,
                                info.primaryButton, data);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runFvAction(activity, (FVBaseDialog) dialog, null,
                                info.secondaryButton, data);
                    }
                })
                .setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runFvAction(activity, currentDialog, null,
                                info.changeAccountButton, data);
                    }
                })
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runFvAction(activity, currentDialog, null,
                                info.closeButton, data);
                    }
                })
                .setDoubtListener(new View.OnClickListener() {
                    // Opens info.link.url in a customer-service web page without dismissing the
                    // dialog.
                    @Override
                    public void onClick(View v) {
                        HtmlFullScreenFragment54.newCreator()
                                .clazz(CustomerServiceFragment.class)
                                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                                .url(info.link.url)
                                .start(activity, OperateActivity.class);
                    }
                });
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.FV);
            }
        });
        show(currentDialog);
    }

    // Uses the same guard as showPopup but neither clears forceShow nor resets the tracked dialog;
    // it only replaces the previous bubble. The button, added only for a non-empty func, runs a
    // face-verify action and then dismisses the current bubble.
    public void showFvBubble(final FaceVerifyPopup message, final Map<String, Object> data) {
        if (isDialogShowing() && SdkProvider.getInstance().getAntiCheat().isWatching() && !forceShow) {
            return;
        }

        final Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        if (bubble != null) {
            bubble.dismiss();
        }

        bubble = new FaceVerifyBubble().buildBubble(activity, message);

        final ButtonConfig buttonConfig = message.button;
        if (!TextUtils.isEmpty(buttonConfig.func)) {
            bubble.setPositiveButton(Html.fromHtml(buttonConfig.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFvAction(activity, null, null, buttonConfig, data);
                    bubble.dismiss();
                }
            });
        }
    }

    private void dismiss(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // Null-safe; this is also how a held or front dialog is shown again.
    private void show(Dialog dialog) {
        if (dialog != null) {
            dialog.show();
        }
    }

    // Looks only at currentDialog. Bubbles, notices and visitor dialogs do not count, so they
    // never trigger the show guard.
    boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    public void dismissTip() {
        dismissTipDialog();
    }

    // Dismisses the tracked dialog, hides the bubble through hideAll and closes the notice. An
    // exception stops the remaining steps and is printed and swallowed. Only tipDialog is cleared;
    // currentDialog and bubble keep their references.
    public void release() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            if (bubble != null) {
                bubble.hideAll();
            }
            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
