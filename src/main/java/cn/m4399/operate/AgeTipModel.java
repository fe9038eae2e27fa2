/*
 * Response model for a dialog with a title, tip text and two buttons. isSuccess accepts a payload
 * only when "code" equals 200 and "result" is not empty, and parse then reads the text and both
 * button definitions. The getters return null until parse has run.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class AgeTipModel implements ResponseModel {
    private String title;
    private String underAgeTip;
    private NamedFunc okButton;
    private NamedFunc cancelButton;

    public String getTitle() {
        return title;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public NamedFunc getOkButton() {
        return okButton;
    }

    public NamedFunc getCancelButton() {
        return cancelButton;
    }

    @Override
    public boolean isSuccess(int i, JSONObject payload) {
        return new JSONLint()
                .same(StatusCodes.CODE_200, "code")
                .notEmpty("result")
                .on(payload);
    }

    @Override
    public void parse(JSONObject payload) {
        // Missing keys give "" here rather than null.
        this.title = payload.optString("title", "");
        this.underAgeTip = payload.optString("under_age_tip", "");
        // Each button is built from its own nested object; when that object is absent,
        // optJSONObject passes null to NamedFunc.parse.
        this.okButton = new NamedFunc().parse(payload.optJSONObject("btn_ok"));
        this.cancelButton = new NamedFunc().parse(payload.optJSONObject("btn_cancel"));
    }
}
