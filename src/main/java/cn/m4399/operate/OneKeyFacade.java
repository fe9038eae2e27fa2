/*
 * Static pass-through to the OneKeyLoginManager singleton, one call per method, with no state of
 * its own. prepareOneKeyLogin runs init, and isOneKeyEnabled reports whether that init has
 * completed. launchOneKeyLogin uses a new default AuthPageConfig, while launchOneKeyLoginWith
 * takes the caller's. getOneKeyToken returns the value of the static
 * OneKeyLoginManager.getSdkVersion().
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

public class OneKeyFacade {
    public static void setOneKeyListener(ResultCallback3 listener) {
        OneKeyLoginManager.getInstance().fetchLoginImpl(listener);
    }

    public static void prepareOneKeyLogin(ConfigBuilder sdk, ParamBuilder a,
                                          ResultCallback3 authz) {
        OneKeyLoginManager.getInstance().init(sdk, a, authz);
    }

    public static boolean isOneKeyEnabled() {
        return OneKeyLoginManager.getInstance().isInitialized();
    }

    /**
     * Returns the manager's carrier info as the one-key state.
     */
    public static PreLoginStatus3 getOneKeyState() {
        return OneKeyLoginManager.getInstance().getCarrierInfo();
    }

    public static String getOneKeyToken() {
        return OneKeyLoginManager.getSdkVersion();
    }

    public static void launchOneKeyLogin(Activity activity, ResultCallback2 loginUi,
                                         LoginListener callback) {
        OneKeyLoginManager.getInstance().doLogin(activity, loginUi, callback,
                new AuthPageConfig());
    }

    public static void launchOneKeyLoginWith(Activity activity, ResultCallback2 loginUi,
                                             LoginListener callback, AuthPageConfig config) {
        OneKeyLoginManager.getInstance().doLogin(activity, loginUi, callback, config);
    }

    /**
     * Goes to the manager's login method, which takes no LoginListener, unlike the doLogin calls
     * above.
     */
    public static void requestOneKeyLogin(Activity activity, ResultCallback2 loginUi,
                                          AuthPageConfig config) {
        OneKeyLoginManager.getInstance().login(activity, loginUi, config);
    }

    /**
     * Only clears the manager's login listener; initialization is left as it is.
     */
    public static void releaseOneKey() {
        OneKeyLoginManager.getInstance().clearLoginListener();
    }
}
