/*
 * One leaderboard entry built from a JSON object, with its score converted to a float.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * 排行榜项.
 */
public class ChartItem {
    /**
     * 排行
     */
    public final String rank;
    /**
     * 角色id
     */
    public final String roleId;
    /**
     * 角色名称
     */
    public final String roleName;
    /**
     * 角色头像
     */
    public final String roleAvatar;
    /**
     * 分值
     */
    public final float score;

    public ChartItem(@NonNull JSONObject data) {
        roleAvatar = data.optString("role_avatar");
        roleId = data.optString("role_id");
        roleName = data.optString("role_name");
        rank = data.optString("rank");
        // A missing "score" key yields "" from optString, and a missing or non-numeric value makes
        // Float.parseFloat throw NumberFormatException out of the constructor.
        score = Float.parseFloat(data.optString("score"));
    }
}
