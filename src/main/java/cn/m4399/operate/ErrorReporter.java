/*
 * Collects the details of one failure as string fields of a single JSON object through chained
 * setters, then report() posts the user's uid params with the action and that object's text.
 * Setters may be called in any order and as often as wanted: a later call for the same key
 * replaces the earlier value. Nothing is cleared after report(), so reporting again sends the same
 * fields.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误上报：描述一次出错（动作、请求参数、返回码与返回内容等），发送到错误上报接口。
 */
public class ErrorReporter {
    private static final String REPORT_URL = "https://report.example/openapiv2/report-index.html";

    /**
     * Stays empty unless setAction is called, so a report without it sends an empty action.
     */
    private String action = "";
    private final JSONObject error = new JSONObject();

    public ErrorReporter setAction(String action) {
        this.action = action;
        return this;
    }

    public ErrorReporter addParam(String key, String value) {
        return put(key, value);
    }

    public ErrorReporter setParams(Map<String, String> params) {
        return put("params", params == null ? null : new JSONObject(params).toString());
    }

    public ErrorReporter setParams(String params) {
        return put("params", params);
    }

    public ErrorReporter setStatusCode(int code) {
        return put("status_code", String.valueOf(code));
    }

    public ErrorReporter setErrorResponse(String response) {
        return put("error_response", response);
    }

    public ErrorReporter setUrl(String url) {
        return put("url", url);
    }

    public ErrorReporter setUserAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public ErrorReporter setIntent(Intent intent) {
        return put("intent", intent == null ? null : intent.toUri(0));
    }

    public ErrorReporter setError(Throwable e) {
        // String.valueOf turns a null throwable into the text "null", so this key is kept, unlike
        // the setters that pass null through.
        return put("error", String.valueOf(e));
    }

    public ErrorReporter setEntry(String entry) {
        return put("entry", entry);
    }

    public ErrorReporter setActivityEntry(Activity activity) {
        return setEntry(activity == null ? null : activity.getClass().getSimpleName());
    }

    /**
     * org.json removes a key when it is given a null value, so setIntent(null) or setUrl(null)
     * drops that field. A JSONException is only printed, and the chain goes on.
     */
    private ErrorReporter put(String key, String value) {
        try {
            error.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Sends without waiting; the answer is not read.
     */
    public void report() {
        Request.post().api(REPORT_URL)
                .body(SdkProvider.getInstance().getUidParams()
                        .chain("action", action)
                        .chain("error", error.toString()))
                .commit();
    }
}
