/*
 * Judges a reply by the code field of its JSON alone.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * A reply read only for its code; 201 (created) means the server recorded the result.
 */
public class CodeResponseModel implements ResponseModel {
    private static final int CODE_CREATED = 201;

    public static boolean isCreated(int code) {
        return code == CODE_CREATED;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // The HTTP status is ignored. A missing code reads as 0, which counts as failure.
        return isCreated(json.optInt("code"));
    }

    @Override
    public void parse(JSONObject json) {
        // Nothing but the code is read.
    }
}
