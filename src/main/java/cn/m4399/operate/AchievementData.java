/*
 * Turns a server response into a list of AchievementDetail entries. isSuccess accepts only HTTP
 * status 200. parse then reads the "list" array and builds each entry's id, hidden flag, target
 * step, name and rarity counts, plus personal progress when the player has a record. Entries whose
 * JSON cannot be read are dropped, so the list may be shorter than the array.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementData implements ResponseModel {
    /**
     * Starts empty, so callers get an empty list rather than null when parse never runs or the
     * response has no "list".
     */
    public List<AchievementDetail> achievements = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return statusCode == 200;
    }

    @Override
    public void parse(JSONObject response) {
        JSONArray jsonArray = response.optJSONArray("list");

        // Without a "list" array, the previous list is kept unchanged.
        if (jsonArray == null) return;

        // The list is replaced rather than cleared, so a list handed out earlier is not altered by
        // a later parse.
        achievements = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            AchievementDetail achievement = new AchievementDetail();
            try {
                JSONObject itemData = (JSONObject) jsonArray.get(i);
                if (itemData == null) {
                    continue;
                }

                achievement.id = itemData.optString("achievement_id");
                achievement.isHide = (itemData.optInt("is_hide") != 0);
                achievement.totalStepCounted = itemData.optInt("target_step");

                JSONObject achievementRarity = itemData.optJSONObject("achievement_rarity");
                // Always created, so rarityStatistics is never null; with no "achievement_rarity"
                // object, both counts keep their defaults.
                achievement.rarityStatistics = new AchievementDetail.RarityStatistics();
                if (achievementRarity != null) {
                    achievement.rarityStatistics.countCompleted = achievementRarity.optInt("count_completed");
                    achievement.rarityStatistics.countAll = achievementRarity.optInt("count_all");
                }

                achievement.name = itemData.optString("achievement_name");

                JSONObject userAchievementJson = itemData.optJSONObject("user_achievement");
                // personalAchieve stays unset when the entry has no "user_achievement" object.
                if (userAchievementJson != null) {
                    long completeTime = userAchievementJson.optLong("complete_time");
                    int step = userAchievementJson.optInt("step");

                    achievement.personalAchieve = new AchievementDetail.PersonalAchieve();

                    // "0" marks an achievement with no completion time.
                    String date = "0";
                    if (completeTime != 0) {
                        // complete_time is in seconds, so 1 becomes 1000 ms. The result is
                        // formatted in the device's default time zone as "yyyy/MM/dd HH:mm:ss".
                        Date d = new Date(completeTime * 1000);
                        date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(d);
                    }
                    achievement.personalAchieve.achieveTime = date;
                    achievement.personalAchieve.currentSteps = String.valueOf(step);
                }
                achievements.add(achievement);
            } catch (JSONException e) {
                // 跳过无法读取的条目
            }
        }
    }
}
