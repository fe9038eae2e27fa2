/*
 * Posts the one-key login parameters to a server URL and turns the parsed LoginResponse into the
 * caller's login result. On code 100 it sends a report that was started before the request and
 * hands back a channel snapshot. Every other outcome goes through notifyAndReport, which notifies
 * the caller through OneKeyLoginManager.notifyLoginResult and files an error report. exchangeToken
 * can also route a multi-account answer to a negotiation listener, while exchangeMultiToken treats
 * anything but 100 as a failure. accessToken is read when each report is built, so set it before
 * calling an exchange.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.Map;

import cn.m4399.operate.ChannelSnapshot;
import cn.m4399.operate.ErrorReport;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OnekeyReport;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;

public class LoginExchanger {
    private static final String LOGIN_TAG = "login";
    private static final String MULTI_LOGIN_TAG = "multi_login";

    private final String appId;
    private final String appKey;
    private final String channel;
    /**
     * Null until setAccessToken is called.
     */
    private String accessToken;

    public LoginExchanger(String appId, String appKey, String channel) {
        this.appId = appId;
        this.appKey = appKey;
        this.channel = channel;
    }

    /**
     * Failure path shared by both exchanges: the caller gets the code and message with no
     * snapshot, then an error report tagged with the action and the configured channel is sent.
     */
    private void notifyAndReport(ResultCallback2 callback, AlResult<LoginResponse> result, String tag) {
        OneKeyLoginManager.notifyLoginResult(callback, result.code(), result.message());
        new ErrorReport()
                .putResult(result)
                .setAction(tag)
                .setThirdPartyInfo(appId, appKey, channel, accessToken)
                .report();
    }

    /**
     * 获取一键登录 - 登录交换的统计参数
     */
    private OnekeyReport buildExchangeParams() {
        // Uses MNC.value() where notifyAndReport passes the configured channel. The report is
        // started here, before the request is posted, and is only sent on the code-100 path.
        return new OnekeyReport().setThirdPartyInfo(appId, appKey, MNC.value(), accessToken)
                .setAction(LOGIN_TAG).start();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 提交流水号和 token 到服务器，获取注册用户信息
     */
    public void exchangeToken(String url,
                              Map<String, String> paramsMap,
                              final ResultCallback2 callback,
                              LoginListener negotiation) {

        final OnekeyReport report = buildExchangeParams();
        Request.post().api(url).body(paramsMap).execute(LoginResponse.class, new AlListener<LoginResponse>() {
            @Override
            public void onFinished(AlResult<LoginResponse> result) {
                AlLog.v("****** 4.0 Login-Exchange token: %s", result);
                AlLog.d("====== 4.0 Login-Exchange token: %s", result.success());
                if (result.success()) {
                    LoginResponse response = result.data();
                    // LoginResponse accepts both 100 and 100001 as success; 100 carries the uid
                    // and tokens, the other carries a phone and an account list.
                    if (result.code() == 100) {
                        report.report();
                        callback.onResult(0L,
                                result.message(), ChannelSnapshot.fromChannel(response));
                    } else {
                        // multiple login
                        if (negotiation instanceof EmptyNegotiationListener) {
                            notifyAndReport(callback, result, LOGIN_TAG);
                            return;
                        }
                        // callback is not called on this path; the listener receives the phone and
                        // the accounts that LoginResponse.parse collected.
                        negotiation.onMultipleAccounts(response.phone, response.accounts);
                    }
                } else {
                    notifyAndReport(callback, result, LOGIN_TAG);
                }
            }
        });
    }

    /**
     * Same request as exchangeToken but with no negotiation step: a multi-account answer counts as
     * a failure here and is reported under the multi_login tag.
     */
    public void exchangeMultiToken(String url,
                                   Map<String, String> paramsMap,
                                   final ResultCallback2 callback) {

        final OnekeyReport report = buildExchangeParams();
        Request.post().api(url).body(paramsMap).execute(LoginResponse.class, new AlListener<LoginResponse>() {
            @Override
            public void onFinished(AlResult<LoginResponse> result) {
                AlLog.v("****** 4.1 Login-Exchange token: %s", result);
                AlLog.d("====== 4.1 Login-Exchange token: %s", result.success());
                if (result.success()) {
                    LoginResponse response = result.data();
                    if (result.code() == 100) {
                        report.report();
                        callback.onResult(0L,
                                result.message(), ChannelSnapshot.fromChannel(response));
                    } else {
                        notifyAndReport(callback, result, MULTI_LOGIN_TAG);
                    }
                } else {
                    notifyAndReport(callback, result, MULTI_LOGIN_TAG);
                }
            }
        });
    }
}
