/*
 * Gates a server-bound action in two stages. First it probes CHECK_URL until the server is marked
 * reachable, then it allows the action only when no cooldown is running. All state is static and
 * shared by every caller. The requesting flag blocks overlapping probes, so a call made while a
 * probe is in flight gets no callback. Each finished cooldown lengthens the next one.
 */
package cn.m4399.operate;

import android.os.CountDownTimer;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

public class ServerCheckLimiter {
    private static final String CHECK_URL = "https://api.example/openapiv2/check.html";
    private static CountDownTimer cooldownTimer;
    private static int cooldownSeconds;
    private static int failCount;
    private static boolean serverReachable;
    private static boolean requesting;

    /**
     * Forces the next check call to probe the server again before any cooldown logic applies.
     */
    public static void resetCheck() {
        serverReachable = false;
    }

    public static void check(final AlListener<Void> listener) {
        if (serverReachable) {
            reportResult(listener);
        } else if (!requesting) {
            requesting = true;
            Request.get().api(CHECK_URL).execute(new AlListener<Response>() {
                @Override
                public void onFinished(AlResult<Response> result) {
                    // Cleared before branching so that a later check call can start a new probe.
                    requesting = false;
                    if (result.success()) {
                        serverReachable = true;
                        reportResult(listener);
                    } else {
                        serverReachable = false;
                        // A failed probe still reports OK to the listener and starts no cooldown;
                        // only a toast signals the network error.
                        listener.onFinished(AlResult.OK);
                        ActivityExt.toast(Res.string("m4399_ope_network_error"));
                    }
                }
            });
        }
    }

    private static void reportResult(final AlListener<Void> listener) {
        serverReachable = true;
        // Both conditions must hold: the ticks bring cooldownSeconds to zero, and onFinish clears
        // the timer.
        if (cooldownSeconds <= 0 && cooldownTimer == null) {
            if (failCount > 0) {
                ActivityExt.toast(Res.string("m4399_ope_request_error"));
            }
            startCooldown();
            listener.onFinished(AlResult.OK);
        } else {
            listener.onFinished(AlResult.BAD);
            ActivityExt.toast(Res.string("m4399_ope_main_retry_request_frequent"));
        }
    }

    private static void startCooldown() {
        // Examples: failCount 0 gives 15 s, 1 gives 20 s, and the cap of 3 gives 30 s.
        cooldownSeconds = 15 + failCount * 5;
        cooldownTimer = new CountDownTimer(cooldownSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                cooldownSeconds--;
            }

            @Override
            public void onFinish() {
                // failCount grows after each completed cooldown and stops at 3; nothing shown here
                // resets it.
                if (failCount < 3) {
                    failCount++;
                }
                cooldownTimer.cancel();
                cooldownTimer = null;
            }
        };
        cooldownTimer.start();
    }
}
