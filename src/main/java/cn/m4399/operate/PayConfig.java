/*
 * Holds the game's pay settings parsed from the config answer, plus the pay channel list, which is
 * filled separately from a PayConfigModel through setChannels. Callers parse first, then set
 * channels, then look a channel up by id or take a rank-sorted copy for display, with getPermNum
 * telling how many ranks show before the list is expanded.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Pay config of the game, from the conf request (func=pay). The pay channels come from the
 * second request and are added through setChannels.
 */
public class PayConfig implements ResponseModel {
    public String gameUnion;
    public String caid;
    public Currency currency;
    /**
     * Hours a local order record is kept.
     */
    public int orderLifetime;
    public boolean whiteListEnabled;
    public String departmentApi;
    public String statusUrl;
    public String couponUrl;
    public String faqUrl;
    // Number of channel ranks shown before the list is expanded.
    private int permNum;
    private final List<PayChannel> channels = new ArrayList<>();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        // The HTTP status is ignored; only the body is checked, for code 200 and a non-empty
        // result.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        gameUnion = json.optString("game_union");
        caid = json.optString("caid");
        currency = new Currency(json);
        // Missing fields fall back to the optJSON defaults: empty strings, 0 for perm_num, and 24
        // hours for order_lifetime; white_list enables the list only when it is exactly 1, so 2 or
        // a missing value leaves it disabled.
        orderLifetime = json.optInt("order_lifetime", 24);
        whiteListEnabled = json.optInt("white_list") == 1;
        departmentApi = json.optString("department_api");
        statusUrl = json.optString("status_url");
        couponUrl = json.optString("coupon_url");
        faqUrl = json.optString("faq_url");
        permNum = json.optInt("perm_num");
    }

    public void setChannels(PayConfigModel model) {
        // Clearing first makes each call replace the list instead of adding a second copy of
        // channels already held.
        channels.clear();
        channels.addAll(model.channels);
    }

    public boolean isChannelListEmpty() {
        return channels.isEmpty();
    }

    public PayChannel findChannel(String channelId) {
        for (PayChannel channel : channels) {
            // TextUtils.equals also matches two nulls; the first match in list order wins, and
            // null comes back when none matches.
            if (TextUtils.equals(channelId, channel.channelId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * A sorted copy, by ascending rank.
     */
    public List<PayChannel> sortChannels() {
        // Sorting a copy leaves the stored order untouched for findChannel and for later calls.
        List<PayChannel> sorted = new ArrayList<>(channels);
        Collections.sort(sorted);
        return sorted;
    }

    public int getPermNum() {
        return permNum;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayConfig{" +
                "gameUnion='" + gameUnion + '\'' +
                ", currency=" + currency +
                ", orderLifetime=" + orderLifetime +
                ", whiteListEnabled=" + whiteListEnabled +
                ", channels=" + channels +
                '}';
    }
}
