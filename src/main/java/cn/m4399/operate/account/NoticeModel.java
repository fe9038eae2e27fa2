/*
 * Response model for the login-window notice. isSuccess accepts a body only when "code" is 200 and
 * "result" is not empty. parse copies the title, content, tips and read texts, plus each button
 * object's name and func.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class NoticeModel implements ResponseModel {
    String title;
    String content;
    String tips;
    String read;
    String okName;
    String cancelName;
    String okFunc;
    String cancelFunc;

    @Override
    public boolean isSuccess(int code, JSONObject rawModel) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(rawModel);
    }

    @Override
    public void parse(JSONObject rawModel) {
        title = rawModel.optString("title");
        content = rawModel.optString("content");
        tips = rawModel.optString("tips");
        read = rawModel.optString("read");

        // A missing "btn_ok" or "btn_cancel" object leaves both its name and its func null rather
        // than empty, so anything reading these fields must handle null.
        JSONObject okBtn = rawModel.optJSONObject("btn_ok");
        okName = null == okBtn ? null : okBtn.optString("name");
        okFunc = null == okBtn ? null : okBtn.optString("func");

        JSONObject cancelBtn = rawModel.optJSONObject("btn_cancel");
        cancelName = null == cancelBtn ? null : cancelBtn.optString("name");
        cancelFunc = null == cancelBtn ? null : cancelBtn.optString("func");
    }
}
