/*
 * Builds one payment channel from its JSON entry and answers which amounts it takes. The
 * constructor reads display text, a state flag computed from stat and optional start and end
 * times, a list of preset amounts and an IntRange of allowed amounts; every price check consults
 * that range. Channels sort by the mutable rank, which starts at sdk_rank.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayChannel implements Comparable<PayChannel> {
    private final static int DEFAULT_INQUIRY_DURATION = 6;
    private static final int STAT_OPEN = 0;
    private static final int STAT_MAINTENANCE = 1;


    public final String channelId;
    public final String shortName;
    public final String iconUrl;
    private final List<Integer> handyMoney;
    private final IntRange allowMoney;
    public final String intro;
    public final int sdkRank;
    public int rank;
    public final String introduction;
    public final int inquiryDuration;
    public final boolean inMtState;
    public final String inMtMessage;
    private final String sdkTelephone;
    private final String sdkUnknownError;


    public PayChannel(String channelId, JSONObject jsonChannel) {
        // Assigned first because parseHandyMoney calls isAvailable, which reads channelId.
        this.channelId = channelId;

        shortName = jsonChannel.optString("sdk_name", "");
        iconUrl = jsonChannel.optString("ico_url", "");
        allowMoney = IntRange.parse(jsonChannel.optString("sdk_allow_money", "0"));
        handyMoney = parseHandyMoney(channelId, jsonChannel.optString("sdk_allow_money", "0"),
                jsonChannel.optString("sdk_hand_money", "0"));
        sdkRank = jsonChannel.optInt("sdk_rank");
        rank = sdkRank;
        introduction = jsonChannel.optString("introduction");

        inMtState = checkMtState(jsonChannel);
        inMtMessage = jsonChannel.optString("shutdown", "");
        inquiryDuration = jsonChannel.optInt("sdk_finish_time", DEFAULT_INQUIRY_DURATION);
        intro = jsonChannel.optString("intro", "");
        sdkTelephone = jsonChannel.optString("sdk_telphone");
        // Both ASCII and full-width colons become a full-width comma; a missing key gives an empty
        // string.
        sdkUnknownError = jsonChannel.optString("sdk_unknow_err").replaceAll("[:：]", "，");
    }

    /**
     * Returns false for stat 1 and for any stat other than 0 or 1. For stat 0 it returns true
     * unless a start time is set; in that case the current time must be after the start and, when
     * an end time is also set, before the end.
     */
    private static boolean checkMtState(JSONObject jsonChannel) {
        int stat = jsonChannel.optInt("stat");

        long mtStart = parseTimestamp(jsonChannel.optString("starttime"));
        long mtEnd = parseTimestamp(jsonChannel.optString("endtime"));

        if (STAT_MAINTENANCE == stat) {
            return false;
        } else if (STAT_OPEN == stat) {
            long current = System.currentTimeMillis();
            if (mtStart > 0 && mtEnd > 0) {
                return current > mtStart && current < mtEnd;
            } else if (mtStart > 0 && mtEnd == 0) {
                return current > mtStart;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form; an empty or unparsable value
     * yields 0, which checkMtState treats as no time set.
     */
    private static long parseTimestamp(String timeText) {
        if (TextUtils.isEmpty(timeText)) {
            return 0;
        }

        try {
            return Timestamp.valueOf(timeText).getTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Comma-separated amounts; the allowed list is used when the channel is available
    private List<Integer> parseHandyMoney(String channelId, String allowMoney, String handyMoney) {
        List<Integer> list = new ArrayList<>();

        // For a channel that CodeSets marks as special, the allowed-money text is used instead of
        // sdk_hand_money.
        String hands = this.isAvailable() ? allowMoney : handyMoney;

        for (String money : hands.split(",")) {
            // Each comma-separated piece must be a plain integer: "10,20,50" gives [10, 20, 50]
            // and the default "0" gives [0], while a piece such as " 20" or an empty one throws
            // NumberFormatException out of the constructor.
            list.add(Integer.parseInt(money));
        }
        return list;
    }

    /**
     * Orders channels by ascending rank.
     */
    @Override
    public int compareTo(@NonNull PayChannel o) {
        // rank is public and mutable, so a later change affects sorting; equal ranks compare as 0.
        return this.rank - o.rank;
    }

    public List<Integer> getHandyMoney() {
        return handyMoney;
    }

    public boolean isAvailable() {
        return CodeSets.isSpecialCode(channelId);
    }

    public boolean allowsMoney(int money) {
        return allowMoney.contains2(money);
    }

    public boolean supportsPrice(int price) {
        return allowMoney.matches(price);
    }

    /**
     * Needs both resolveMoneyRank and resolveMoney to give a value above -1, so with cleverPrice
     * the range must yield both a ceiling and a floor for the price.
     */
    public boolean isAllowedFor(int payPrice, boolean cleverPrice, boolean reduced) {
        return resolveMoneyRank(payPrice, cleverPrice, reduced) > -1
                && resolveMoney(payPrice, cleverPrice) > -1;
    }

    /**
     * Without cleverPrice, only an exact match in the range returns the price, otherwise -1; with
     * it, the range's ceiling of the price is returned.
     */
    public final int resolveMoneyRank(int defaultPrice, boolean cleverPrice, boolean reduced) {
        int rank = -1;
        if (!cleverPrice) {
            rank = allowMoney.matches(defaultPrice) ? defaultPrice : -1;
        } else {
            rank = allowMoney.ceiling(defaultPrice);
        }
        return rank;
    }

    /**
     * Same as resolveMoneyRank, except that with cleverPrice the range's floor is returned, so the
     * two can give different amounts for one price.
     */
    public final int resolveMoney(int defaultPrice, boolean cleverPrice) {
        int money = -1;
        if (!cleverPrice) {
            money = allowMoney.matches(defaultPrice) ? defaultPrice : -1;
        } else {
            money = allowMoney.floor(defaultPrice);
        }
        return money;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayChannel{" +
                "id='" + channelId + '\'' +
                ", shortName='" + shortName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", handyMoney=" + handyMoney +
                ", allowMoney=" + allowMoney +
                ", intro='" + intro + '\'' +
                ", rank=" + rank +
                ", inquiryDuration=" + inquiryDuration +
                ", inMtState=" + inMtState +
                ", inMtMessage='" + inMtMessage + '\'' +
                ", sdkTelephone='" + sdkTelephone + '\'' +
                ", sdkUnknownError='" + sdkUnknownError + '\'' +
                '}';
    }
}
