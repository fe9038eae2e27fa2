/*
 * Public entry point of the achievement feature. Each method validates SDK state and arguments,
 * wraps serverId, roleId, achievement id and step into a rawData JSON object, stores the endpoint
 * under post_url and hands the request to one of two sources. initialize must succeed first,
 * because the cache records the initialized role and refuses list and step calls for any other
 * role. listAchievements and the three step methods go through AchievementCache, while
 * fetchAchievements sends caller-built params to AchievementFetcher. Local check failures come
 * back through the caller's OpeDataListener with code 3.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成就系统
 */
public class AchievementManager {

    /**
     * Key under which the endpoint URL travels inside params; AchievementCache reads it back when
     * posting.
     */
    private static final String POST_URL_KEY = "post_url";

    private static final AchievementManager INSTANCE = new AchievementManager();

    private AchievementManager() {}

    /**
     * Used only by fetchAchievements; every other request goes through cacheSource.
     */
    private final AchievementFetcher remoteSource = new AchievementFetcher();
    /**
     * This field belongs to the single instance, so the process has one recorded initialized role
     * and one cached list.
     */
    private final AchievementCache cacheSource = new AchievementCache();

    /**
     *
     * @return 成就系统唯一实例
     */
    public static AchievementManager getInstance() {
        return INSTANCE;
    }

    /**
     * 创建成就会话
     * @param sessionKey 会话 key
     */
    public void setSessionKey(String sessionKey) {
        SdkSession.INSTANCE.createSession(sessionKey);
    }

    /**
     * 初始化接口
     * @param serverId
     * @param roleId
     * @param callback 成就接口回调，从回调(状态码，消息文本)中可以获取调用结果
     */
    public void initialize(String serverId, String roleId, OpeDataListener<Void> callback) {
        if (!checkParams(callback, serverId, roleId)) {
            return;
        }

        // Initialization names no achievement: the id is empty and the step is 0.
        postInitialize(buildRawData(serverId, roleId, "", 0), callback);
    }

    /**
     * 获得成就列表接口
     * @param params 传入拼接的参数ChainMap
     * @param callback 成就接口回调，从回调中即可获得成就列表
     */
    public void fetchAchievements(ChainedMap<String, Object> params, OpeDataListener<List<AchievementDetail>> callback) {
        // Only SDK state is checked here; params is used as given, apart from the added post_url.
        if (!checkParams(callback)) {
            return;
        }

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/list");
        remoteSource.get(params, callback);
    }

    /**
     * 提交角色信息后，获得该角色的成就列表
     * @param serverId 自定义的serverId
     * @param roleId 自定义的roleId
     * @param callback 成就接口回调，从回调中即可获得成就列表
     */
    public void listAchievements(String serverId, String roleId, OpeDataListener<List<AchievementDetail>> callback) {
        if (!checkParams(callback, serverId, roleId)) { return; }

        final ChainedMap<String, Object> params = buildRawData(serverId, roleId, "", 0);

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/list");
        // Goes through AchievementCache, whose load refuses any role other than the initialized
        // one.
        cacheSource.get(params, callback);
    }

    /**
     * 逐步达成成就(一级成就)
     * @param serverId 自定义的serverId
     * @param roleId 自定义的roleId
     * @param stepAchievementId 该成就id
     * @param step 该成就的步骤
     * @param callback 成就接口回调，从回调(状态码，消息文本)中可以获取调用结果
     */
    public void growSteps(String serverId, String roleId, String stepAchievementId, int step, OpeDataListener<Void> callback) {
        // Unlike makeSteps and reach, only serverId and roleId are checked for emptiness here.
        if (!checkParams(callback, serverId, roleId)) {
            return;
        }

        final ChainedMap<String, Object> params = buildRawData(serverId, roleId, stepAchievementId, step);

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/grow-steps");

        // All three step calls share queryAchievements; only the endpoint differs: grow-steps,
        // make-steps or reach.
        cacheSource.queryAchievements(params, callback);
    }

