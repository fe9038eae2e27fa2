/*
 * Sends heartbeat requests for the current user and checks each response's md5 signature against
 * the configured secret. It then turns the result into calls on the AgaCallback controller, or
 * into a configurable failure dialog. Every entry point goes through sendHeartbeat. Its callback
 * runs retryIfOffline, then the signature check, then dispatchResponseJson, which calls
 * handleResult and handleCode; every failure goes to notifyResult instead. State is shared across
 * requests: the token, lastUid, the interval, a type 2 popup held back while another popup is
 * shown, and the retry counters. needRetry only changes whether the listener hears the result
 * before or after that handling.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AdultChecker;
import cn.m4399.operate.Announcement3;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ServerCheckLimiter;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONObject;

/**
 * 心跳请求/结果分发管理
 */
public class HeartbeatManager {
    private static final String heartbeatUrl = "https://apps.game-platform.example/online/heartbeat";

    /**
     * Server-issued heartbeat token; an empty string means there is none yet. It is sent only on
     * requests made with forceFromLogin true. Every non-empty token in a result replaces it, and
     * isUserChanged, reset and code 402 clear it.
     */
    private String token;
    /**
     * Stays -1 until isUserChanged records a parsed uid. Its string form is the AntiPreferences
     * key for the accumulated duration.
     */
    private long lastUid;
    /**
     * Holds the forceFromLogin value of the last request, so offline retries and the dialog's
     * retry action resend with the same token choice.
     */
    boolean usingToken;
    private UserModel user;
    /**
     * True from the failure dialog's onShow until handleCode or dismissDialog dismisses it. While
     * true, showConfirmDialog will not open another dialog.
     */
    boolean dialogShowing;
    private DismissDelayDialog dialog;
    private final AgaCallback controller;
    /**
     * Starts at fcm.defaultInterval, or 75 when the fcm config is absent. A different positive
     * interval in a result replaces it, after the controller has been paused.
     */
    int interval;
    /**
     * Set once a type 1, 3, 4 or 7 popup has gone to the controller. While it is set, a type 2
     * popup is held in pendingResult instead of being shown, until dispatchPending clears it.
     */
    boolean dispatched;
    private Announcement3 pendingResult;
    /**
     * Last code read from a response; it is 3 when the JSON has no code field.
     */
    int resultCode;
    // watching is set and read by AntiManager (setWatching/isWatching); restricted is only read
    // there (isRestricted) and nothing sets it.
    boolean watching;
    boolean restricted;

    /**
     * Counts failures, capped at health.failTimes. The failure dialog appears once the count
     * equals failTimes. Codes 100 and 200 to 203 reset it to 0.
     */
    private int retryCount;
    /**
     * Counts offline retries in a row. It resets whenever retryIfOffline finds its offline
     * condition false.
     */
    private int networkRetryCount;

    // 错误上报
    private String errorCode;
    private String errorDetail;

    // 监听生命周期的变化，前后台切换时需要重新调用防沉迷接口
    private ActivityLifecycle lifecycleCallback;
    /**
     * Class name of the last paused activity. A start of the provider's activity triggers a
     * recheck only if that same activity was the one paused, which means a return from the
     * background.
     */
    private String pausedActivityName;

    /**
     * Makes code 202 results without a must-confirm popup prompt and dispatch only once, until
     * reset clears the flag.
     */
    private boolean hasNotified;

    /**
     * Reads the provider config when constructed, so getConfig() must already be non-null. fcm may
     * be null here, but the other methods read fcm fields without a check.
     */
    HeartbeatManager(AgaCallback callback) {
        interval = getProvider().getConfig().fcm == null ? 75 :
                getProvider().getConfig().fcm.defaultInterval;
        token = "";
        lastUid = -1;
        pausedActivityName = "";
        controller = callback;
    }

    /**
     * 发送心跳数据
     */
    private synchronized void sendHeartbeat(UserModel user, final boolean forceFromLogin,
                                            final boolean needRetry, final boolean isClick,
                                            final AlListener<PopupConfig2> listener) {
        // A missing operate config fails at once through notifyResult, before the lifecycle hook
        // is registered or the request state is stored.
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            errorCode = "fcm.error.config";
            notifyResult(isClick, needRetry, Res.string("m4399_ope_request_error"), listener);
            return;
        }

