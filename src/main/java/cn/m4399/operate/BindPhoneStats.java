/*
 * Sends one of two bind phone events, each with a small JSON extra holding the source and state.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Stats of the bind phone pages, sent with the source and state set in ReportParams.
 */
public class BindPhoneStats {
    private static final int EVENT_EXPOSURE = 253;
    private static final int EVENT_SUCCESS = 254;

    public static void reportExposure() {
        report(EVENT_EXPOSURE);
    }

    public static void reportSuccess() {
        report(EVENT_SUCCESS);
    }

    /**
     * Source and state are resource ids kept in ReportParams and resolved to strings at send time.
     * Any throwable, from JSON or from reporting, is only logged, so a stats failure never reaches
     * the caller.
     */
    private static void report(int eventId) {
        try {
            EventReporter.reportWithExtra(eventId,
                    new JSONObject()
                            .put("source", Res.getString(ReportParams.source))
                            .put("state", Res.getString(ReportParams.state))
                            .toString());
        } catch (Throwable throwable) {
            AlLog.e(throwable, " exception: %s", throwable.getMessage());
        }
    }
}
