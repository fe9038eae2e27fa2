/*
 * Builds the channel entries for payment selection from PayConfig: sorted channels are folded into
 * ChannelRank entries and split into a limited top list and the remaining list.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * 按排列整理支付渠道，分为置顶渠道和其余渠道。
 */
class ChannelRankList {
    private final List<ChannelRank> topRanks = new ArrayList<>();
    final List<ChannelRank> otherRanks = new ArrayList<>();

    /**
     * 初始化推荐渠道
     *
     * @param defaultChannelId 默认推荐渠道
     */
    ChannelRankList(String defaultChannelId) {
        PayConfig payConfig = PayDispatch.getInstance().getPayConfig();
        int topNumber = payConfig.getPermNum();
        List<PayChannel> otherChannels = payConfig.sortChannels();

        // 遍历支付渠道，构造排列组合
        ChannelRank rank = null;
        // Only adjacent channels with equal rank are merged, so this relies on sortChannels
        // returning channels ordered by rank.
        for (int i = 0; i < otherChannels.size(); i++) {
            PayChannel current = otherChannels.get(i);

            if (rank == null || current.rank != rank.rank) {
                rank = new ChannelRank(current, defaultChannelId);

                // Support is checked right after construction, when the entry holds only its first
                // channel. For example, with getPermNum 2 and supported ranks 1, 2 and 3, ranks 1
                // and 2 go to the top and 3 to the others; an unsupported rank goes to the others
                // even while the top has room.
                if (topRanks.size() < topNumber && rank.isSupported()) {
                    topRanks.add(rank);
                } else {
                    otherRanks.add(rank);
                }
            } else {
                rank.addLeaf(current);
            }
        }
    }


    /**
     * 获取可用的支付渠道。
     *
     * @param includeAll 是否把其余渠道也加入返回的集合
     * @return 推荐渠道集合
     */
    List<ChannelRank> getRanks(boolean includeAll) {
        if (includeAll) {
            // Builds a new list, so topRanks itself keeps only the top ranks.
            List<ChannelRank> all = new ArrayList<>(topRanks);
            all.addAll(otherRanks);
            return all;
        }

        // Returns the internal list itself, not a copy.
        return topRanks;
    }
}
