/*
 * Static entry points for account actions. The plain, quick and with-error login calls each hand a
 * notice listener to LoginManager.fetchLoginWindow; that listener may show an agreement dialog
 * first and then runs login, switchAccount or switchAccountWithNotify. loginWithModel skips the
 * notice step. For certain server codes, the error helpers close the user center, turn floating
 * off and either toast a message or show a quit dialog. setServer checks a server id before
 * storing it on the current user.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.User;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import org.json.JSONArray;

public class AccountApi {
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_QUICK = 10;
    public static final int TYPE_SWITCH = 20;

    public static final int TYPE_BIND = 21;
    public static final int TYPE_VERIFY = 22;
    public static final int TYPE_RESET = 23;

    /**
     * CODE_FAILED is the code the notice and agreement listeners in this package report to the
     * caller's listener when the notice fetch fails or the user does not agree.
     */
    public static final int CODE_FAILED = 24;
    public static final int CODE_FORCE_QUIT = 25;
    /**
     * Digits only. setServer also rejects "0" and ids longer than ten characters, so "12" is
     * stored while "0", "1a" and "12345678901" only trigger the error toast.
     */
    private final static String SERVER_ID_PATTERN = "[0-9]+";
    public static JULLogger LOG = JUL.getLogger("Account");

    public static void logout() {
        SdkProvider.getInstance().logout();
    }

    /**
     * The notice listener keeps activity, type and listener so that, after any agreement dialog,
     * LoginManager.login runs with the same values.
     */
    public static void login(Activity activity, int type, AlListener<UserModel> listener) {
        LoginManager.getInstance()
                .fetchLoginWindow(new LoginNoticeListener(activity, type, listener));
    }

    /**
     * Same notice and agreement step as login, but it ends in LoginManager.switchAccount.
     */
    public static void loginQuick(Activity activity, int type, AlListener<UserModel> listener) {
        LoginManager.getInstance()
                .fetchLoginWindow(new QuickLoginNoticeListener(activity, type, listener));
    }

    /**
     * failedListener is only carried through to switchAccountWithNotify. A failed notice fetch or
     * agreement is reported to listener with CODE_FAILED, not to failedListener.
     */
    public static void loginWithErrorListener(Activity activity,
                                              int type,
                                              AlListener<UserModel> listener,
                                              AlListener<Void> failedListener) {
        LoginManager.getInstance()
                .fetchLoginWindow(new LoginWithErrorListener(
                        activity,
                        type,
                        listener,
                        failedListener
                ));
    }

    /**
     * No notice or agreement step on this path.
     */
    public static void loginWithModel(Activity activity,
                                      UserModel model,
                                      int forceTypeOrElse,
                                      AlListener<UserModel> listener) {
        LoginManager.getInstance()
                .loginWithSavedUser(activity, model, forceTypeOrElse, listener);
    }

    public static void setFloatingEnabled(boolean floating) {
        LogoutHelper.logoutAndNotify(floating);
    }

    public static void dismissFloating() {
        LogoutHelper.logout();
    }

    /**
     * Only codes 606 to 609 do anything; any other code returns without effect. The work runs
     * through runOnUiThread because it closes views and shows a toast.
     */
    public static void handleLoginError(final Activity activity, int code, final String message) {
        if (code == 606
                || code == 607
                || code == 608
                || code == 609) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCenterLayout.closeUserCenter(activity);
                    setFloatingEnabled(false);
                    ActivityExt.toast(message);
                }
            });
        }
    }

    public static void showErrorDialog(final Activity activity,
                                       int code,
                                       String message,
                                       JSONArray array) {
        // Nothing is shown unless the provider reports a valid user.
        if (SdkProvider.getInstance().isUserValid()) {
            // Code 104 first runs the same teardown as 606, with an empty toast text, then shows a
            // dialog titled with message whose single button quits the app. The button label is
            // the "name" of array's first object, so this path needs a non-null array with an
            // object at index 0.
            if (code == 104) {
                handleLoginError(activity, 606, "");

                new ConfirmDialog(activity, new AbsDialog.Builder()
                        .title(message)
                        .positiveButton(array.optJSONObject(0).optString("name"),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        App.forceQuit(activity);
                                    }

                                })).show();
            } else {
                // Other codes go to handleLoginError, which ignores codes outside 606 to 609.
                handleLoginError(activity, code, message);
            }
        }
    }

    public static void setServer(final String server) {
        if (!"0".equals(server)
                && server.matches(SERVER_ID_PATTERN)
                && server.length() <= 10) {
            SdkProvider.getInstance().getUser().setServer(server);
        } else {
            // An invalid id leaves the stored server unchanged. The toast is posted to the main
            // looper, so it is shown on the main thread whichever thread called setServer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ActivityExt.toast(Res.string("m4399_ope_api_account_server_error"));
                }
            });
        }
    }

    public static User getCurrentUser() {
        return SdkProvider.getInstance().getUser().toUser();
    }
}
