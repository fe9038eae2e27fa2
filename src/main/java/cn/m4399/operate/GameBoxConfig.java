/*
 * Holds display strings and versions parsed from one JSON object by parseFrom, plus prompt and tip
 * sub-objects.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxConfig {
    String apkDownloadUrl;    // *game box downloading url.
    String logoUrl;           // *currently game's logo url.
    String cardUrl;
    String forumMsg;
    String giftBagMsg;
    String raidersMsg;
    String websiteMsg;
    String defaultVersion;    // *default game box version.
    String welfareVersion;
    String chatVersion;
    public String switchTip;
    String qa;
    String emptyDescription;

    // download game box
    PromptInfo downloadInfo;
    // upgrade game box
    PromptInfo upgradeInfo;
    TipInfo downloadTip;
    TipInfo installTip;
    String downloadAskMsg;
    String couponTip;
    String quitTitle;
    public String loginTip;

    /**
     * optString gives "" for a missing key, so a field reads "" when its parent object exists but
     * lacks the key. When "tips" or "mini_versions" is missing, those fields keep their earlier
     * values, which are null on the first parse. The four sub-objects are always rebuilt, even
     * from null.
     */
    void parseFrom(JSONObject json) {
        apkDownloadUrl = json.optString("apk_download_url");
        logoUrl = json.optString("logo");
        cardUrl = json.optString("card");

        JSONObject tips = json.optJSONObject("tips");
        if (tips != null) {
            forumMsg = tips.optString("game_box_game_forum_msg");
            giftBagMsg = tips.optString("game_box_gift_bag_msg");
            raidersMsg = tips.optString("game_box_user_raiders_msg");
            websiteMsg = tips.optString("game_box_website_msg");
            emptyDescription = tips.optString("game_box_empty_description");
            downloadAskMsg = tips.optString("game_box_down_msg_ask");
            couponTip = tips.optString("game_box_coupon_tip");
            quitTitle = tips.optString("game_box_quit_title");
            qa = tips.optString("game_box_qa");
            loginTip = tips.optString("game_box_login");
            switchTip = tips.optString("game_box_switch");
        }

        JSONObject miniVersions = json.optJSONObject("mini_versions");
        if (miniVersions != null) {
            defaultVersion = miniVersions.optString("default");
            welfareVersion = miniVersions.optString("welfare");
            chatVersion = miniVersions.optString("chat");
        }
        downloadInfo = new PromptInfo(json.optJSONObject("download"));
        upgradeInfo = new PromptInfo(json.optJSONObject("upgrade"));
        downloadTip = new TipInfo(json.optJSONObject("download_tip"));
        installTip = new TipInfo(json.optJSONObject("install_tip"));
    }

    /**
     * Built from a null object, every field stays null.
     */
    static class PromptInfo {
        String title;
        String tips;
        String firstButton;
        String secondButton;

        PromptInfo(JSONObject json) {
            if (json == null) {
                return;
            }
            title = json.optString("title");
            tips = json.optString("tips");
            // Only the first two button entries are read; any further ones are ignored.
            JSONArray buttons = json.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject first = buttons.optJSONObject(0);
                if (first != null) {
                    firstButton = first.optString("name");
                }
                JSONObject second = buttons.optJSONObject(1);
                if (second != null) {
                    secondButton = second.optString("name");
                }
            }
        }
    }

    /**
     * Unlike PromptInfo, the fields default to "" and 0, so a null object gives empty strings
     * rather than nulls.
     */
    static class TipInfo {
        String title = "";
        String button = "";
        String leftButton = "";
        String rightButton = "";
        int installCount;
        String cardTitle = "";

        TipInfo(JSONObject json) {
            if (json == null) {
                return;
            }
            title = json.optString("title");
            button = json.optString("button");
            leftButton = json.optString("left_button");
            rightButton = json.optString("right_button");
            cardTitle = json.optString("card_title");
            installCount = json.optInt("install_count");
        }
    }
}
