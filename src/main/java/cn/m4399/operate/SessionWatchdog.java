/*
 * Starts session reporting on the provider's TimeMachine: each action it emits and a foreground
 * heartbeat are posted with the user's state to the statistics collect URL, and when the protect
 * config enables it, a second timed task asks the server whether the session is abnormal and shows
 * a countdown reminder on code 105. start runs once per process, because a static flag guards it,
 * and registers the listener and tasks before starting the machine. Any state-report reply with a
 * JSON body is passed on to the account error dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.LoginBindPhone;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;

public class SessionWatchdog {
    private static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";
    /**
     * Static and never reset, so a second start from any instance does nothing, even if the config
     * has changed since.
     */
    private static boolean started;

    private static void reportState(final String action) {
        // The body is the uid parameters plus the action name and the current user's state.
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("action", action);
        params.put("state", SdkProvider.getInstance().getUser().state);

        String api = SdkProvider.getInstance().getConfig().statistics.collectUrl;
        Request.post().api(api).body(params).execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // The dialog call is made whenever the reply has a JSON body, whatever its code.
                if (result.data() != null && result.data().json() != null) {
                    AccountApi.showErrorDialog(SdkProvider.getInstance().getActivity(),
                            result.code(),
                            result.data().json().optString("msg"),
                            result.data().json().optJSONArray("buttons"));
                }
            }
        });
    }

    private TimeMachine.ActionListener createActionListener() {
        return new TimeMachine.ActionListener() {
            @Override
            public void onAction(TimeMachine.Action action) {
                // The action's name() string is what is sent as the action field.
                reportState(action.name());
            }
        };
    }

    private TimeMachine.TimedTask createHeartbeatTicker(int intervalSecs) {
        return new TimeMachine.TimedTask(intervalSecs) {
            private long lastReportMillis;

            @Override
            public void onTick(boolean isForeground, long actualMillis, long elapsedRealtime,
                               long excess) {
                // Background ticks neither count toward the threshold nor report.
                if (!isForeground) {
                    return;
                }

                // activeSecs and threshold belong to the inherited TimedTask; with threshold 60,
                // ticks adding up to 65 report once and carry 5 seconds over.
                activeSecs += excess;
                if (activeSecs >= threshold) {
                    activeSecs -= threshold;

                    long currentMillis = System.currentTimeMillis();
                    long deltaMillis = currentMillis - lastReportMillis;
                    // The wall clock must also show at least threshold-1 seconds since the last
                    // report (59000 ms for 60), so fast-growing counts cannot report too often;
                    // lastReportMillis starts at 0, so the first time always passes.
                    if (deltaMillis >= (threshold - 1) * 1000) {
                        reportState(HEARTBEAT_ACTION);
                        lastReportMillis = currentMillis;
                        OperateInitializer.logger.v("******> My heart beating...");
                    } else {
                        // A too-early crossing drops the carried seconds, so counting starts again
                        // from zero.
                        activeSecs = 0;
                    }
                }
            }
        };
    }

    private TimeMachine.TimedTask createKickTicker(int intervalSecs) {
        return new TimeMachine.TimedTask(intervalSecs) {
            private static final String ABNORMAL_CHECK_URL = "https://sdk-api.example/" +
                    "openapiv2/oauth-abnormalCheck.html";
            private static final int ABNORMAL_CODE = 105;
            private long lastCheckMillis;

            @Override
            public void onTick(boolean isForeground, long actualMillis, long elapsedRealtime,
                               long excess) {
                // Unlike the heartbeat, this counts background ticks too.
                activeSecs += excess;
                final long currentMillis = System.currentTimeMillis();
                OperateInitializer.logger.v("[KICK] ******> on tick ... {0}, {1}, {2}",
                        currentMillis, lastCheckMillis, activeSecs);
                if (activeSecs >= threshold) {
                    activeSecs -= threshold;

                    long deltaMillis = currentMillis - lastCheckMillis;
                    UserModel user;
                    // Needs at least threshold seconds minus 500 ms since the last check (59500 ms
                    // for 60), a valid user and the bind-phone step handled; the user is fetched
                    // only once the time test passes.
                    if (deltaMillis >= threshold * 1000 - 500 &&
                            (user = getProvider().getUser()).isValid() && LoginBindPhone.handled) {
                        checkState(user.state);
                        // If any condition failed, lastCheckMillis is left as it was and the count
                        // has already dropped by threshold, so the next crossing tries again.
                        lastCheckMillis = currentMillis;
                        activeSecs = 0;
                        OperateInitializer.logger.v("[KICK] ******> check state ... {0}",
                                currentMillis);
                    }
                }
            }

            private void checkState(final String state) {
                // The body is the uid parameters plus state and a login-type source read from
                // preferences, with a fixed fallback when none is stored.
                Request.post().api(ABNORMAL_CHECK_URL)
                        .body(getProvider().getUidParams()
                                .chain("state", state)
                                .chain("source", SdkPreference.get(
                                        "key_abnormal_check_login_type",
                                        "4399"))
                        ).execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only code 105 with a JSON body shows the reminder; the button text falls
                        // back to the confirm string and the time to 30, and the checked state is
                        // passed along.
                        if (result.code() == ABNORMAL_CODE) {
                            final JSONObject data = result.data().json();
                            if (data != null) {
                                CountdownDialog.showReminder(
                                        data.optString("content"),
                                        data.optString("btn_ok", Res.getString(
                                                Res.string("m4399_action_confirm"))),
                                        data.optInt("time", 30),
                                        state
                                );
                            }
                        }
                    }
                });
            }
        };
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        // The heartbeat uses the statistics heartbeat time and the kick task uses the protect
        // interval, both read once here.
        final ConfigModel config = getProvider().getConfig();
        TimeMachine timeMachine = getProvider().getTimeMachine();
        timeMachine.addActionListener(createActionListener());
        timeMachine.addTask(createHeartbeatTicker(config.statistics.heartbeatTime));
        if (config.protect.kickCheckEnabled) {
            timeMachine.addTask(createKickTicker(config.protect.everyTime));
        }
        // The listener and tasks are added before startNow so the first ticks already reach them.
        timeMachine.startNow();
    }
}
