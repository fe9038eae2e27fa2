/*
 * Drives one-key quick login from the server feature switch to the final OAuth result.
 * checkThirdLoginSwitch asks the server whether the feature is on, then runs
 * checkQuickLoginSupport, which prepares the one-key SDK and reports support through InitCallback
 * and SupportCallback. startQuickLogin opens the authorization page that buildAuthPage builds. On
 * success, the returned refresh token and uid are exchanged for OAuth data, sometimes after an
 * extra verification and a second refresh request. Each outcome handled here ends in
 * presenter().onOauthResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.ChannelSnapshot;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OneKeyFacade;
import cn.m4399.operate.ParamBuilder;
import cn.m4399.operate.PrivacyMessage;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyFlow;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow for quick login.
 */
class QuickLoginFlow {
    /**
     * Result code used when the switch request returned 200 but the feature switch is not on.
     */
    private static final int CODE_SWITCH_OFF = 188;
    /**
     * One-key launch code that disables quick login before the failure is reported.
     */
    private static final int CODE_LOGOUT = 102;

    /**
     * Prepares the one-key SDK with the app context and the configured client id. The listener
     * later receives a result that succeeds only when the support code is 0.
     */
    final void checkQuickLoginSupport(AlListener<Void> listener) {
        OneKeyFacade.prepareOneKeyLogin(
                new ConfigBuilder().setDebug(false).setContext(AlContext.appContext()),
                new ParamBuilder().setValue(SdkProvider.getInstance().getConfig().basic.clientId),
                new InitCallback(this, listener));
    }

    private AuthPageConfig buildAuthPage(final View.OnClickListener clickLeftBt,
                                         final View.OnClickListener clickRightBt) {
        cn.m4399.operate.OneKeyLoginManager store = OneKeyLoginManager.getInstance().getSdkStore();
        final JSONArray jsonArray = store.getPrivacyArray();
        // Slot 0 of privacy holds the operator item, so server entry i fills format argument i+2.
        // With two entries the pattern gains the "and" text, then 《%2$s》、《%3$s》, and privacy has
        // three slots.
        final int childCount = jsonArray.length();
        StringBuilder argPattern = new StringBuilder(store.getPreProtocol());
        PrivacyMessage.PrivacyItem[] privacy = new PrivacyMessage.PrivacyItem[childCount + 1];
        privacy[0] = new PrivacyMessage.OperatorPrivacyItem(Res.color("m4399_ope_color_666666"));
        // The "and" joiner is added only when the server sent at least one entry.
        if (childCount > 0) {
            argPattern.append(Res.getString(Res.string("m4399_ope_quick_auth_and")));
        }

        for (int i = 0; i < childCount; ++i) {
            JSONObject item = jsonArray.optJSONObject(i);
            // A null entry adds no placeholder and leaves its privacy slot null.
            if (item != null) {
                if (i == 0) {
                    // The first entry has no separator; each later one is preceded by 、.
                    argPattern.append("《%").append(i + 2).append("$s》");
                } else {
                    argPattern.append("、").append("《%").append(i + 2).append("$s》");
                }
                privacy[i + 1] = new PrivacyMessage.PrivacyLink(
                        item.optString("name"),
                        Res.getColor(Res.color("m4399_ope_color_666666")),
                        item.optString("url")
                );
            }
        }

        AuthPageConfig config = new AuthPageConfig()
                .setPrivacyChecked(store.isAgreementChecked())
                .setProtocolPage(new PrivacyMessage(argPattern.toString(), privacy));
        // The caller's click handlers are attached to two fixed layout ids, left and right.
        AuthPageConfig.CustomButton left = new AuthPageConfig.CustomButton(
                Res.id("m4399_ope_extra_login_left"), clickLeftBt);
        AuthPageConfig.CustomButton right = new AuthPageConfig.CustomButton(
                Res.id("m4399_ope_extra_login_right"), clickRightBt);
        return config.setAuthButtons(new AuthPageConfig.CustomButton[]{left, right});
    }

