/*
 * Runs login through the game center app. startGameBox sends an intent pinned to that package and
 * asks for a result under request code 520. onGameBoxResult reads the returned intent and persists
 * the login type and cloud extension. It then exchanges the refresh token through SdkProvider for
 * an OauthModel. Whenever the server asks for verification, VerifyFlow collects a captcha and the
 * token is posted again with it. The final result goes to LoginManager, and the host activity is
 * finished on the cancel, verification-failure, success and refresh-failure paths.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyFlow;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

class OauthHelper {

    static final String ACTION_OAUTH = "LoginRelayFragment.KEY_ACTION_OAUTH";
    /**
     * Ties the launch in startGameBox to onGameBoxResult, which ignores any other request code.
     */
    private static final int REQUEST_GAMEBOX_OAUTH = 520;

    /**
     * The caller supplies the action; setPackage keeps any other app from handling it. The extras
     * pass the client, game, device, channel and user identifiers along with a trace URL.
     */
    void startGameBox(final Fragment host, final String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");

        final SdkProvider provider = SdkProvider.getInstance();
        intent.putExtra("client_id", provider.getConfig().basic.clientId);
        intent.putExtra("game_id", provider.getConfig().gamebox.boxId);
        intent.putExtra("device_id", provider.deviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());

        intent.putExtra("channel", provider.getChannel());
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("intent_external_trace", new UrlBuilder().appendSegment(
                Res.getString(Res.string("m4399_ope_game_box_from_login"))).build());

        Activity context = host.getActivity();

        AccountApi.LOG.v("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());
        // An invalid activity makes the method return silently, with no result reported to
        // LoginManager.
        if (!AlChecker.isActivityValid(context)) {
            AccountApi.LOG.v("Use GameBox Intent, startGameBoxOauth activity invalid");
            return;
        }

        try {
            // The result is expected back with REQUEST_GAMEBOX_OAUTH, to be routed into
            // onGameBoxResult.
            host.startActivityForResult(intent, REQUEST_GAMEBOX_OAUTH);
            AlContext.Options options = AlContext.options();
            context.overridePendingTransition(options.startInAnim, options.startOutAnim);
        } catch (Exception e) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_start_error"));
            e.printStackTrace();

            AccountApi.LOG.e("Start game box error", e);
            new ErrorReporter()
                    .setAction("operate.gamebox.launch_app")
                    .setIntent(intent).setError(e).setEntry(context.getClass().getSimpleName()).report();
        }
    }

    void onGameBoxResult(final Activity host, int requestCode, int resultCode, Intent data) {
        AccountApi.LOG.v("After GameBox Oauth: requestCode: {0}, resultCode: {1}, Intent: {2}",
                requestCode, resultCode, data == null ? "empty intent" : String.valueOf(data.getExtras()));

        if (requestCode != REQUEST_GAMEBOX_OAUTH) {
            return;
        }

        // Any other outcome, including RESULT_OK with a null intent, falls to the last branch.
        // That branch only reports the error and neither finishes the host nor notifies
        // LoginManager. The udid is stored before the extras are parsed.
        if (resultCode == Activity.RESULT_OK && data != null) {
            SdkProvider.getInstance().setUdid(data.getStringExtra("udid"));
            handleOauthIntent(host, data);

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // User cancellation becomes a failed result with code 18 and closes the host.
            finishOauth(host, new AlResult<OauthModel>(
                    18, false,
                    Res.string("m4399_ope_account_login_user_cancelled")));

        } else {
            // Unknown situation.
            new ErrorReporter()
                    .setAction("login.auth.refresh_token")
                    .setIntent(data)
                    .setStatusCode(resultCode)
                    .addParam("game_box_version", App.gameBoxVersionName())
                    .addParam("stage", "parse")
                    .report();
        }
    }

    /**
     * Extras that are absent keep their "" defaults. Login type and cloud extension are saved
     * before the network request, so they persist even if the refresh fails.
     */
    private void handleOauthIntent(final Activity host, Intent data) {
        String uid = "", externalToken = "";

        if (data.hasExtra("uid")) {
            // The uid may come as a String or as a long; if reading it as a String gives null or
            // throws, it is read as a long, and 0 is used when absent.
            try {
                uid = data.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(data.getLongExtra("uid", 0));
                }
            } catch (Exception e) {
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        }
        if (data.hasExtra("cloud_ext")) {
            externalToken = data.getStringExtra("cloud_ext");
        }

        // This is null when the extra is missing, and that null is both stored and passed along.
        final String accountType = data.getStringExtra("account_type");
        SdkPreference.set("key_login_type", accountType);
        SdkPreference.set("key_cloud_ext", externalToken);

        requestOauth(host, data.getStringExtra("refresh_token"), uid, accountType, externalToken);
    }

    private void requestOauth(final Activity host, final String refreshToken,
                              final String uid, final String accountType, final String cloudExt) {
        // Success goes on to the verification check, and any failure is reported and ends the
        // flow.
        SdkProvider.getInstance().requestOauthByRefresh(refreshToken, uid, cloudExt,
                new AlListener<OauthModel>() {

                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            checkVerification(host, result, refreshToken, uid, accountType);
                        } else {
                            reportOauthFailure(host, result);
                        }
                    }
                });
    }

    /**
     * This can loop. Each successful captcha refresh calls back here, so verification repeats
     * until the server returns a model that needs none. Only that final pass stores accountType
     * under the abnormal-check key before finishing.
     */
    private void checkVerification(final Activity host, AlResult<OauthModel> result,
                                   final String refreshToken, final String uid,
                                   final String accountType) {
        final OauthModel oauthModel = result.data();
        if (oauthModel.needVerify()) {
            new VerifyFlow().show(host, oauthModel.verifyModel, uid, new AlListener<RetValue>() {

                @Override
                public void onFinished(AlResult<RetValue> result) {
                    if (result.success()) {
                        refreshWithCaptcha(host, refreshToken, uid, accountType, result.data());

                    } else {
                        // A failed or abandoned verification is wrapped as an OauthModel result
                        // and ends login with it.
                        finishOauth(host, new AlResult<OauthModel>(result));
                    }
                }
            });

        } else {
            SdkPreference.set("key_abnormal_check_login_type", accountType);
            finishOauth(host, result);
        }
    }

    private void refreshWithCaptcha(final Activity host, final String refreshToken,
                                    final String uid, final String accountType, RetValue data) {
        // The raw parameters for uid are extended with the captcha as JSON text and the refresh
        // token. They are posted straight to the refresh endpoint rather than through
        // requestOauthByRefresh.
        ChainedMap params = SdkProvider.getInstance().getRawParams(uid)
                .chain("captcha", data.jsonfy().toString())
                .chain("refresh_token", refreshToken);
        Request.post().api("https://sdk.example/openapiv2/oauth-getinfobyrefresh.html").body(params)
                .execute(OauthModel.class, new AlListener<OauthModel>() {

                    @Override
                    public void onFinished(AlResult<OauthModel> result) {
                        if (result.success()) {
                            checkVerification(host, result, refreshToken, uid, accountType);
                        } else {
                            reportOauthFailure(host, result);
                        }
                    }
                });
    }

    private void finishOauth(Activity host, AlResult<OauthModel> result) {
        // LoginManager hears the result before the host is finished. The slide-out animations are
        // then written into the shared AlContext options.
        LoginManager.getInstance().onOauthResult(result);

        // Close the host.
        host.finish();
        AlContext.options().finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"));
    }

    private void reportOauthFailure(Activity host, AlResult<OauthModel> result) {
        // The action is the same as for the unknown-result report in onGameBoxResult, but the
        // stage is "refresh" instead of "parse". The failed result still reaches LoginManager, and
        // the host is closed without changing the animation options.
        new ErrorReporter()
                .setAction("login.auth.refresh_token")
                .setActivityEntry(host)
                .setStatusCode(result.code())
                .setErrorResponse(result.message())
                .addParam("game_box_version", App.gameBoxVersionName())
                .addParam("stage", "refresh")
                .report();

        LoginManager.getInstance().onOauthResult(result);
        host.finish();
    }
}
