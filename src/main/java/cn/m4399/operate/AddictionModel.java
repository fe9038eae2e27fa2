/*
 * Holds limit amounts, tip text, button settings, a countdown configuration and a transparency
 * value, all filled in place by parse from a server JSON payload. Most fields come from the nested
 * "data" object, but the before-start countdown fields and transparency are read from the top
 * level of the same payload. toString prints only the limit, tip and button fields, not the
 * countdown ones.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionModel {
    public boolean showDetail; // 是否展示限额详情 1是 0 否

    public int buttonNum; // 按钮样式(1:一个按钮，2：两个按钮)

    public int forumsId;

    private String oneLimitMoney;

    private String monthLimitMoney;

    public String tips;

    public long beforeStart;
    public String beforeStartFormat;
    public String beforeStartTitle;

    public long beforeStartCountdown;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public String beforeStartText;

    /**
     * Kept at 0.6 unless parse finds a non-empty "transparency" string in the payload.
     */
    public float transparency = 0.6f;

    public String detailUrl;

    public String button1Content;

    public String button2Content;

    /**
     * Nothing is set when "data" is missing: every field, including the top-level countdown ones,
     * keeps its previous value, because all reads sit inside the null check. Keys missing inside
     * "data" become "" for strings and 0 for numbers through the opt* defaults.
     */
    void parse(JSONObject payload) {
        JSONObject main = payload.optJSONObject("data");

        if (main != null) {
            this.oneLimitMoney = main.optString("one_limit_money");
            this.monthLimitMoney = main.optString("month_limit_money");
            this.tips = main.optString("tips");
            // Any value other than 1, including a missing key, gives false.
            this.showDetail = main.optInt("is_show_detail") == 1;
            this.detailUrl = main.optString("detail_url");
            this.buttonNum = main.optInt("button_num");
            this.forumsId = main.optInt("forums_id");
            this.button1Content = main.optString("button1_content");
            // The second button text is kept only for the two-button style; with button_num 1 it
            // is "" even if the server sent text.
            this.button2Content = buttonNum == 2 ? main.optString("button2_content") : "";

            // These keys are read from payload, not from main, although the null check on main
            // still guards them.
            this.beforeStart = payload.optLong("before_start");
            this.beforeStartFormat = payload.optString("before_start_format");
            this.beforeStartTitle = payload.optString("before_start_title");
            this.beforeStartCountdownTitle = payload.optString("before_start_countdown_title");
            this.beforeStartCountdownFormat = payload.optString("before_start_countdown_format");
            this.beforeStartCountdown = payload.optLong("before_start_countdown");
            this.beforeStartText = payload.optString("before_start_text");

            String transparency = payload.optString("transparency");
            if (!TextUtils.isEmpty(transparency)) {
                // A string such as "0.8" replaces the 0.6 default.
                this.transparency = Float.parseFloat(transparency);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + showDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
