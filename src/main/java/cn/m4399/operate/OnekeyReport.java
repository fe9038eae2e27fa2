/*
 * Collects fields for a one-key-login stats event through chained calls inherited from
 * StatsEventBuilder and sends them with ReportRequest. start records the time, and report adds the
 * elapsed milliseconds as "tc" and sends the payload under the fixed event id.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 一键登录环节的流程统计，采用链式提交，最后一步调用report()提交.
 */
public class OnekeyReport extends StatsEventBuilder {

    public static final String EVENT_ONEKEY_REPORT = "onekey_report_event";

    public static final String EVENT_CHECK_PHONE = "check_phone";
    public static final String EVENT_PRE_LOGIN = "pre_login";
    public static final String EVENT_LOGIN = "login";

    private long startTime;

    /**
     * 开始记录耗时
     *
     * @return 返回链式调用
     */
    public OnekeyReport start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * 结束耗时和统计，提交，真正上传
     */
    public void report() {
        // If start was never called, startTime is 0 and tc becomes the full current epoch time in
        // milliseconds.
        long totalTime = System.currentTimeMillis() - startTime;
        putString("tc", String.valueOf(totalTime));

        //report
        String eventId = getAction();
        JSONObject payload = buildPayload();

        ReportRequest.report(eventId, payload);
    }

    /**
     * 设置action名称
     *
     * @param action 环节名称
     * @return 返回链式调用
     */
    public OnekeyReport setAction(String action) {
        // The step name is stored as an ordinary "action" field in the payload; getAction still
        // returns the fixed event id.
        putString("action", action);
        return this;
    }

    @Override
    public OnekeyReport setThirdPartyInfo(String appKey, String channelId, String planId, String skey) {
        // Overridden only to narrow the return type, so chaining keeps an OnekeyReport.
        super.setThirdPartyInfo(appKey, channelId, planId, skey);
        return this;
    }

    @Override
    public String getAction() {
        return EVENT_ONEKEY_REPORT;
    }
}
