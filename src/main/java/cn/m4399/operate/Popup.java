package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 弹窗类，实现了 {@link ResponseModel} 接口：
 * <ol>
 * <li>当 code == 200 且 result 不为空时，表示请求弹窗成功；
 * </ol>
 */
public class Popup implements ResponseModel {
    // ------------------------------- Popup Response ------------------------------
    /**
     * 后台配置的弹窗内容
     */
    public String content;

    /**
     * 后台配置的弹窗ID
     */
    public String popupId;
    /**
     * Defaults to 0 when "last" is absent.
     */
    public int last;

    /**
     * Kept at 0.6 when the server sends no transparency.
     */
    public float transparency = 0.6F;

    // ------------------------------ Overrides ResponseModel ----------------------

    /**
     * 当 code == 200 且 result 不为空时，表示请求弹窗成功
     *
     * @param code 状态码
     * @param body 实体内容
     * @return true：请求弹窗成功
     */
    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(200, "code")
                .notEmpty("result")
                .on(body);
    }

    @Override
    public void parse(JSONObject body) {
        content = body.optString("content");
        popupId = body.optString("popup_id", "");
        last = body.optInt("last");
        String optString = body.optString("transparency");
        if (!TextUtils.isEmpty(optString)) {
            // A non-numeric value throws NumberFormatException out of parse.
            transparency = Float.parseFloat(optString);
        }
    }
}
