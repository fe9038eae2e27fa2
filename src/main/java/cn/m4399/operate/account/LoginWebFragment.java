/*
 * Hosts the web login page in an HtmlFragment and turns OAuth callback URLs into login results for
 * LoginManager. Loading the page installs an error reporter and two URL interceptors: callback
 * URLs on any of four hosts are fetched as an OauthModel, and URLs containing sdk_54kf open in a
 * full-screen page. A model that needs verification goes through VerifyFlow and is retried with
 * the captcha; otherwise finishLogin or onCallbackError closes the fragment and reports to
 * LoginManager. A JavaScript bridge exposes game-box checks, download and OAuth launch, with
 * OauthHelper completing the game-box round trip through onActivityResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyFlow;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    private static final String OAUTH_CALLBACK_URL = "https://m.sdk-api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_LCT = "https://lct-m.sdk-api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_OT = "https://ot-m.sdk-api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_EXT = "https://ext-sdk.sdk-api2.example/openapi/oauth-callback.html";

    /**
     * Set in isContentValid from the fragment arguments, with a default action when the key is
     * absent, and handed to OauthHelper when the page calls doOauthLogin.
     */
    private String oauthAction;
    private OauthHelper oauthHandler;
    /**
     * Created for each callback request in startOauthRequest; finishLogin, onCallbackError and the
     * verify-cancel path dismiss it, so they assume a request has already created it.
     */
    private ProgressDialog loadingDialog;

    @Keep
    public class WechatSupport {
        @Deprecated
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return AlChecker.isWechatInstalled();
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Returns the status the download projection reports for this URL under the
            // game-center package key.
            return WebkitDownloader.getProjection(url, "com.m4399.gamecenter").status();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return AlChecker.isGameBoxInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public void startDownloadGameBox() {
            if (AlChecker.isActivityValid(getActivity())) {
                ((Activity) getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new WebkitDownloader().startDownload(SdkProvider.getInstance().getConfig().gamebox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Relies on oauthHandler and oauthAction, which isContentValid sets before the page is
            // loaded.
            oauthHandler.startGameBox(LoginWebFragment.this, oauthAction);
        }
    }

    private static class GameBoxDownloader extends WebkitDownloader {
        @Override
        public void startDownload(String url) {
            // Every download started through this class is keyed to the game-center package.
            super.startDownload(url, "com.m4399.gamecenter");
        }

        @Override
        protected void dispatchDownload(UrlProjection projection) {
            // Looks the projection up again under the game-center key and branches on that
            // record's status.
            final UrlProjection gameBoxEntry = getProjection(projection.url(), "com.m4399.gamecenter");
            switch (gameBoxEntry.status()) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // A successful record whose file no longer exists is downloaded again.
                    if (new File(projection.filepath()).exists()) {
                        if (App.install(projection.filepath())) {
                            ActivityExt.toast(Res.string("m4399_download_toast_success"));
                        } else {
                            ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
                        }
                    } else {
                        ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                        projection.download();
                    }
                    break;
                case DownloadManager.STATUS_RUNNING:
                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                    break;
                // A status of 0 only writes a verbose log line; nothing is downloaded or
                // installed.
                case 0:
                    AccountApi.LOG.v("game box already download and use it");
                    break;
                // Any other status, including pending, paused or failed, starts the download
                // again.
                default:
                    projection.download();
                    ActivityExt.toast(Res.string("m4399_download_toast_pending"));
                    break;
            }
        }
    }

    private void loadLoginPage() {
        webView.loadUrl(entryUrl,
                new UrlErrorHandler() {
                    @Override
                    public void onUrlError(String url, String error) {
                        // Keeps the base error handling and adds a report carrying the URL, user
                        // agent and error text.
                        LoginWebFragment.super.onUrlError(url, error);
                        new ErrorReporter()
                                .setAction("login.web.load_url")
                                .setUrl(url)
                                .setUserAgent(webView.getUserAgent())
                                .setErrorResponse(error)
                                .report();
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        // Prefix matching, so a callback URL with a query string still passes the
                        // test.
                        return url.startsWith(OAUTH_CALLBACK_URL)
                                || url.startsWith(OAUTH_CALLBACK_URL_LCT)
                                || url.startsWith(OAUTH_CALLBACK_URL_OT)
                                || url.startsWith(OAUTH_CALLBACK_URL_EXT);
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        // The callback URL is requested again by the SDK so its response can be
                        // parsed as an OauthModel.
                        startOauthRequest(url);
                        return true;
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.contains("sdk_54kf");
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        // Opens the matching URL in a separate full-screen fragment hosted by
                        // OperateActivity.
                        HtmlFullScreenFragment54.newCreator()
                                .url(url)
                                .start(getActivity(), OperateActivity.class);
                        return false;
                    }
                }
        );
    }

    private void startOauthRequest(final String url) {
        // Each intercepted callback creates a new dialog and replaces the earlier reference.
        loadingDialog = new ProgressDialog(getActivity(), Res.string("m4399_ope_loading"));
        loadingDialog.show();

        Request.get().api(url).execute(OauthModel.class, new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> ret) {
                // A failed result goes to onCallbackError, which reports it and closes the
                // fragment.
                if (!ret.success()) {
                    onCallbackError(url, ret);
                    return;
                }

                handleOauthResult(url, ret);
            }
        });
    }

    private void handleOauthResult(final String url, AlResult<OauthModel> ret) {
        final OauthModel o = ret.data();
        if (o.needVerify()) {
            // If the activity is no longer valid, verification is skipped and a new result built
            // from ret is passed to finishLogin.
            if (!AlChecker.isActivityValid(getActivity())) {
                finishLogin(new AlResult<>(ret));
                return;
            }
            // Codes 101, 103 and 104 require verification before login
            new VerifyFlow().show(getActivity(), o.verifyModel, "", new AlListener<RetValue>() {
                @Override
                public void onFinished(AlResult<RetValue> result) {
                    if (result.success()) {
                        // On success the same callback URL is requested again with the captcha;
                        // the loading dialog stays up during the retry.
                        retryWithCaptcha(url, result.data());
                        return;
                    }
                    // Cancellation is recognised by comparing the message text: it reloads the
                    // login page and keeps the fragment open, while any other failure ends the
                    // login.
                    if (Res.getString(Res.string("m4399_ope_verify_cancelled")).equals(result.message())) {
                        loadLoginPage();
                        loadingDialog.dismiss();
                    } else {
                        finishLogin(new AlResult<>(result));
                    }
                }
            });

            return;
        }

        // Only results that need no verification reach this point; quick login is disabled after
        // the result has been delivered.
        finishLogin(ret);
        LoginManager.getInstance().disableQuickLogin();
    }

    private void retryWithCaptcha(String url, RetValue retValue) {
        // The verify result is sent as a JSON string in the captcha parameter; a response that
        // needs verification again loops back through handleOauthResult.
        Request.get().api(url).params("captcha", retValue.jsonfy().toString())
                .execute(OauthModel.class, new AlListener<OauthModel>() {
                    @Override
                    public void onFinished(AlResult<OauthModel> ret) {
                        if (!ret.success()) {
                            onCallbackError(url, ret);
                            return;
                        }

                        handleOauthResult(url, ret);
                    }
                });
    }

    private void finishLogin(AlResult<OauthModel> loginModel) {
        // The account type is saved before closeFragment() and before listeners get the result.
        loadingDialog.dismiss();

        // Skipped when the result carries no data or no user model, so the stored login type stays
        // unchanged.
        if (loginModel.data() != null && loginModel.data().userModel != null) {
            SdkPreference.set("key_login_type", loginModel.data().userModel.accountType);
            SdkPreference.set("key_abnormal_check_login_type", loginModel.data().userModel.accountType);
        }

        closeFragment();

        LoginManager.getInstance().onOauthResult(loginModel);
    }

    private void onCallbackError(String url, AlResult<OauthModel> authModel) {
        loadingDialog.dismiss();
        new ErrorReporter()
                .setAction("login.web.calllback")
                .setUrl(url)
                .setStatusCode(authModel.code())
                .setErrorResponse(authModel.message())
                .report();
        // Unlike finishLogin, this passes the result on before closeFragment() and saves no preferences.
        LoginManager.getInstance().onOauthResult(authModel);
        closeFragment();
    }

    @Override
    public boolean onBackPressed() {
        // When allowGoBack rejects going back from entryUrl, the fragment closes and LoginManager
        // receives code 18 with the user-cancelled message; true is returned in both cases.
        if (!webView.allowGoBack(entryUrl)) {
            closeFragment();
            LoginManager.getInstance().onOauthResult(
                    new AlResult<>(18, false, Res.string("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }

    @Override
    protected boolean isContentValid() {
        // The default OAuth action applies when the argument is missing; getArguments() must not
        // be null.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        oauthHandler = new OauthHelper();
        return super.isContentValid();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registered before loadLoginPage, because a WebView JavaScript interface only becomes
        // visible to pages loaded after it is added.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());

        loadLoginPage();

        NotchScreenHelper.applyNotchPort(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to OauthHelper so the game-box OAuth started from
        // doOauthLogin can complete.
        oauthHandler.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