        registerLifecycle(listener);

        // Cancelability follows needRetry and is set again on every request, so the latest call
        // decides it.
        controller.setCancelable(needRetry);

        // These are kept so that retryIfOffline and the dialog's retry action can resend for the
        // same user with the same token mode.
        this.user = user;
        this.usingToken = forceFromLogin;

        // The token is sent only when forceFromLogin is true; otherwise an empty token is sent.
        // duration carries controller.getState().
        Request.get().api(heartbeatUrl)
                .loggable(AntiManager.LOGGER)
                .params("token", forceFromLogin ? token : "")
                .params("gid", config.getGameKey())
                .params("uid", user.uid)
                .params("duration", controller.getState() + "")
                .params("version", "2")
                .params("sdk_version", SdkProvider.getVersionName())
                .params("ptid", getProvider().getConfig().fcm.ptId)
                .params("rich_text_tip", "1")
                .params("device_model", SdkProvider.getInstance().getDeviceModel())
                .params("access_token", user.accessToken)
                .execute(new AlListener<Response>() {
                    // The offline check runs first, even when a response did arrive. After it come
                    // the checks for a missing body or non-JSON content, and last the signature
                    // handling.
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // 离线重试控制
                        if (retryIfOffline(needRetry, listener)) {
                            return;
                        }

                        //  请求失败
                        Response response = result.data();
                        // A null response and content that is not JSON are both reported with the
                        // same retry-times error code.
                        if (response == null) {
                            errorCode = "fcm.error.retry.times";
                            notifyResult(isClick, needRetry, Res.string("m4399_ope_anti_result_failure"), listener);
                            return;
                        }

                        JSONObject json = response.json();
                        if (json == null) {
                            errorCode = "fcm.error.retry.times";
                            notifyResult(isClick, needRetry, Res.string("m4399_ope_anti_result_failure"), listener);
                            return;
                        }

                        String sign = json.optString("sign");

                        if (TextUtils.isEmpty(sign)) {
                            handleMissingSign(json, isClick, needRetry, result, listener);
                            return;
                        }

                        verifySignature(response, json, isClick, needRetry, sign, result, listener);
                    }
                });
    }

    /**
     * 验签
     */
    private void verifySignature(Response response, JSONObject json, boolean isClick,
                                 boolean needRetry, String sign, AlResult<Response> result,
                                 AlListener<PopupConfig2> listener) {

        // 原基础字符
        String base = response.content()
                .replace("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "")
        ;

        // 格式化之后的sign
        String newSign;
        // base is the raw body with CR, LF and tabs removed, but with spaces kept. The sign member
        // is then cut out as plain text. For {"sign":"ab","code":200}, newSign is "sign":"ab",
        // (everything after the brace up to and including the first comma), which leaves
        // {"code":200}. For {"code":200,"sign":"ab"}, newSign runs from ,"sign to the end of the
        // quoted value, which also leaves {"code":200}.
        if (base.startsWith("{\"sign")) {
            newSign = base.substring(1, base.indexOf(",") + 1);
        } else {
            newSign = base.substring(base.indexOf(",\"sign"), base.indexOf(sign + "\"")
                    + (sign + "\"").length());
        }

        // 传过来的sign是否和自己通过base和secret生成的一致
        if (sign.equals(Sign.md5(base.replace(newSign, "") + getProvider().getConfig().fcm.secret))) {
            // The success flag passed on comes from the network result, not from the JSON code.
            dispatchResponseJson(result.success(), needRetry, json, listener);
        } else {
            // errorDetail is attached to the error report only when the code is the sign error.
            errorCode = "fcm.error.sign";
            errorDetail = "sign is:" + sign + ";signJson is:" + base.replace(newSign, "")
                    + ";secret is:" + getProvider().getConfig().fcm.secret;
            notifyResult(isClick, needRetry, Res.string("m4399_ope_anti_result_failure"), listener);
        }
    }

    /**
     * 处理未返回sign的情况，默认直接分发返回值；若要求sign必须返回，则按失败处理
     */
    private void handleMissingSign(JSONObject json, boolean isClick, boolean needRetry,
                                   AlResult<Response> result, AlListener<PopupConfig2> listener) {
        // With hasSecret set, an unsigned response counts as a failure. Without it, unsigned
        // responses are dispatched with no check at all.
        if (getProvider().getConfig().fcm.hasSecret) {
            errorCode = "fcm.error.sign";
            errorDetail = "sign is empty";
            notifyResult(isClick, needRetry, Res.string("m4399_ope_anti_result_failure"), listener);
        } else {
            dispatchResponseJson(result.success(), needRetry, json, listener);
        }
    }

    /**
     * Returns true when it has taken over the response. That happens only when there is no
     * network, underageRetryTimes is positive, and AdultChecker says the user is not an adult.
     * With underageRetryTimes 3, the 1st to 3rd offline results each resend after
     * underageRetryInterval seconds. The 4th reports request_error with force true and no error
     * report, because errorCode is null. The counter is not reset on that path.
     */
    private boolean retryIfOffline(final boolean needRetry, final AlListener<PopupConfig2> listener) {
        // sdk 根据离线提示开关 && 不是成年用户
        if (Device.noAvailableNetwork()
                && getProvider().getConfig().fcm.underageRetryTimes > 0
                && !AdultChecker.getAdult()) {
            if (++networkRetryCount > getProvider().getConfig().fcm.underageRetryTimes) {
                errorCode = null;
                notifyResult(true, needRetry,
                        Res.string("m4399_ope_request_error"), listener);
            } else {
                // new Handler() binds to the looper of the current thread. The resend always
                // passes isClick false and reuses the stored user and token mode.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHeartbeat(user, usingToken, needRetry, false, listener);
                    }
                }, getProvider().getConfig().fcm.underageRetryInterval * 1000L);
            }
            return true;
        }
        networkRetryCount = 0;
        return false;
    }

    private void registerLifecycle(final AlListener<PopupConfig2> listener) {
        // Only one callback is registered at a time, and it keeps the listener of the request that
        // created it. It is cleared when the provider's activity is destroyed, so the next
        // heartbeat registers a new one.
        if (lifecycleCallback != null) {
            return;
        }

        Application application = getProvider().getActivity().getApplication();

        final ActivityLifecycle lifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                super.onActivityStarted(activity);

                String name = activity.getClass().getName();
                // When all three conditions hold, check runs with needRetry true and isClick true.
                // In sendHeartbeat that becomes forceFromLogin true and needRetry false, so the
                // request sends the stored token.
                if (name.equals(getProvider().getActivity().getClass().getName()) &&
                        name.equals(pausedActivityName) &&
                        getProvider().getUser().isValid()) {
                    // 回到前台时重新检查
                    check(getProvider().getUser(), true, true, listener);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                super.onActivityPaused(activity);
                // Any paused activity overwrites this name, not only the provider's activity.
                pausedActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                String name = activity.getClass().getName();
                // The callback unregisters itself through the field, which holds this same
                // instance, and then clears the field so a later heartbeat can register again.
                if (name.equals(getProvider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                    lifecycleCallback = null;
                }
            }
        };
        lifecycleCallback = lifecycle;
        application.registerActivityLifecycleCallbacks(lifecycle);
    }

    private void dispatchResponseJson(boolean success, final boolean needRetry, JSONObject json, final AlListener<PopupConfig2> listener) {
        // When there is no result object, the outcome depends only on AdultChecker. An adult gets
        // a 200 success with an empty PopupConfig2; anyone else gets a failure carrying the server
        // code and message. handleResult and handleCode are both skipped on this path.
        final PopupConfig2 data = new PopupConfig2();
        JSONObject result = json.optJSONObject("result");
        final String message = json.optString("message", "success");
        final int code = json.optInt("code", 3);
        resultCode = code;
        if (result == null) {
            // 没有返回结果时，根据成年检查决定结果
            AdultChecker.checkAdult(!getProvider().getConfig().health.switched, new AlListener<Boolean>() {
                @Override
                public void onFinished(AlResult<Boolean> result) {
                    AlResult<PopupConfig2> returnResult;
                    if (result.data()) {
                        returnResult = new AlResult<>(200, true, message, data);
                    } else {
                        returnResult = new AlResult<>(code, false, message);
                    }
                    if (listener != null) {
                        listener.onFinished(returnResult);
                    }
                }
            });
            return;
        }

        data.parse(result);
        // The code comes from the JSON and the success flag from the network result. handleResult
        // therefore switches on the JSON code.
        AlResult<PopupConfig2> response = new AlResult<>(new AlResult<>(code, success, message), data);
        // needRetry only decides the order. When true, token handling, popups and any failure
        // dialog run before the listener sees the result. When false, the listener reacts first.
        // Both branches pass force as false.
        if (needRetry) {
            handleResult(response);
            handleCode(false, true, code, listener);
            if (listener != null) {
                listener.onFinished(response);
            }
        } else {
            if (listener != null) {
                listener.onFinished(response);
            }
            handleResult(response);
            handleCode(false, false, code, listener);
        }
    }

    /**
     * Shared by every failure path. Adults, per AdultChecker, get a 200 success with an empty
     * PopupConfig2 and no dialog. Everyone else gets code 3 with the given text resource. Since 3
     * is not an accepted code, handleCode then goes on to showDialogIfNeeded, and force makes the
     * dialog appear without waiting for failTimes.
     */
    private void notifyResult(final boolean force, final boolean needRetry, final int textResource,
                              final AlListener<PopupConfig2> listener) {
        AdultChecker.checkAdult(!getProvider().getConfig().health.switched, new AlListener<Boolean>() {
            @Override
            public void onFinished(AlResult<Boolean> result) {
                if (result.data()) {
                    if (listener != null) {
                        listener.onFinished(new AlResult<>(200, true, "success", new PopupConfig2()));
                    }
                } else {
                    AlResult<PopupConfig2> failResult = new AlResult<>(3, false, textResource);
                    if (needRetry) {
                        handleCode(force, true, failResult.code(), listener);
                        if (listener != null) {
                            listener.onFinished(failResult);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFinished(failResult);
                        }

                        handleCode(force, false, failResult.code(), listener);
                    }
                }
            }
        });
    }

    /**
     * First branch: taken when there is no type 1, 3, 4, 5 or 7 popup, or no type 2 popup, or a
     * token is held. Each popup present is sent, in the order 1, 3, 4, 7, 6, 5. The type 2 popup
     * is held back if dispatched is set, including from an earlier result, and is shown otherwise.
     * Example: with a token and popups 1, 2 and 5, popups 1 and 5 are shown and popup 2 is held
     * back.
     */
    private void dispatchData(PopupConfig2 data) {
        if ((data.type1Popup == null && data.type3Popup == null && data.type4Popup == null &&
                data.type5Popup == null && data.type7Popup == null) || data.type2Popup == null || !token.isEmpty()) {
            if (data.type1Popup != null) {
                dispatched = true;
                controller.onDialogResult(data.type1Popup, data.otherPopups);
            }

            if (data.type3Popup != null) {
                dispatched = true;
                controller.onLoginResult(data.type3Popup, data.otherPopups);
            }

            if (data.type4Popup != null) {
                dispatched = true;
                controller.onOrderResult(data.type4Popup, data.otherPopups);
            }

            if (data.type7Popup != null) {
                dispatched = true;
                controller.onPayReward(data.type7Popup, data.otherPopups);
            }

            if (data.type6Popup != null) {
                controller.onPrizeReward(data.type6Popup, data.otherPopups);
            }

            if (data.type5Popup != null) {
                controller.onUserResult(data.type5Popup, data.otherPopups);
            } else {
                // type5Popup 没有数据，关闭所有弹窗
                finishController();
            }

            if (dispatched) {
                pendingResult = data.type2Popup;
            } else if (data.type2Popup != null) {
                controller.onAccountResult(data.type2Popup, data.otherPopups);
            }
            return;
        }

        // Second branch: the token is empty, a type 2 popup exists, and at least one of popups 1,
        // 3, 4, 5 or 7 exists. The type 2 popup is always held back, and only the first of popups
        // 1, 3, 4 or 7 is sent. The final else reaches type 5 only when it is non-null, because of
        // the branch condition.
        pendingResult = data.type2Popup;
        if (data.type1Popup != null) {
            dispatched = true;
            controller.onDialogResult(data.type1Popup, data.otherPopups);
        } else if (data.type3Popup != null) {
            dispatched = true;
            controller.onLoginResult(data.type3Popup, data.otherPopups);
        } else if (data.type4Popup != null) {
            dispatched = true;
            controller.onOrderResult(data.type4Popup, data.otherPopups);
        } else if (data.type7Popup != null) {
            dispatched = true;
            controller.onPayReward(data.type7Popup, data.otherPopups);
        } else {
            controller.onUserResult(data.type5Popup, data.otherPopups);
        }

        // With no type 5 popup, all popups are dismissed, even right after one was sent above.
        if (data.type5Popup == null) {
            finishController();
        }
    }

    /**
     * Sends an accumulated duration once. Whatever the outcome, the stored accumulation for the
     * current lastUid is then set to 0.
     */
    private void reportDuration(int duration) {
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) {
            return;
        }

        // handleResult calls this before storing the new token, so the token parameter is the
        // empty one held at that moment.
        Request.get().api(heartbeatUrl)
                .params("token", token)
                .params("gid", config.getGameKey())
                .params("uid", user.uid)
                .params("duration", duration + "")
                .params("version", "2")
                .params("sdk_version", SdkProvider.getVersionName())
                .params("ptid", getProvider().getConfig().fcm.ptId)
                .params("access_token", user.accessToken)
                .execute(PopupConfig2.class, new AlListener<PopupConfig2>() {
                    @Override
                    public void onFinished(AlResult<PopupConfig2> result) {
                        AntiPreferences.saveInt(getLastUid(), 0);
                    }
                });
    }

    private void handleResult(AlResult<PopupConfig2> result) {
        // 心跳Token处理
        PopupConfig2 data = result.data();
        if (data != null && !TextUtils.isEmpty(data.token)) {
            // A stored accumulation is reported only when the first token for this user arrives.
            // For example, with an empty token and an accumulation of 120, reportDuration(120)
            // runs and then the new token is kept.
            int accumulation = AntiPreferences.readInt(getLastUid());
            if (TextUtils.isEmpty(token) && accumulation > 0) {
                reportDuration(accumulation);
            }

            token = data.token;
        }

        // 重设心跳频率
        if (data != null && data.interval > 0 && data.interval != interval) {
            AntiManager.LOGGER.d("interval update ={0}", interval);
            controller.onPause();
            interval = data.interval;
        }

        // 实名登录处理
        switch (result.code()) {
            // Codes 200 and 100 only dismiss all popups.
            case 200:
                finishController();
                break;
            // 201 and 203 dispatch the popups, and 203 also hides the loading view. With null data
            // they return early and skip the zeroing of the accumulation at the end, while 202
            // breaks and still zeroes it.
            case 201:
                if (data == null) {
                    finishController();
                    return;
                }
                dispatchData(data);
                break;
            case 203:
                if (data == null) {
                    finishController();
                    return;
                }
                dispatchData(data);
                controller.hideLoading();
                break;
            case 202:
                if (data == null) {
                    finishController();
                    break;
                }
                // A must-confirm type 1 popup resumes the controller, shows that popup, marks it
                // dispatched and then calls dismissAll. Without one, the prompt and dispatch
                // happen only the first time until hasNotified is reset.
                if (data.type1Popup != null && data.type1Popup.mustConfirm) {
                    controller.onResume();
                    controller.onDialogResult(data.type1Popup, data.otherPopups);
                    dispatched = true;
                    finishController();
                } else {
                    if (!hasNotified) {
                        // The offline prompt needs both offlinePopup and countdown; timeRemaining
                        // is passed along unchanged.
                        if (data.offlinePopup != null && data.countdown != null) {
                            controller.onPromptResult(data.offlinePopup, data.otherPopups,
                                    data.countdown, data.timeRemaining);
                        }
                        dispatchData(data);
                        hasNotified = true;
                    }
                }
                break;
            case 100:
                finishController();
                break;
            case 402:
                // Token 异常
                token = "";
                break;
            case 401:
                // Code 401 shows a warning whose only button force-quits the app. The floating
                // entry is disabled at once, without waiting for the click.
                final ConfirmDialog dialog = new ConfirmDialog(getProvider().getActivity(),
                        new AbsDialog.Builder()
                                .title(Res.string("m4399_ope_warning"))
                                .positiveButton(Res.string("m4399_ope_quit_game"),
                                        new DialogInterface
                                                .OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                App.forceQuit(getProvider().getActivity());
                                            }
                                        }),
                        Res.string("m4399_ope_anti_params_error"));
                dialog.show();

                // 强制登出
                AccountApi.setFloatingEnabled(false);
                break;
            default:
                break;
        }

        // Resets the accumulation for lastUid after every code, except the two early returns
        // above.
        AntiPreferences.saveInt(getLastUid(), 0);
    }

    /**
     * Any open failure dialog is dismissed first; the dismissal itself takes effect 800 ms later.
     * Codes 100 and 200 to 203 count as success and reset retryCount. Every other code, including
     * the 3 from notifyResult, goes to showDialogIfNeeded.
     */
    private void handleCode(boolean force, final boolean needRetry, int code, final AlListener<PopupConfig2> listener) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        if (code == 100 || code == 200 || code == 201 || code == 202 || code == 203) {
            retryCount = 0;
        } else {
            showDialogIfNeeded(force, needRetry, listener);
        }
    }

    private void showDialogIfNeeded(boolean force, boolean needRetry, final AlListener<PopupConfig2> listener) {
        // No failure dialog is shown while the controller is showing its own UI.
        if (controller.isVisible()) {
            return;
        }

        // 展示三方防沉迷对话框
        ConfigModel.HealthConfig model = getProvider().getConfig().health;
        // With the health dialog switched off, a failure resets the login state instead of showing
        // anything.
        if (!model.switched) {
            AccountResultChecks.resetLoginState();
            return;
        }
        // retryCount stops rising at failTimes. With failTimes 3, the dialog appears on the 3rd
        // failure and on every later one until a success resets the count. With failTimes 0 it
        // appears on every failure. force shows it on any failure.
        if (retryCount < getProvider().getConfig().health.failTimes) {
            retryCount++;
        }
        if (force || retryCount == model.failTimes) {
            // Buttons map by position: index 0 becomes the negative button and index 1 the
            // positive one. An empty array shows no dialog. A null array shows the dialog with no
            // button names or actions.
            if (model.buttons != null) {
                if (model.buttons.length > 1) {
                    ConfigModel.HealthConfig.ButtonEntity negative;
                    ConfigModel.HealthConfig.ButtonEntity positive;
                    String button0Name = null;
                    String button1Name = null;
                    String button0Function = null;
                    String button1Function = null;

                    negative = model.buttons[0];
                    positive = model.buttons[1];

                    if (negative != null) {
                        button0Name = negative.name;
                        button0Function = negative.func;
                    }

                    if (positive != null) {
                        button1Name = positive.name;
                        button1Function = positive.func;
                    }
                    showConfirmDialog(force, needRetry, button0Name, button1Name, button0Function, button1Function, listener);
                } else if (model.buttons.length > 0) {
                    ConfigModel.HealthConfig.ButtonEntity negative;
                    String button0Name = null;
                    String button0Function = null;

                    negative = model.buttons[0];
                    if (negative != null) {
                        button0Name = negative.name;
                        button0Function = negative.func;
                    }

                    showConfirmDialog(force, needRetry, button0Name, null, button0Function, null, listener);
                }
            } else {
                showConfirmDialog(force, needRetry, null, null, null, null, listener);
            }
        }
    }

    private void showConfirmDialog(final boolean force, final boolean needRetry,
                                   String button0Name, String button1Name, final String button0Daction,
                                   final String button1Daction, final AlListener<PopupConfig2> listener) {
        // 已显示其它 Dialog 时不再显示
        if (controller.isVisible() || dialogShowing) {
            return;
        }
        ConfigModel.HealthConfig model = getProvider().getConfig().health;
        ServerCheckLimiter.resetCheck();
        // The dialog is kept in a field so that handleCode and dismissDialog can close it later.
        // Each button passes its configured func string to onDialogAction.
        dialog = new DismissDelayDialog(getProvider().getActivity(),
                new AbsDialog.Builder()
                        .title(model.title)
                        .negativeButton(button0Name, new DialogInterface
                                .OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(force, needRetry, button0Daction, dialog, listener);
                            }
                        })
                        .positiveButton(button1Name, new DialogInterface
                                .OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDialogAction(force, needRetry, button1Daction, dialog, listener);
                            }
                        }),
                model.content);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogShowing = true;
            }
        });
        dialog.show();

        // A report is sent only when errorCode is set. A forced dialog reports as fcm.error.login,
        // but it still attaches signDescription when errorCode itself is the sign error.
        ErrorReporter ErrorReporter = new ErrorReporter();
        String action = errorCode;
        if (action != null) {
            if (force) {
                action = "fcm.error.login";
            }
            ErrorReporter.setAction(action);
            if (errorCode.equals("fcm.error.sign")) {
                ErrorReporter.addParam("signDescription", errorDetail);
            }
            ErrorReporter.report();
        }
    }

    /**
     * 防沉迷第三方弹出dialog按钮点击时的行为
     */
    private void onDialogAction(final boolean force, final boolean needRetry,
                                String button0Daction,
                                DialogInterface dialog,
                                final AlListener<PopupConfig2> listener) {
        // The action strings come from the health config buttons and must not be null, because a
        // switch on a null String throws NullPointerException. retry resends with the stored user
        // and token mode once ServerCheckLimiter succeeds, passing force as isClick. kill_process
        // disables the floating entry before quitting. Any unknown action does nothing.
        switch (button0Daction) {
            case "retry":
                ServerCheckLimiter.check(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            sendHeartbeat(user, usingToken, needRetry, force, listener);
                        }
                    }
                });
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                AccountApi.setFloatingEnabled(false);
                App.forceQuit(getProvider().getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * 关闭所有弹窗
     */
    private void finishController() {
        controller.dismissAll();
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    //------------------- 下面是心跳的入口 ------------------------

    void checkNow() {
        // Sends with the stored token, needRetry false, not as a click, and with no listener.
        // Results therefore reach the UI only through handleResult and handleCode.
        sendHeartbeat(getProvider().getUser(), true, false, false, null);
    }

    /**
     * The needRetry argument here becomes sendHeartbeat's forceFromLogin, which controls token
     * use. The needRetry passed on is always false.
     */
    void check(UserModel user, boolean needRetry, final boolean isClick, final AlListener<PopupConfig2> listener) {
        sendHeartbeat(user, needRetry, false, isClick, listener);
    }

    void checkAndNotify(UserModel user, final AlListener<PopupConfig2> listener) {
        // Sends without a token, with needRetry and isClick both true, so handling and any failure
        // dialog run before the listener.
        sendHeartbeat(user, false, true, true, listener);
    }

    /**
     * 对比记录的 Uid 与当前 Uid 是否不同
     *
     * @return 不同，返回 true
     */
    boolean isUserChanged() {
        // An empty uid counts as unchanged. A uid that is not numeric makes Long.parseLong throw
        // NumberFormatException. Example: with lastUid -1, uid "123" returns true and clears the
        // token; a second call with "123" returns false.
        String newUid = getProvider().getUser().uid;
        AntiManager.LOGGER.d("old uid={0},new uid={1}", lastUid, newUid);
        if (TextUtils.isEmpty(newUid)) {
            return false;
        }
        long uid = Long.parseLong(newUid);
        if (lastUid != uid) {
            lastUid = uid;
            token = "";
            return true;
        } else {
            return false;
        }
    }

    /**
     * 处理因 Dialog 弹出挂起的数据
     */
    void dispatchPending(Map<String, Object> otherPopups) {
        // Shows the held type 2 popup with the caller's otherPopups, not the ones it arrived with.
        // It then always clears the held popup.
        dispatched = false;
        if (pendingResult != null) {
            controller.onAccountResult(pendingResult, otherPopups);
        }
        pendingResult = null;
    }

    void dismissDialog() {
        // dialogShowing is cleared at once, even though the dialog actually closes 800 ms later.
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }
    }

    void reset() {
        // Clears only the per-user state. The interval, the retry counters, the lifecycle callback
        // and the failure dialog are kept.
        token = "";
        lastUid = -1;
        dispatched = false;
        pendingResult = null;
        hasNotified = false;
    }

    String getLastUid() {
        // Returns "-1" before any uid has been recorded, so any accumulation is stored under that
        // key until then.
        return String.valueOf(lastUid);
    }

    //--------------------------- Dialog 延迟关闭 -----------------------------------------------

    private static class DismissDelayDialog extends ConfirmDialog {
        public DismissDelayDialog(Activity activity,
                                  AbsDialog.Builder builder, CharSequence message) {
            super(activity, builder, message);
        }

        /**
         * Every dismissal, including those from buttons, handleCode and dismissDialog, is deferred
         * 800 ms through a Handler on the calling thread's looper.
         */
        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DismissDelayDialog.super.dismiss();
                }
            }, 800);
        }
    }

}
