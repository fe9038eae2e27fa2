/*
 * Accepts any response with a non-empty code field, whatever the HTTP status, and keeps its
 * boolean result.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public final class ResultResponse implements ResponseModel {
    private boolean success;

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return new JSONLint()
                .notEmpty("code")
                .on(response);
    }

    @Override
    public void parse(JSONObject response) {
        // A missing or non-boolean result leaves success false.
        success = response.optBoolean("result");
    }

    public boolean getSuccess() {
        return success;
    }
}
