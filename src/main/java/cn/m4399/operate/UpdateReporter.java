/*
 * Sends update-related stat events through StatReporter, but only while the config's update switch
 * is on. Each call reads the switch from SdkProvider. Every entry point except reportInsideInstall
 * first sends the general game event, so one call usually produces two events.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;

/**
 * Report the update button log.
 */
public class UpdateReporter {
    static final int YXH_ACTION = 0;
    static final int YXH_LABEL = 1;
    static final int YXH_WAP_URL_NULL = 2;

    private static boolean isEnabled() {
        return SdkProvider.getInstance().getConfig().dujia.updateSwitched;
    }

    public static void reportYxhUpdate(int type) {
        reportGame();
        if (!isEnabled()) {
            return;
        }
        // An unknown type still sends the game event from reportGame and nothing else.
        switch (type) {
            case YXH_ACTION:
                StatReporter.report("dujia-update-yxh-action");
                return;
            case YXH_LABEL:
                StatReporter.report("dujia-update-yxh-label");
                return;
            case YXH_WAP_URL_NULL:
                StatReporter.report("dujia-update-yxh-wap_url_null");
                return;
            default:
        }
    }

    public static void reportWap() {
        reportGame();
        if (!isEnabled()) {
            return;
        }
        StatReporter.report("dujia-update-wap");
    }

    public static void reportInsideDownload() {
        reportGame();
        if (!isEnabled()) {
            return;
        }
        StatReporter.report("dujia-update-inside-download");
    }

    public static void reportInsideInstall() {
        // Unlike the other entry points, this one sends no game event first.
        if (!isEnabled()) {
            return;
        }
        StatReporter.report("dujia-update-inside-install");
    }

    private static void reportGame() {
        if (!isEnabled()) {
            return;
        }
        StatReporter.report("dujia-update-game");
    }
}
