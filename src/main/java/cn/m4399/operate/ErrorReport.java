/*
 * Builds an error statistics event whose action is always onekey_report_error; the public
 * constants give callers fixed labels, and putResult attaches an AlResult's outcome to the
 * inherited params.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReport extends StatsEventBuilder {

    public final static String PRE_LOGIN = "pre_login";
    public final static String CHECK_PHONE = "check_phone";
    public final static String THIRD_LOGIN = "3rd_login";
    public final static String CRASH = "crash";
    private final static String ERROR_EVENT = "onekey_report_error";

    /**
     * Data is stored through String.valueOf, so null becomes "null"; on a JSONException this still
     * returns itself for chaining.
     */
    public ErrorReport putResult(AlResult<?> result) {
        try {
            params.put("result", new JSONObject().put("code", result.code())
                    .put("success", result.success())
                    .put("message", result.message())
                    .put("data", String.valueOf(result.data())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String getAction() {
        return ERROR_EVENT;
    }
}
