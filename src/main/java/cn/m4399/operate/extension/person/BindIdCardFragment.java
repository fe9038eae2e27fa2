/*
 * Hosts an identity-card binding web page in a corner fragment. It is launched through show4 or
 * show5 after an OAuth check and reports the outcome to one static callback. The theme, title
 * style, orientation, navigation flag and callback are kept in static fields because the fragment
 * is started by class, so each launch overwrites the values of the one before. The page reports
 * back through send, which sets isVerified. In onDestroy a verified session refreshes the user and
 * reports OK, while an unverified one reports BAD.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    private static int sTheme;
    private static int sNameStyle;
    /**
     * Stays -1 until show5 stores the caller's orientation; onViewCreated passes the value to
     * setOrientation unchanged.
     */
    private static int sOrientation = -1;
    private static boolean sShowNavigation = true;
    private static AlListener<Void> sCallback;

    /**
     * Only send sets this flag. onDestroy uses it to choose between refreshing the user and
     * reporting BAD.
     */
    private boolean isVerified;

    public static void show4(
            Activity activity,
            boolean fullScreen,
            int orientation,
            String title,
            String url,
            boolean showNav,
            AlListener<Void> callback) {
        // This overload also sets sShowNavigation. Calling show5 alone keeps whatever value an
        // earlier launch left.
        show5(activity, fullScreen, orientation, title, url, callback);
        sShowNavigation = showNav;
    }

    public static void show5(
            final Activity activity,
            boolean fullScreen,
            int orientation,
            final String title,
            final String url,
            AlListener<Void> callback) {
        BaseCornerFragment.fullScreen = fullScreen;
        sCallback = callback;
        sOrientation = orientation;

        sTheme = fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                : Res.style("m4399.Operate.Theme.Activity.Translucent");
        // A null title gives style 1 and any title gives 0. addToolbarButton only adds the exit
        // button for 0, so untitled pages have no tool button.
        sNameStyle = title == null ? 1 : 0;
        final ProgressDialog dialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));

        OauthRequester.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                dialog.dismiss();
                if (result.success()) {
                    final OauthModel model = result.data();
                    // The fragment opens when the account is valid or still needs verification.
                    // Any other successful result, including one with a null model, goes to
                    // handleLoginError with its code and message.
                    if (model != null && model.userValid() || model != null && model.needVerify()) {
                        startFragment(activity, BindIdCardFragment.class, sNameStyle, sTheme, title, url);
                    } else {
                        AccountApi.handleLoginError(
                                SdkProvider.getInstance().getActivity(), result.code(), result.message());
                    }
                } else {
                    // A failed OAuth request is reported straight to the callback as a wrapped
                    // result. The callback is then cleared so onDestroy cannot report a second
                    // time.
                    sCallback.onFinished(new AlResult<>(result));
                    sCallback = null;
                }
            }
        });
    }

    private void addToolbarButton() {
        if (sNameStyle == 0) {
            // Adds a single-text tool button to the container's navigation; a click on it leaves
            // through exitToGame.
            new Navigation(findView(Res.id("m4399_ope_id_ll_container")))
                    .toolsLayout(
                            Res.layout("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    exitToGame();
                                }
                            });
        }
    }

    /**
     * Refreshes the user after verification. On success it starts the anti-cheat account check and
     * reports OK to the callback right after starting it. On failure it only toasts, and sCallback
     * stays set.
     */
    private void refreshUserInfo() {
        SdkProvider.getInstance().refreshUser(new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    SdkProvider.getInstance().getAntiCheat().checkAccount(result.data(), false,
                            true, new AlListener<PopupConfig2>() {
                                @Override
                                public void onFinished(AlResult<PopupConfig2> result) {
                                    // Failed logins only show a toast; otherwise the login state
                                    // is reset on success and anti-addiction stopped.
                                    if (AccountResultChecks.isLoginFailed(result)) {
                                        ActivityExt.toast(result.message());
                                    } else {
                                        if (AccountResultChecks.isLoginSuccess(result)) {
                                            AccountResultChecks.resetLoginState();
                                        }
                                        SdkProvider.getInstance().getAntiCheat().stop();
                                    }
                                }
                            });

                    if (sCallback != null) {
                        sCallback.onFinished(AlResult.OK);
                        sCallback = null;
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The web page calls send through the AppBridge name registered here.
        webView.addJsInterface(this, "AppBridge");
        // The orientation is left unlocked for the translucent theme on API 26
        if (sTheme != Res.style("m4399.Operate.Theme.Activity.Translucent") || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setOrientation(sOrientation);
        }
        super.onViewCreated(view, savedInstanceState);

        if (sShowNavigation) {
            addToolbarButton();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    @Keep
    public void send(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject params = obj.optJSONObject("params");
            String evtName = obj.optString("name", "");
            // Three event names set isVerified and keep the page open. Otherwise ok equal to "1"
            // in params sets the flag and closes the activity. For example, {"params":{"ok":"1"}}
            // finishes, while {"name":"sec:guardian/updated"} only sets the flag.
            if ("sec:abroad/realname/success".equals(evtName)
                    || "sec:guardian/updated".equals(evtName)
                    || ("sec:realname/updated".equals(evtName))) {
                isVerified = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                isVerified = true;
                finishActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void exitToGame() {
        // The user center is only closed while the fragment is still attached, but the activity is
        // finished either way.
        if (getActivity() != null) {
            UserCenterLayout.closeUserCenter(getActivity());
        }
        finishActivity();
    }

    @Override
    public void onDestroy() {
        // In the verified branch, refreshUserInfo answers the callback. In the unverified branch,
        // BAD is sent once and the callback is cleared.
        if (isVerified) {
            refreshUserInfo();
        } else {
            if (sCallback != null) {
                sCallback.onFinished(AlResult.BAD);
                sCallback = null;
            }
        }
        super.onDestroy();
    }
}
