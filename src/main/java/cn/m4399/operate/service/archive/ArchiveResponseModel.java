/*
 * Response model for archive requests. Success is decided by JSONLint's check of the body's code
 * field against 100, and the HTTP status is ignored. parse keeps the data and sign strings for the
 * signature check, and each becomes empty when absent.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * API 结果
 */
public class ArchiveResponseModel implements ResponseModel {

    @Override
    public boolean isSuccess(int status, JSONObject extras) {
        return new JSONLint().same(100, "code").on(extras);
    }

    @Override
    public void parse(JSONObject extras) {
        data = extras.optString("data");
        sign = extras.optString("sign");
    }

    String data = "";
    String sign = "";
}
