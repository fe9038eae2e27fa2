package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

public class ChartManager {

    private static final ChartManager INSTANCE = new ChartManager();

    private ChartManager() { }

    private final RankingApi chartSource = new RankingApi();

    public static ChartManager getInstance() {
        return INSTANCE;
    }

    /**
     * <p> 批量获取本游戏所有排行榜信息.
     *
     * @param callback 结果回调.
     */
    public void fetchDescriptors(final OpeDataListener<List<ChartDescriptor>> callback) {
        // The empty default is what the callback receives if a check fails, so callers never get
        // null on rejection.
        if (checkRequest(callback, new ArrayList<ChartDescriptor>())) {
            chartSource.fetchCharts(callback);
        }
    }

    /**
     * <p> 上传某个排行榜的分数.
     *
     * @param chartId   排行版 id
     * @param partyId   角色 id
     * @param partyName 角色名
     * @param partyExt  额外的角色信息
     * @param partyLogo 角色头像链接
     * @param score     要上传的分数，{@code float} 类型
     * @param callback  上传结果的回调
     */
    public void submitScore(String chartId, int partyId, String partyName, String partyExt,
                            String partyLogo, float score, OpeDataListener<Boolean> callback) {
        if (checkRequest(callback, false)) {
            chartSource.updateScore(chartId, partyId, partyName, partyExt, partyLogo, score, callback);
        }
    }

    /**
     * <p> 获取排行榜某名次上下的角色信息.
     *
     * @param chartId  排行版 id
     * @param partyId  角色 id
     * @param partyExt 额外的角色信息
     * @param top      排行榜名次上方的数量
     * @param bottom   排行榜名次下方的数量
     * @param callback 结果回调
     */
    public void fetchItems(final String chartId, final int partyId, final String partyExt,
                            final int top, final int bottom,
                            final OpeDataListener<List<ChartItem>> callback) {
        if (checkRequest(callback, new ArrayList<ChartItem>())) {
            chartSource.fetchAround(chartId, partyId, partyExt, top, bottom, callback);
        }
    }

    /**
     * <p> 按起始名次和数量获取排行榜数据的角色信息.
     *
     * @param chartId  排行版 id
     * @param partyId  角色 id
     * @param order    排行榜起始名次
     * @param number   需要读取多少行的排行版数据
     * @param callback 结果回调
     */
    public void fetchItemsByPage(final String chartId, final int partyId,
                                  final int order, final int number,
                                  final OpeDataListener<List<ChartItem>> callback) {
        if (checkRequest(callback, new ArrayList<ChartItem>())) {
            chartSource.fetchRange(chartId, partyId, order, number, callback);
        }
    }

    /**
     * Unlike AchievementManager.checkParams, this checks callback for null before the parameters,
     * but still after the initialized check.
     */
    private <T> boolean checkRequest(OpeDataListener<T> callback, T def, String... params) {
        // Check initialized.
        if (!OperateInitializer.isInitialized()) {
            callback.onFinished(3, SdkProvider.MODULE_NAME + " not initialized", def);
            return false;
        }
        // Assert.
        if (callback == null) {
            Log.e(SdkProvider.MODULE_NAME, "OpeDataListener listener cannot be null");
            return false;
        }
        // No caller in this class passes params, so this loop is skipped today.
        if (params != null && params.length > 0 ) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) {
                    callback.onFinished(3, Res.getString(Res.string("m4399_ope_main_empty_no_inited")), def);
                    return false;
                }
            }
        }
        // Check init error or not.
        if (!SdkSession.INSTANCE.hasSession()) {
            // Uses a different "not init" message from the achievement checks.
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_not_init")), def);
            return false;
        }
        // Is live login account?
        if (!SdkProvider.getInstance().isUserValid()) {
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_user_invalid")), def);
            return false;
        }
        return true;
    }

    /**
     * <p> 获取当前用户信息.
     *
     * @deprecated 已过时
     */
    @Deprecated
    public void fetchUser(OpeDataListener<PtUser> listener) {
        if (checkRequest(listener, new PtUser())) {
            final ConfigModel.LoginConfig login = SdkProvider.getInstance().getConfig().login;
            final UserModel user = SdkProvider.getInstance().getUser();
            // Rewrites the avatar's domain from the configured source to the target; a null avatar
            // would throw here.
            final String avatar = user.avatar.replace(login.userDomainS, login.userDomainR);
            final String nick = user.nick;

            listener.onFinished(0, "success", new PtUser(user.uid, nick, avatar));
        }
    }
}
