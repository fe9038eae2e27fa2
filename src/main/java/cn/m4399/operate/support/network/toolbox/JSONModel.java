/*
 * Accepts a response only when the status is exactly 200 and the JSON is non-null, keeping the
 * parsed object for later reads.
 */
package cn.m4399.operate.support.network.toolbox;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class JSONModel implements ResponseModel {
    private JSONObject json;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && json != null;
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
    }

    /**
     * Null until parse has run.
     */
    public JSONObject json() {
        return json;
    }
}
