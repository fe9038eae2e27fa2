/*
 * Parses the user agreement popup answer into plain fields: title, content, version and two button
 * names, plus the content and two button names shown after the user rejects. Every string field
 * falls back to an empty string and version to 0, so parse leaves no field null.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏用户协议弹窗：协议内容与按钮，及拒绝后的确认内容与按钮。
 * <ol>
 * <li>当 code == 200 且 result 不为空时，表示有需要弹出的协议；
 * </ol>
 */
public class PopupResponse implements ResponseModel {
    public String title;
    public String content;
    public int version;
    public String firstButtonName;
    public String secondButtonName;

    public String rejectContent;
    public String rejectFirstButtonName;
    public String rejectSecondButtonName;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(200, "code")
                .notEmpty("result")
                .on(body);
    }

    /**
     * In each "buttons" array the first entry is the first (negative) button and the second the
     * second (positive) one; a missing entry gives an empty name.
     */
    @Override
    public void parse(JSONObject body) {
        title = body.optString("title");
        content = body.optString("content");
        version = body.optInt("version");
        String[] names = buttonNames(body.optJSONArray("buttons"));
        firstButtonName = names[0];
        secondButtonName = names[1];

        JSONObject reject = body.optJSONObject("reject");
        if (reject == null) {
            // An absent reject object is replaced by an empty one, so the reject fields come out
            // empty instead of needing null checks.
            reject = new JSONObject();
        }
        rejectContent = reject.optString("content");
        names = buttonNames(reject.optJSONArray("buttons"));
        rejectFirstButtonName = names[0];
        rejectSecondButtonName = names[1];
    }

    private static String[] buttonNames(JSONArray buttons) {
        String[] names = {"", ""};
        // Only the first two entries are read; for example [{"name":"No"}] gives {"No", ""}, and a
        // null array or a non-object entry leaves its slot empty.
        for (int i = 0; buttons != null && i < buttons.length() && i < names.length; i++) {
            JSONObject button = buttons.optJSONObject(i);
            if (button != null) {
                names[i] = button.optString("name");
            }
        }
        return names;
    }
}
