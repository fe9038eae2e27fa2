/*
 * Posts a stats event as the form fields action and data, the payload turned to JSON text, and
 * commits without a listener, so nothing waits on or reads the answer.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.Request;

import org.json.JSONObject;

/**
 * Sends a stats event (one key login steps and errors, stored crashes) to the report server;
 * the answer is not read.
 */
public class ReportRequest {
    private static final String REPORT_URL = "https://report.example/openapiv2/report-index.html";

    public static void report(String eventId, JSONObject payload) {
        Request.post().api(REPORT_URL)
                .body("action", eventId)
                .body("data", String.valueOf(payload))
                .commit();
    }
}