    /**
     * 逐步达成成就(二级成就)
     * @param serverId 自定义的serverId
     * @param roleId 自定义的roleId
     * @param stepAchievementId 该成就id
     * @param step 该成就的步骤
     * @param callback 成就接口回调，从回调(状态码，消息文本)中可以获取调用结果
     */
    public void makeSteps(String serverId, String roleId, String stepAchievementId, int step, OpeDataListener<Void> callback) {
        if (!checkParams(callback, serverId, roleId, stepAchievementId)) {
            return;
        }

        final ChainedMap<String, Object> params = buildRawData(serverId, roleId, stepAchievementId, step);

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/make-steps");

        cacheSource.queryAchievements(params, callback);
    }

    /**
     * 直接达成成就，和 {@link AchievementManager#growSteps} 和 {@link AchievementManager#makeSteps} 共用提交逻辑
     * @param serverId 自定义的serverId
     * @param roleId 自定义的roleId
     * @param stepAchievementId 该成就id
     * @param step 该成就的步骤
     * @param callback 成就接口回调，从回调(状态码，消息文本)中可以获取调用结果
     */
    public void reach(String serverId, String roleId, String stepAchievementId, int step, OpeDataListener<Void> callback) {
        if (!checkParams(callback, serverId, roleId, stepAchievementId)) {
            return;
        }

        final ChainedMap<String, Object> params = buildRawData(serverId, roleId, stepAchievementId, step);

        params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/reach");

        cacheSource.queryAchievements(params, callback);
    }

    /**
     * 判断该用户是否已经在成就模块提交初始化数据
     * @param serverId 自定义的serverId
     * @param roleId 自定义的roleId
     * @return true：已经提交，false：没有提交
     */
    public boolean isAchieved(String serverId, String roleId) {
        // No-op listener that absorbs checkParams' failure reports, because this method answers
        // through its return value.
        OpeDataListener<Response> callback = new OpeDataListener<Response>() {
            @Override
            public void onFinished(int code, @Nullable String message, @Nullable Response rawData) {

            }
        };
        String[] params =  new String[]{serverId, roleId};
        if (checkParams(callback, params)) {
            final String loginAccount = OperateCenter.getInstance().getCurrentAccount().getUid();
            // Uses the same server + role + uid layout as AchievementCache.keyOf, so it can equal
            // the key recorded by a successful initialize; for example "1", "2" and uid "3" give
            // "123".
            final String accountKey = serverId + roleId + loginAccount;

            return cacheSource.matchesAccount(accountKey);
        }
        return false;
    }

    /**
     * Builds a new map whose rawData object carries the four request fields; if building the JSON
     * throws, the map is returned without rawData.
     */
    private ChainedMap<String, Object> buildRawData(String serverId, String roleId, String stepAchievementId, int step) {
        final ChainedMap<String, Object> params = new ChainedMap<>();
        try {
            final JSONObject roleAchievement = new JSONObject()
                    .put("server_id", serverId)
                    .put("role_id", roleId)
                    .put("achievement_id", stepAchievementId)
                    .put("step", step);
            params.put("rawData", roleAchievement);
        } catch (JSONException ignore) {
        }
        return params;
    }

    private void postInitialize(ChainedMap<String, Object> params, OpeDataListener<Void> callback) {
        // Repeats the state checks without string arguments; initialize has already checked
        // serverId and roleId.
        if (checkParams(callback)) {
            params.put(POST_URL_KEY, "https://archive.4399api.com/achievement/initialize");
            cacheSource.initAchievements(params, callback);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: SDK initialized, every string
     * non-empty, session present, user valid, callback non-null. Every failed check except the
     * null-callback one reports code 3 to the callback; the null-callback case only logs.
     */
    private <T> boolean checkParams(OpeDataListener<T> callback, String ...params) {
        // Check initialized.
        if (!OperateInitializer.isInitialized()) {
            callback.onFinished(3, SdkProvider.MODULE_NAME + " not initialized", null);
            return false;
        }
        // Check params empty (serverId, roleId)
        if (params != null && params.length > 0) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) {
                    callback.onFinished(3, Res.getString(Res.string("m4399_ope_main_empty_no_inited")), null);
                    return false;
                }
            }
        }
        // Check session
        if (!SdkSession.INSTANCE.hasSession()) {
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return false;
        }
        // Check account live
        if (!SdkProvider.getInstance().isUserValid()) {
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_user_invalid")), null);
            return false;
        }
        // Assert.
        if (callback == null) {
            Log.e(SdkProvider.MODULE_NAME, "OpeDataListener listener cannot be null");
            return false;
        }
        return true;
    }
}
