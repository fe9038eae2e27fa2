/*
 * Parses the comment-prompt configuration from a JSON response into the fields CommentDialog
 * reads. Button and count settings come from the auto object, or from manual only when auto is
 * absent. The two toast texts come from the comment object.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentEntity implements ResponseModel, Serializable {
    ButtonEntity topButtonEntity;
    ButtonEntity negativeButtonEntity;
    ButtonEntity positiveButtonEntity;
    int times;
    int totalTimes;
    int cycle;
    String content;
    boolean closeVisible;
    String commentSuccess;
    String unComment;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject json) {
        // Validation is delegated to JSONLint with two checks: code is 200 and result is not
        // empty.
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        JSONObject autoJson = json.optJSONObject("auto");
        JSONObject manJson = json.optJSONObject("manual");
        if (autoJson != null) {
            parseButtonJson(autoJson);
        } else if (manJson != null) {
            parseButtonJson(manJson);
        }

        JSONObject result = json.optJSONObject("comment");
        if (result != null) {
            unComment = result.optString("not_comment");
            commentSuccess = result.optString("comment_success");
        }
    }

    private void parseButtonJson(JSONObject json) {
        times = json.optInt("times");
        totalTimes = json.optInt("total_times");
        cycle = json.optInt("cycle");
        content = json.optString("content");
        // The close icon is shown whenever a btn_x object exists, whatever it contains.
        closeVisible = json.optJSONObject("btn_x") != null;
        JSONArray buttonArray = json.optJSONArray("buttons");
        // All three entities are created even when buttons is missing. Their names then stay null,
        // and CommentDialog hides those buttons.
        topButtonEntity = new ButtonEntity();
        negativeButtonEntity = new ButtonEntity();
        positiveButtonEntity = new ButtonEntity();
        if (buttonArray != null) {
            // Buttons are taken by position: index 0 is top, 1 is negative and 2 is positive. Any
            // further entries are ignored.
            if (buttonArray.length() > 0) {
                topButtonEntity.parse(buttonArray.optJSONObject(0));
            }
            if (buttonArray.length() > 1) {
                negativeButtonEntity.parse(buttonArray.optJSONObject(1));
            }
            if (buttonArray.length() > 2) {
                positiveButtonEntity.parse(buttonArray.optJSONObject(2));
            }
        }
    }

    static class ButtonEntity implements Serializable {
        String name;
        String func;

        private void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            name = json.optString("name");
            func = json.optString("func");
        }
    }
}
