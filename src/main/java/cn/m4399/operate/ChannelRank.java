/*
 * Groups payment channels that share one rank value into a single selectable entry. The first
 * channel fixes the entry's id, name, icon, rank and group text; later channels only add their ids
 * as leaves and narrow the maintenance flag. isSupported asks the current recharge order from
 * PayDispatch whether any leaf is usable, and compareTo orders entries by ascending rank.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * 支付渠道排列。每一个排列（rank）用来表示一类支付方式：自己本身的排列（leaf）用来表示实际支付渠道。
 */
class ChannelRank implements Comparable<ChannelRank> {
    public final int rank;
    public final String group;
    public final String name;
    public final String url;
    /**
     * True when the first channel's id equals the default channel; later leaves never change it.
     */
    final boolean defaultOne;
    private final String id;
    /**
     * A HashSet, so duplicate ids collapse and iteration order is not insertion order.
     */
    private final Set<String> leaves = new HashSet<>();
    boolean inMtState;

    public ChannelRank(PayChannel c, String defaultChannel) {
        id = c.channelId;
        leaves.add(id);

        name = c.shortName;
        url = c.iconUrl;
        rank = c.rank;
        group = c.introduction;

        // addLeaf ANDs this with each later leaf, so the entry stays in maintenance state only
        // while every leaf is.
        inMtState = c.inMtState;

        defaultOne = id.equals(defaultChannel);
    }

    private boolean isLeafSupported(String channelId) {
        // Gives false while there is no recharge order, so every rank reports unsupported before
        // an order exists.
        return PayDispatch.getInstance().getRechargeOrder() != null && PayDispatch.getInstance().getRechargeOrder().isChannelUsable(channelId);
    }

    public void addLeaf(PayChannel c) {
        leaves.add(c.channelId);
        inMtState = inMtState && c.inMtState;
    }

    public boolean hasLeaf(String channelId) {
        return leaves.contains(channelId);
    }

    public boolean isSupported() {
        for (String channel : leaves) {
            if (isLeafSupported(channel)) return true;
        }
        return false;
    }

    public String firstLeaf() {
        // Never empty because the constructor adds the first id, but with several leaves the
        // result is whichever id the HashSet yields first, not necessarily the first added.
        return leaves.iterator().next();
    }

    public boolean isInMtState() {
        return inMtState;
    }

    @Override
    public int compareTo(@NonNull ChannelRank r) {
        // Negative when this rank is lower, so sorting puts lower ranks first; for example 3
        // against 5 gives -2.
        return rank - r.rank;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes isSupported, so the printed text depends on the current recharge order.
        return "ChannelRank{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", rank=" + rank +
                ", inMtState=" + inMtState +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultOne +
                ", leaves=" + leaves +
                '}';
    }
}
