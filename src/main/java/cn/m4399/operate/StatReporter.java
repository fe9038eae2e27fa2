/*
 * Sends one-off statistic hits for update, cdkey and activity events, each named by one of the
 * mark constants. report issues a GET that carries the current time in milliseconds, the SDK
 * version, a fixed project name, the game key, the mark, the device udid and the platform, then
 * commits it. No response is read.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.Request;

public class StatReporter {
    public final static String cdkeyYxhMark = "dujia-cdkey-yxh";
    public final static String cdkeyJhMark = "dujia-cdkey-jh";
    public final static String updateYxhActionMark = "dujia-update-yxh-action";
    public final static String updateYxhLabelMark = "dujia-update-yxh-label";
    public final static String updateYxhWapUrlNullMark = "dujia-update-yxh-wap_url_null";
    public final static String updateWapMark = "dujia-update-wap";
    public final static String updateInsideDownloadMark = "dujia-update-inside-download";
    public final static String updateInsideInstallMark = "dujia-update-inside-install";
    public final static String updateGameMark = "dujia-update-game";
    public final static String activityYxhMark = "dujia-activity-yxh";
    public final static String activityWapMark = "dujia-activity-wap";

    /**
     * The time is stamped on each call, so two reports of the same mark carry different time
     * values.
     */
    public static void report(String mark) {
        Request.get().api("https://stats.example/c.jpg")
                .params("time", String.valueOf(System.currentTimeMillis()))
                .params("sdk_version", SdkProvider.getVersionName())
                .params("project", "dujia")
                .params("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .params("mark", mark)
                .params("udid", SdkProvider.getInstance().getUdid())
                .params("platform", "android").commit();
    }
}
