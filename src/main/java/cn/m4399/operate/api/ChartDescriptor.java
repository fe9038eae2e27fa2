/*
 * Leaderboard description read from a JSON object into final string fields, with each field filled
 * from one snake_case key.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * 排行榜面板信息
 */
public class ChartDescriptor {
    /**
     * Read from the "interval" key.
     */
    public final String interval;
    /**
     * 排行榜生效的游戏
     */
    public final String gameKey;
    /**
     * 排行榜id
     */
    public final String rankId;
    /**
     * 排行榜名称
     */
    public final String rankName;
    /**
     * Read from the "strategy" key.
     */
    public final String strategy;
    /**
     * Read from the "order" key.
     */
    public final String order;
    /**
     * 版本
     */
    public final String version;
    /**
     * 排行榜维护状态
     */
    public final String maintain;
    /**
     * 过期时间
     */
    public final String expiredAt;
    /**
     * 激活时间
     */
    public final String activatedAt;

    /**
     * org.json's optString returns "" for a missing key, so no field is ever null and absent keys
     * give empty strings.
     */
    public ChartDescriptor(@NonNull JSONObject data) {
        rankId = data.optString("ranking_id");
        rankName = data.optString("ranking_name");
        gameKey = data.optString("game_key");
        interval = data.optString("interval");
        strategy = data.optString("strategy");
        order = data.optString("order");
        version = data.optString("version");
        maintain = data.optString("maintain");
        expiredAt = data.optString("expired_at");
        activatedAt = data.optString("activated_at");
    }
}
