/*
 * Parses an achievement detail response into two optional parts: the rarity counts and the
 * player's own progress. Each part stays null when its JSON object is absent. A response counts as
 * successful when the status is 200, without looking at the body.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AchievementDetailModel implements ResponseModel {
    public AchievementDetail.RarityStatistics rarityStatistics;
    public AchievementDetail.PersonalAchieve personalAchieve;

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return status == 200;
    }

    @Override
    public void parse(JSONObject result) {
        final JSONObject stat = result.optJSONObject("achievement_rarity");
        if (stat != null) {
            rarityStatistics = new AchievementDetail.RarityStatistics();
            rarityStatistics.countAll = stat.optInt("count_all");
            rarityStatistics.countCompleted = stat.optInt("count_completed");
        }
        final JSONObject achieve = result.optJSONObject("user_achievement");
        if (achieve != null) {
            personalAchieve = new AchievementDetail.PersonalAchieve();
            // complete_time is read as seconds, since it is multiplied by 1000 for Date, and is
            // formatted in the default time zone. A missing or 0 value keeps the literal "0"
            // instead of a formatted time.
            final long time = achieve.optLong("complete_time");
            final int step = achieve.optInt("step");
            String completeTime = "0";
            if (time != 0) {
                Date date = new Date(time * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                completeTime = sdf.format(date);
            }
            personalAchieve.achieveTime = completeTime;
            personalAchieve.currentSteps = String.valueOf(step);
        }
    }


}
