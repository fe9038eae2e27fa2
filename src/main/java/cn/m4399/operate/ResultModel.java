/*
 * Response model that accepts any payload with a non-empty "code" and keeps its boolean "result".
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class ResultModel implements ResponseModel {
    private boolean result;

    @Override
    public boolean isSuccess(int i, JSONObject jsonObject) {
        return new JSONLint()
                .notEmpty("code")
                .on(jsonObject);
    }

    @Override
    public void parse(JSONObject payload) {
        // false when "result" is missing or cannot be read as a boolean.
        this.result = payload.optBoolean("result");
    }

    public boolean getResult() {
        return result;
    }
}