    private void loginWithCredentials(
            final Activity activity, final String refreshToken, final String number) {
        // Exchanges the refresh token and phone number for OAuth data, with an empty third
        // argument. Failures are reported before they reach the presenter.
        SdkProvider.getInstance().requestOauthByRefresh(refreshToken, number, "",
                new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, number);
                        } else {
                            reportLoginFailure(activity, result);
                        }
                    }
                });
    }

    private void handleOauthResult(
            final Activity activity, AlResult<OauthModel> result, final String refreshToken,
            final String number) {
        OauthModel oauth = result.data();
        // A server that demands verification pauses the login. On success, the verification answer
        // is sent with the same refresh token through refreshLogin.
        if (oauth.needVerify()) {
            new VerifyFlow().show(activity, oauth.verifyModel, number, new AlListener<RetValue>() {
                @Override
                public void onFinished(AlResult<RetValue> retValue) {
                    if (retValue.success()) {
                        refreshLogin(activity, refreshToken, number, retValue.data());
                    } else {
                        // After a failed verification, quick login is disabled and the
                        // verification result is turned into a failed OAuth result.
                        presenter().disableQuickLogin();

                        presenter().onOauthResult(new AlResult<OauthModel>(retValue));
                    }
                }
            });
        } else {
            // "quick" is recorded as the abnormal-check login type only once no verification is
            // pending.
            SdkPreference.set("key_abnormal_check_login_type", "quick");
            presenter().onOauthResult(result);
        }
    }

    private void refreshLogin(final Activity activity, final String lastRefreshToken,
                              final String phone, RetValue retValue) {
        // The verification answer travels as a JSON string in the captcha field, next to the
        // previous refresh token.
        ChainedMap params = SdkProvider.getInstance().getRawParams(phone)
                .chain("captcha", retValue.jsonfy().toString())
                .chain("refresh_token", lastRefreshToken);

        // refresh token and login again
        Request.post()
                .api("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .body(params)
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> retValue) {
                        if (retValue.success()) {
                            // The result goes back through handleOauthResult, so the server can
                            // ask for verification again and the cycle repeats.
                            handleOauthResult(activity, retValue, lastRefreshToken, phone);
                        } else {
                            reportLoginFailure(activity, retValue);
                        }
                    }
                });
    }

    /**
     * Every failure is reported under the refresh-token action, including failures that come from
     * refreshLogin.
     */
    private void reportLoginFailure(Activity activity, AlResult<OauthModel> oauthResult) {
        new ErrorReporter()
                .setAction("login.auth.refresh_token")
                .setActivityEntry(activity)
                .setStatusCode(oauthResult.code())
                .setErrorResponse(oauthResult.message())
                .report();

        presenter().onOauthResult(oauthResult);
    }

    final LoginManager presenter() {
        return LoginManager.getInstance();
    }

    void checkThirdLoginSwitch(final AlListener<Void> listener) {
        // The cast throws ClassCastException unless getUidParams returns a ChainedMap.
        ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");

        Request.post()
                .api("https://m.4399api.com/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> switcher) {
                        // The switch counts as on only when the request succeeded and func_switch
                        // is 1. A missing field reads as 0 and counts as off.
                        if (switcher.success()
                                && switcher.data().json().optInt("func_switch") == 1) {
                            checkQuickLoginSupport(listener);
                        } else {
                            // A 200 answer with the switch off yields CODE_SWITCH_OFF with the
                            // server message, and any other failure yields AlResult.BAD. Callers
                            // can therefore tell "disabled" from "request failed".
                            if (switcher.code() == 200) {
                                listener.onFinished(new AlResult<Void>(
                                        CODE_SWITCH_OFF, false, switcher.message()));
                            } else {
                                listener.onFinished(AlResult.BAD);
                            }
                        }
                    }
                });
    }

    void requestOneKeyPhone(final AlListener<cn.m4399.operate.OneKeyLoginManager.OneKeyLoginConfig> listener,
                            final int type) {
        OneKeyLoginManager manager = OneKeyLoginManager.getInstance();
        // The type is passed unchanged to fetchLabels. OneKeyCallback continues with the support
        // check only after the config fetch succeeds.
        manager.getSdkStore().fetchLabels(new OneKeyCallback(this, listener), type);
    }

    void startQuickLogin(final Activity activity,
                         final View.OnClickListener clickLeftBt,
                         final View.OnClickListener clickRightBt) {
        OneKeyFacade.launchOneKeyLoginWith(activity, new ResultCallback2() {
            @Override
            public void onResult(long code, String msg, ChannelSnapshot data) {
                if (code == 0) {
                    // The login type is saved before the credentials are exchanged, so it stays
                    // "quick" even if that exchange fails.
                    SdkPreference.set("key_login_type", "quick");
                    loginWithCredentials(activity, data.getRefreshToken(), data.getUid());
                } else {
                    // Code 102 disables quick login and then still reports a failure.
                    if (code == CODE_LOGOUT) {
                        presenter().disableQuickLogin();
                    }
                    // Launch code 80200 becomes result code 1 and every other non-zero code
                    // becomes 22. For example, 102 gives 22.
                    presenter().onOauthResult(
                            new AlResult<OauthModel>(
                                    code == 80200 ? 1 : 22,
                                    false, msg));
                }
            }
        }, new LoginCancelStatus(this, activity), buildAuthPage(clickLeftBt, clickRightBt));
    }
}
