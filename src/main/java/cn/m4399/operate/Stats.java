/*
 * Reports named user actions to a stats endpoint; the event constants are the action names callers
 * pass in. reportAction posts the uid parameters plus the action and uses commit, so no listener
 * receives the result.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

/**
 * 行为数据统计。
 */
public class Stats {
    public static final String EVENT_APP_LAUNCHED = "APP_DID_FINISH_LAUNCHING";
    public static final String EVENT_GIFT_JUMP_GAMEBOX_HOME = "SDK_GIFT_JUMP_TO_GAMEBOX_HOME";
    public static final String EVENT_ACTIVITY_JUMP_GAMEBOX_HOME = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_HOME";

    public static final String EVENT_GIFT_JUMP_GAMEBOX_GIFT = "SDK_GIFT_JUMP_TO_GAMEBOX_GIFT";
    public static final String EVENT_GIFT_JUMP_WAP_GIFT = "SDK_GIFT_JUMP_TO_WAP_GIFT";

    public static final String EVENT_ACTIVITY_JUMP_GAMEBOX_ACTIVITY = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_ACTIVITY";
    public static final String EVENT_ACTIVITY_JUMP_WAP_ACTIVITY = "SDK_ACTIVITY_JUMP_TO_WAP_ACTIVITY";

    private static final String COLLECT_URL =
            "https://sdk-tj.gamecdn.example/playtime/collect_dujia.html";

    /**
     * 上报行为数据
     *
     * @param action 行为名称
     */
    public static void reportAction(String action) {
        // Each call sends exactly one request; nothing here batches, deduplicates or validates the
        // action name.
        Request.post().api(COLLECT_URL)
                .body(SdkProvider.getInstance().getUidParams().chain("action", action))
                .commit();
    }
}
