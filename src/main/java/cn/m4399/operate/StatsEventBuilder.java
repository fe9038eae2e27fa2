/*
 * Collects a one key login stats event as JSON in params through chained setters; report then
 * stamps it with the trace id and time and sends it with ReportRequest under the subclass's event
 * id.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the one key login stats events: fields are collected in params by chained calls, and
 * report() sends them under the event id getAction() returns.
 */
public abstract class StatsEventBuilder {

    protected final JSONObject params = new JSONObject();

    /**
     * The event id the payload is reported under.
     */
    public abstract String getAction();

    public StatsEventBuilder put(String key, Object value) {
        // A rejected value, such as a NaN number, is only logged, and this is still returned so a
        // chain of setters keeps going.
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public StatsEventBuilder putString(String key, String value) {
        return put(key, value);
    }

    /**
     * The stage of the one key login flow, e.g. pre_login, check_phone, login.
     */
    public StatsEventBuilder setAction(String action) {
        // This is a field of the payload, separate from the event id that getAction gives.
        return putString("action", action);
    }

    /**
     * The third party (carrier) service: its name and version, the network operator and the app id
     * used with it.
     */
    public StatsEventBuilder setThirdPartyInfo(String appKey, String channelId, String planId, String skey) {
        return putString("p3rd", appKey)
                .putString("p3rdVersion", channelId)
                .putString("mnc", planId)
                .putString("p3rdAppId", skey);
    }

    public JSONObject buildPayload() {
        // Each call stamps the trace id and the current time again, overwriting earlier values,
        // and returns the live params object rather than a copy.
        putString("traceId", OneKeyLoginManager.getInstance().getTraceId());
        putString("time", String.valueOf(System.currentTimeMillis()));
        return params;
    }

    public void report() {
        ReportRequest.report(getAction(), buildPayload());
    }
}
