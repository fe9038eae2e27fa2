/*
 * Persists the last pay channel id the user chose, plus which of the channels "54" and "55" the
 * config offered last time. syncChannel compares that stored pair with the current config. If "54"
 * was remembered and the offered pair has since changed in either direction, it clears the
 * remembered channel so a channel is chosen again. It then stores the new pair.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.persist.SdkPreference;

public class PayChannelPrefs {
    private static final String latestChannelKey = "PayPref.KEY_LATEST_CHANNEL";
    private static final String wechatChannelKey = "PayPref.KEY_WECHAT_CHANNEL";

    /**
     * Returns the stored channel id, or the given fallback when nothing is stored.
     */
    public static String getLatestChannel(String channelId) {
        return SdkPreference.get(latestChannelKey, channelId);
    }

    public static void saveLatestChannel(String latestChannel) {
        PayDispatch.LOGGER.v("--- save channel: {0}", latestChannel);
        SdkPreference.set(latestChannelKey, latestChannel);
    }

    /**
     * Both clearing checks read the previously stored pair, so they must run before
     * saveWechatChannel overwrites it. Example: memo "54", stored pair "54", config now has both
     * channels; the memo is cleared and the pair becomes "5455".
     */
    public static void syncChannel(PayConfig config) {
        String memoChannel = getLatestChannel("");
        String prevWechat = getWechatChannel();
        Boolean hasWechatH5 = config.findChannel("54") != null;
        Boolean hasWechatMp = config.findChannel("55") != null;
        PayDispatch.LOGGER.v("### memoChannel: {0} prevWechat: {1}, hasWechatH5: {2}, hasWechatMp: {3}",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);
        if ("54".equals(memoChannel) && "54".equals(prevWechat)
                && hasWechatH5 && hasWechatMp) {
            // Case: user's memo is 54, and 54 changed to 5455, clear memo,
            // then reselect channel.
            saveLatestChannel("");
        }

        if ("54".equals(memoChannel) && "5455".equals(prevWechat)
                && hasWechatH5 && !hasWechatMp) {
            // Case: user's memo is 54, and 5455 changed to 54, clear memo,
            // then reselect channel.
            saveLatestChannel("");
        }

        // Save wechat channel.
        saveWechatChannel(hasWechatH5, hasWechatMp);

        String currChannel = getLatestChannel("");
        String currWechat = getWechatChannel();
        PayDispatch.LOGGER.v("*** currChannel: {0} currWechat: {1}", currChannel, currWechat);
    }

    private static String getWechatChannel() {
        return SdkPreference.get(wechatChannelKey, "");
    }

    /**
     * Encodes what the config offers: both channels give "5455", only "54" gives "54", and only
     * "55" gives "55". With neither, an empty value is stored.
     */
    private static void saveWechatChannel(boolean hasWechatH5, boolean hasWechatMp) {
        String channels = "";
        if (hasWechatH5 && hasWechatMp) {
            channels = "5455";
        } else if (hasWechatH5) {
            channels = "54";
        } else if (hasWechatMp) {
            channels = "55";
        }
        SdkPreference.set(wechatChannelKey, channels);
    }
}
