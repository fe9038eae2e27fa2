/*
 * Decides whether a new-user check reply succeeded and reads the new-user flag from it. Success
 * needs HTTP status 200 and the JSONLint check of the JSON.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class CuCheckResponse implements ResponseModel {
    boolean newUser;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        final boolean success = (code == 200)
                && new JSONLint().same(100, "code").exist("result").on(json);
        return success;
    }

    @Override
    public void parse(JSONObject json) {
        // A missing "newer" field defaults to 0, so the number is treated as an existing user.
        // Only the exact value 1 marks a new user.
        this.newUser = json.optInt("newer", 0) == 1;
    }
}
