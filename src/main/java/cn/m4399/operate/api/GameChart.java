/*
 * Static front for leaderboards. init opens an SdkSession with the game key, which its Javadoc
 * marks as required, so it runs before the other calls. The fetch and submit calls pass to the
 * ChartManager singleton, and results arrive asynchronously through OpeDataListener.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import cn.m4399.operate.ChartManager;
import cn.m4399.operate.PtUserProvider;
import cn.m4399.operate.SdkSession;

import java.util.List;

public class GameChart {
    /**
     * 初始化参数(必须)
     *
     * @param key GameKey，游戏数据唯一标识
     */
    public static void init(String key) {
        SdkSession.INSTANCE.createSession(key);
    }


    /**
     * 获取游戏的排行榜描述符
     *
     * @param listener 回调，成功时会附带{@link ChartDescriptor}列表
     */
    public static void getGameChart(OpeDataListener<List<ChartDescriptor>> listener) {
        ChartManager.getInstance().fetchDescriptors(listener);
    }

    /**
     * 获取排行榜玩家分数
     *
     * @param gameId   排行榜id
     * @param order    排行榜顺序
     * @param pageSize 单页返回的数据排行榜条数
     * @param pageNo   排行榜页码
     * @param listener 读取分数回调，成功时会附带{@link ChartItem}列表
     */
    public static void getChartByRange(String gameId, int order, int pageSize, int pageNo, OpeDataListener<List<ChartItem>> listener) {
        // fetchItemsByPage receives pageNo ahead of pageSize, the reverse of this method's own
        // parameter order.
        ChartManager.getInstance().fetchItemsByPage(gameId, order, pageNo, pageSize, listener);
    }

    /**
     * 获取指定玩家的分数以及排名信息
     *
     * @param gameId   排行榜id
     * @param order    排行榜顺序
     * @param roleId   游戏的角色id
     * @param center   中心位置
     * @param range    获取的相邻排行条数
     * @param listener 结果回调
     */
    public static void getChartAroundRole(String gameId, int order, String roleId, int center, int range, OpeDataListener<List<ChartItem>> listener) {
        // center and range are passed unchanged to ChartManager.fetchItems.
        ChartManager.getInstance().fetchItems(gameId, order, roleId, center, range, listener);
    }

    /**
     * 更新一个玩家在某个游戏榜单上的分数
     *
     * @param gameId   排行榜id
     * @param order    排行榜顺序
     * @param roleId   游戏的角色id
     * @param roleName 角色名称
     * @param server   角色所在的游戏服务器
     * @param score    用户分数
     * @param listener 提交分数回调
     */
    public static void updateByRole(String gameId, int order, String roleId, String roleName, String server, float score, OpeDataListener<Boolean> listener) {
        ChartManager.getInstance().submitScore(gameId, order, roleId, roleName, server, score, listener);
    }

    /**
     * 获取4399平台用户对象
     *
     * @return {@link PtUser}
     */
    @NonNull
    public static PtUser getPtUser() {
        // Marked @NonNull, so callers may skip a null check; Friendship.getPtUser uses the same
        // provider.
        return PtUserProvider.getCurrentUser();
    }
}
