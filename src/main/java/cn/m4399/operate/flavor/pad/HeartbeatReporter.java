/*
 * Posts a heartbeat to a configured API every six seconds on a single-thread scheduler, starting
 * six seconds after startHeartbeat is called. setApiUrl must run before startHeartbeat, because an
 * empty url at that moment means nothing is scheduled. The uid may be set later, since each tick
 * reads the fields afresh. Each tick consults isBlocked and silently skips that beat when it
 * returns true.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class HeartbeatReporter {
    private static final int INTERVAL_SECONDS = 6;
    private String uid;
    private String apiUrl;

    public void startHeartbeat(final Context context) {
        if (TextUtils.isEmpty(apiUrl)) return;

        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (isBlocked(context)) return;

                final HashMap<String, String> params = new HashMap<>();
                params.put("uid", uid);
                // The duration equals the scheduling period, so every beat that is sent reports 6
                // seconds of activity.
                params.put("duration", String.valueOf(INTERVAL_SECONDS));
                params.put("packag", PadCheckLauncher.gameBoxPackage);
                if (!TextUtils.isEmpty(apiUrl)) {
                    Request.post()
                            .api(apiUrl)
                            .body(params)
                            .execute();
                }
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * A blocked check skips only the current beat; the task keeps running and tries again at the
     * next period.
     */
    private boolean isBlocked(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Skip while offline, without an API url, or while the screen is locked and no uid is set.
        boolean blocked = !AlChecker.isNetworkValid() || (keyguard.inKeyguardRestrictedInputMode() && TextUtils.isEmpty(uid)) || TextUtils.isEmpty(apiUrl);
        return blocked;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }
}
