/*
 * Parses a check response: codes 200 and 201 both count as success whatever the HTTP status, and
 * parse reads orderNo, the integer isSuccess and desc, with "" or 0 for missing keys.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class OrderCheckResponse implements ResponseModel {

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;

    String orderNo;
    int success;
    String desc;

    @Override
    public boolean isSuccess(int statusCode, JSONObject original) {
        int code = original.optInt("code");
        return code == 200 || code == 201;
    }

    @Override
    public void parse(JSONObject original) {
        orderNo = original.optString("orderNo");
        success = original.optInt("isSuccess");
        desc = original.optString("desc");
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getSuccess() {
        return success;
    }

    public String getDesc() {
        return desc;
    }
}
