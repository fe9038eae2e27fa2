/*
 * Drives login and account switching from one shared instance. Each entry point records the
 * activity, login type, title and result listener, then fetches oauth settings. It then reuses the
 * last account, opens the launchGameBoxOauth screen, or starts quick or web login. A successful
 * oauth is saved as the current user and continues through agreement retries and adult checks in
 * SyncListener and its follow-ups, which end in finishLogin. notifyLoginResult maps the outcome to
 * a public code, calls the stored listener once and notifies observers. The fields are shared, so
 * a new call overwrites the state of any attempt still running.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.AdultChecker;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameProtocolManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;
import java.util.Observable;

class LoginManager extends Observable {
    private final static LoginManager INSTANCE = new LoginManager();
    /**
     * Preference key for the quick-login switch. An unset key counts as enabled, and
     * disableQuickLogin writes false.
     */
    private final static String KEY_USE_QUICK_LOGIN = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * A result with this code shows its message as a toast and is then reported as 25.
     */
    private final static int ERROR_CODE_TOAST = 10230;

    /**
     * Type passed to the latest login or switch call. finishLogin treats 21 to 25 as a switch and
     * reports whether the type was 22.
     */
    private int loginType;
    /**
     * Stored by onOauthSuccess and reported later by finishLogin, after the adult, anti-cheat and
     * bind-phone steps.
     */
    private AlResult<UserModel> lastResult;
    /**
     * Set by switchAccountWithNotify. SyncResultListener calls it with OK when verification passes
     * or returns code 203.
     */
    AlListener<Void> switchCallback;
    /**
     * String resource used as the title of the login web page. The login and switch entry points
     * set it; loginWithSavedUser does not.
     */
    int titleResId;
    /**
     * Held weakly so a finished activity can be collected; showNextStep and checkBindPhone read it
     * back.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Becomes true once notifyLoginResult has called the listener. checkBindPhone then only pops
     * the web page instead of opening the bind-phone screen.
     */
    private boolean callbackInvoked;
    /**
     * Listener for the current attempt. It is cleared on first notification, so each attempt is
     * reported at most once.
     */
    private AlListener<UserModel> loginCallback;

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens OperateActivity with a translucent theme and GameBoxFragment, passing the oauth or
     * switch action under the relay key.
     */
    private void launchGameBoxOauth(Activity activity, String action) {
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .arg("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .theme(Res.style("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    private void showQuickLoginBanner(final Activity activity, final Dialog dialog,
                                      final AccountWebLogin webLogin, final OauthModel oauthModel) {
        callbackInvoked = false;

        final QuickLoginFlow quickLoginFlow = new QuickLoginFlow();
        // BannerLoginCallback continues with quick login or falls back to tryWebLogin, and owns
        // the progress dialog from here on.
        quickLoginFlow.checkThirdLoginSwitch(new BannerLoginCallback(this, quickLoginFlow,
                activity, dialog, oauthModel, webLogin));
    }

    void onOauthSuccess(OauthModel oauthModel) {
        // Called by ValidationListener after the protocol check. The stored result always carries
        // AlResult.OK as its code.
        onOauthSuccess(oauthModel, new AlResult<UserModel>(AlResult.OK, oauthModel.userModel));
    }

    private void onOauthSuccess(OauthModel oauthModel, AlResult<UserModel> result) {
        final UserModel userModel = oauthModel.userModel;
        lastResult = result;
        saveUser(userModel);

        // Cloud configs stop after the user is saved. No agreement retry, adult check or
        // finishLogin runs, so the listener is not called from here.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            return;
        }

        // Retry to protocol agreement for Operate and GameBox if prevented.
        ProtocolManager.retryAgreement();
        GameProtocolManager.retryAgree();
        // Checking adult
        AdultChecker.checkAdult(false, new SyncListener(this, userModel));
    }

    final void finishLogin() {
        UserModel userModel = SdkProvider.getInstance().getUser();
        // Initialisation is finished with the provider's user, which saveUser set during
        // onOauthSuccess.
        OperateInitializer.finishInitialize(userModel.isValid(), userModel.toUser());

        // Notify the listener if is switch case.
        if (loginType == 24 ||
                loginType == 22 ||
                loginType == 21 ||
                loginType == 23 ||
                loginType == 25) {
            // Logout without logined.
            LogoutHelper.clearUser(userModel, false);

            // For switch types 21 to 25 the user is first cleared locally; clearUser with false
            // skips AccountApi.logout. The listener then gets true only when the type is 22.
            OperateCenter.OnInitGlobalListener initListener = OperateCenter.getInstance()
                    .getOnInitGlobalListener();
            if (initListener != null) {
                initListener.onSwitchUserAccountFinished(
                        loginType == 22, userModel.toUser());
            }
        }

        // Notify webnav pop page, to do the following operate.
        SdkProvider.getInstance().webNav().popPage();

        // Reports what onOauthSuccess stored. If notifyLoginResult already ran, loginCallback is
        // null and this only logs a warning.
        notifyLoginResult(lastResult);
        // The login flow has ended: the popups SyncListener held back show now.
        SdkProvider.getInstance().getAntiCheat().setShowPopup(true);
        // showGreeting swallows every Throwable, so a layout or window problem cannot stop the
        // notices that follow.
        showGreeting(userModel);

        // Show information after all operations finished.
        NoticeManager.getInstance().showIfNeeded();
    }

    /**
     * Continues the bind-phone flow through ActivityGuard. If the saved activity was collected or
     * is no longer valid, the method returns and the callback is never called.
     */
    void showNextStep(@NonNull final AlListener<Void> callback) {
        final Activity activity = activityRef.get();
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }

        ActivityGuard.checkActivity(activity, callback);
    }

    private void saveUser(UserModel newUser) {
        // Update current user and notify UI module.
        SdkProvider.getInstance().updateUser(newUser);

        // Save the last user, will be used by auto login next time.
        AccountHistory.saveAccount(newUser.name);
    }

    /**
     * Translates the internal code into the code given to the listener. 0, 100 and 200 become 16.
     * 18, 20, 22, 23, 26, 607 and 608 pass through. 10230 shows a toast and falls into default,
     * becoming 25 like any other code.
     */
    void notifyLoginResult(AlResult<UserModel> result) {
        if (null != loginCallback) {
            callbackInvoked = true;

            final UserModel userModel = result.data();
            int resultCode;
            switch (result.code()) {
                case 0:
                case 200:
                case 100:
                    resultCode = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    resultCode = result.code();
                    break;
                case ERROR_CODE_TOAST:
                    ActivityExt.toast(result.message());
                default:
                    resultCode = 25;
            }

            // Callback won't be null normally.
            AlListener<UserModel> trigger = loginCallback;
            // Cleared before the call, so a re-entrant or later notification finds no listener and
            // only logs.
            loginCallback = null;
            // Example: a successful result with code 607 is reported as 607 with success false,
            // while a successful code 200 gives 16 and true.
            final boolean success = resultCode != 607
                    && resultCode != 608
                    && result.success();

            // Callback login result. Do not use `result.code`, cause it is NOT certain.
            trigger.onFinished(new AlResult<>(resultCode, success, result.message(), userModel));

            // Notify observers
            setChanged();
            // Observers receive the same user model, which is an empty UserModel on the failure
            // paths of onOauthResult and OauthCallback.
            notifyObservers(userModel);
        } else {
            JUL.sLog.w("Login callback is NULL!");
        }
    }

    final void tryWebLogin(final Activity activity, final Dialog dialog,
                           String webMainUrl, String webBackupUrl, AccountWebLogin webLogin) {
        // validateMain reports which of the main and backup URLs to open. On failure, the
        // validation result's own code is reported and notifyLoginResult maps it.
        webLogin.validateMain(webMainUrl, webBackupUrl, new AlListener<String>() {
            public void onFinished(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    notifyLoginResult(new AlResult<UserModel>(result));
                }

                dismissDialog(activity, dialog);
            }
        });
    }

    void dismissDialog(Activity activity, Dialog progress) {
        // Returns when the activity is gone or the dialog is null. Dismiss errors are printed and
        // ignored, so a dying window does not break the flow.
        if (!AlChecker.isActivityValid(activity) || progress == null) {
            return;
        }

        try {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Starts LoginWebFragment fullscreen in OperateActivity with titleResId, so the title follows
     * the last login or switch call.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.Creator()
                .clazz(LoginWebFragment.class)
                .title(titleResId)
                .url(url)
                .start(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    private void showGreeting(UserModel userModel) {
        try {
            // The view is inflated before the empty-greeting check; an empty or null greeting
            // returns without showing anything.
            final TextView greetingView = (TextView) AlContext.inflate(
                    Res.layout("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(userModel.greeting)) {
                return;
            }
            greetingView.setText(userModel.greeting);
            greetingView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // Removed on the first pre-draw so the line check runs only once.
                            // Returning false cancels that frame, so the text is drawn after any
                            // gravity change.
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // optimize for long greeting text
                            if (greetingView.getLineCount() > 1) {
                                greetingView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final BannerWindow banner = BannerWindow.create()
                    .setView(greetingView)
                    .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .setWindowAnimations(android.R.style.Animation_Toast)
                    .setWidth(Res.getDimen(Res.dimen("m4399_ope_login_banner_width")))
                    .showDelayed(1000);

            // Posted with the same one-second delay as showDelayed, so the three-second dismissal
            // is scheduled about when the banner appears.
            greetingView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.dismissDelayed(3000);
                }
            }, 1000);

        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts the uid params plus the user's state and a fixed key. The response is parsed into
     * NoticeModel for the callback.
     */
    void fetchLoginWindow(AlListener<NoticeModel> callback) {
        final ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        Request.post().api("https://api.operate.example/openapiv2/label-index.html").body(params)
                .execute(NoticeModel.class, callback);
    }

    /**
     * Entry point for a normal login. The fields are set before the request, so every callback
     * below reports to this listener and activity.
     */
    void login(final Activity activity, int type, AlListener<UserModel> listener) {
        callbackInvoked = false;

        activityRef = new WeakReference<>(activity);
        loginType = type;
        titleResId = Res.string("m4399_ope_account_login");
        loginCallback = listener;
        // Each branch below closes this dialog, either directly or through the quick-login or
        // web-login step it is passed to.
        final ProgressDialog progressDialog = ProgressDialog.show(
                activity, Res.string("m4399_ope_loading"));

        // Obtain oauth settings
        final AccountWebLogin webLogin = new AccountWebLogin();
        webLogin.requestOauthWithUsernames(true, new AlListener<OauthModel>() {
            public void onFinished(AlResult<OauthModel> result) {
                if (!result.success()) {
                    notifyLoginResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, progressDialog);
                    return;
                }

                final OauthModel oauthModel = result.data();

                // Oauth by the last used account?
                if (oauthModel.userValid()) {
                    // A still-valid last account is reused. Code 20 makes onOauthResult keep this
                    // result, and notifyLoginResult passes 20 through.
                    onOauthResult(new AlResult<OauthModel>(20,
                            result.success(), result.message(), result.data()));
                    dismissDialog(activity, progressDialog);
                    return;
                }

                // onlyAuthLogin forces the launchGameBoxOauth route: it launches when installed,
                // otherwise GameBoxDownloader shows the login tip. No web fallback is tried.
                boolean needOpenGameBoxForce = SdkProvider.getInstance().getConfig().login.onlyAuthLogin;
                if (needOpenGameBoxForce) {
                    // GameBox forcely.
                    if (AlChecker.isGameBoxInstalled()) {
                        launchGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        new GameBoxDownloader().downloadGameBoxFromUrlRes(activity,
                                GameBoxDownloader.getConfig().loginTip, false,
                                Res.string("m4399_ope_game_box_from_login"));
                    }
                    dismissDialog(activity, progressDialog);
                } else {
                    // Prior to use GameBox.
                    boolean openGameBoxFirst = AlChecker.isGameBoxInstalled() &&
                            SdkProvider.getInstance().getConfig().login.authLogin;
                    // Without forcing, the oauth screen is used only when it is installed and
                    // authLogin is set; otherwise quick or web login follows.
                    if (openGameBoxFirst) {
                        launchGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                        dismissDialog(activity, progressDialog);
                    } else {
                        if (isQuickLoginEnabled()) {
                            showQuickLoginBanner(activity, progressDialog, webLogin, oauthModel);
                        } else {
                            tryWebLogin(activity, progressDialog, oauthModel.webMainUrl,
                                    oauthModel.webBackupUrl, webLogin);
                        }
                    }
                }
            }
        });
    }

    /**
     * Persists false under KEY_USE_QUICK_LOGIN. isQuickLoginEnabled still returns true while
     * key_login_type is phone or quick.
     */
    void disableQuickLogin() {
        SdkPreference.set(KEY_USE_QUICK_LOGIN, false);
    }

    boolean isQuickLoginEnabled() {
        // Example: key_login_type "quick" returns true at once, while any other value falls back
        // to the stored switch, which is true when never set.
        String loginType = SdkPreference.get("key_login_type", "4399");

        // 强制使用快速登录
        if ("phone".equals(loginType) ||
                "quick".equals(loginType)) {
            return true;
        }

        // 默认使用快速登录
        return SdkPreference.get(KEY_USE_QUICK_LOGIN, true);
    }

    /**
     * Switch entry point. Unlike login, it passes false to requestOauthWithUsernames and does not
     * check for a reusable last account. A progress dialog exists only on the quick-login and web
     * path.
     */
    void switchAccount(final Activity activity, int type, AlListener<UserModel> listener) {
        callbackInvoked = false;

        activityRef = new WeakReference<>(activity);
        loginType = type;
        titleResId = Res.string("m4399_ope_account_switch");
        loginCallback = listener;

        // The forced route returns at once, with no progress dialog and no notifyLoginResult call
        // in this method.
        final boolean forceGameBox = SdkProvider.getInstance().getConfig().login.onlyAuthLogin;
        if (forceGameBox) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadGameBoxFromUrlRes(activity,
                        GameBoxDownloader.getConfig().switchTip, false,
                        Res.string("m4399_ope_game_box_from_switch"));
            }

            return;
        }

        final boolean useGameBoxFirst = AlChecker.isGameBoxInstalled() &&
                SdkProvider.getInstance().getConfig().login.authLogin;
        if (useGameBoxFirst) {
            launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    activity, Res.string("m4399_ope_loading"));
            // Obtain oauth settings
            final AccountWebLogin webLogin = new AccountWebLogin();
            // On failure the oauth result is reported and the dialog closed. On success the dialog
            // passes to quick or web login.
            webLogin.requestOauthWithUsernames(false, new AlListener<OauthModel>() {
                public void onFinished(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel oauthModel = result.data();
                        if (isQuickLoginEnabled()) {
                            showQuickLoginBanner(activity, progressDialog, webLogin, oauthModel);
                        } else {
                            tryWebLogin(activity, progressDialog, oauthModel.webMainUrl,
                                    oauthModel.webBackupUrl, webLogin);
                        }
                    } else {
                        notifyLoginResult(new AlResult<UserModel>(result));
                        dismissDialog(activity, progressDialog);
                    }
                }
            });
        }
    }

    /**
     * Same flow as switchAccount, but switchListener is also stored in switchCallback so
     * SyncResultListener can signal a completed switch.
     */
    void switchAccountWithNotify(final Activity activity, int type, AlListener<UserModel> listener,
                                 final AlListener<Void> switchListener) {
        callbackInvoked = false;

        activityRef = new WeakReference<>(activity);
        loginType = type;
        titleResId = Res.string("m4399_ope_account_switch");
        loginCallback = listener;
        switchCallback = switchListener;

        final boolean forceGameBox = SdkProvider.getInstance().getConfig().login.onlyAuthLogin;
        if (forceGameBox) {
            if (AlChecker.isGameBoxInstalled()) {
                launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadGameBoxFromUrlRes(activity,
                        GameBoxDownloader.getConfig().switchTip, false,
                        Res.string("m4399_ope_game_box_from_switch"));
            }
            return;
        }

        final boolean useGameBoxFirst = AlChecker.isGameBoxInstalled() &&
                SdkProvider.getInstance().getConfig().login.authLogin;
        if (useGameBoxFirst) {
            launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    activity, Res.string("m4399_ope_loading"));
            // Obtain oauth settings
            final AccountWebLogin webLogin = new AccountWebLogin();
            webLogin.requestOauthWithUsernames(false, new AlListener<OauthModel>() {
                public void onFinished(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel oauthModel = result.data();
                        if (isQuickLoginEnabled()) {
                            showQuickLoginBanner(activity, progressDialog, webLogin, oauthModel);
                        } else {
                            tryWebLogin(activity, progressDialog, oauthModel.webMainUrl,
                                    oauthModel.webBackupUrl, webLogin);
                        }
                    } else {
                        notifyLoginResult(new AlResult<UserModel>(result));
                        dismissDialog(activity, progressDialog);
                    }
                }
            });
        }
    }

    /**
     * Re-authenticates a saved user. An invalid user is answered directly with BAD, and
     * loginCallback is left untouched, so notifyLoginResult is not involved.
     */
    void loginWithSavedUser(Activity activity, final UserModel user, int type,
                            AlListener<UserModel> listener) {
        callbackInvoked = false;

        activityRef = new WeakReference<>(activity);

        if (!user.isValid()) {
            listener.onFinished(new AlResult<>(AlResult.BAD, user));
            return;
        }

        loginType = type;
        loginCallback = listener;

        final AccountWebLogin webLogin = new AccountWebLogin();
        webLogin.requestOauth(user, new OauthCallback(this, activity));
    }

    /**
     * Null data is reported as a failure with an empty UserModel. An invalid user is reported the
     * same way, after the current user is cleared locally without AccountApi.logout. A valid user
     * continues to onOauthSuccess.
     */
    void onOauthResult(AlResult<OauthModel> result) {
        final OauthModel oauthModel = result.data();
        if (null == oauthModel) {
            notifyLoginResult(new AlResult<UserModel>(result, new UserModel()));
        } else if (!oauthModel.userModel.isValid()) {
            // Logout
            LogoutHelper.clearUser(SdkProvider.getInstance().getUser(), false);
            notifyLoginResult(new AlResult<UserModel>(result, new UserModel()));
        } else {
            // Code 20 from the last-account path is kept. Any other result is replaced by
            // AlResult.OK.
            onOauthSuccess(oauthModel, new AlResult<UserModel>(result.code() == 20 ? result : AlResult.OK,
                    oauthModel.userModel));
        }
    }

    /**
     * Called after verification. If the listener was already notified, the web page is only
     * popped; otherwise the bind-phone screen starts and SwitchListener continues toward
     * finishLogin.
     */
    void checkBindPhone() {
        if (callbackInvoked) {
            SdkProvider.getInstance().webNav().popPage();
        } else {
            LoginBindPhone.launch(activityRef.get(), new SwitchListener(this));
        }
    }
}
