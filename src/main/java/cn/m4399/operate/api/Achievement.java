/*
 * Static entry points of the achievement system, each passing its call to the AchievementManager
 * singleton. init creates the SDK session from the game key. The role calls then take an app
 * context and a role ID, and report through OpeDataListener callbacks. updateAchievement chooses
 * the manager operation from UpdateMode.
 */
package cn.m4399.operate.api;

import android.support.annotation.NonNull;

import cn.m4399.operate.AchievementManager;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.SdkSession;

import java.util.List;

import org.json.JSONObject;

/**
 * 成就相关的接口用于接入成就系统，包括初始化接口、成就信息获取接口和游戏成就相关信息获取接口。
 */
public class Achievement {
    /**
     * 成就更新的方式枚举
     */
    public enum UpdateMode {
        /**
         * 累加
         */
        UPDATE_ADD,
        /**
         * 直接赋值
         */
        UPDATE_SET,
        /**
         * 取数值较大的值
         */
        UPDATE_MAX
    }

    /**
     * Init achievement module with game key before use it.
     *
     * @param gameKey game key
     */
    public static void init(String gameKey) {
        // The session is created here, and the other calls depend on it having been created first.
        SdkSession.INSTANCE.createSession(gameKey);
    }

    /**
     * 初始化角色信息，获取初始化成就状态.
     *
     * @param roleId     玩家角色的roleId
     * @param callback   回调
     */
    public static void initRole(String appContext, String roleId, @NonNull OpeDataListener<Void> callback) {
        AchievementManager.getInstance().initialize(appContext, roleId, callback);
    }

    /**
     * @param roleId     游戏开发者内部的角色ID
     * @return true 表示已经初始化过，可以获取成就信息或者更新成就
     */
    public static boolean isRoleInit(String appContext, String roleId) {
        // Role initialisation state is read from the manager for the given context and role.
        return AchievementManager.getInstance().isAchieved(appContext, roleId);
    }

    /**
     * 获取成就信息列表.
     */
    public static void getAchievementList(String appContext, String roleId, @NonNull OpeDataListener<List<AchievementDetail>>
            callback) {
        AchievementManager.getInstance().listAchievements(appContext, roleId, callback);
    }

    /**
     * 更新成就信息.
     */
    public static void updateAchievement(String appContext, String roleId, UpdateMode updateMode,
                                         String achievementId, int stepNum, @NonNull OpeDataListener<Void> callback) {
        // Add maps to growSteps, set maps to makeSteps and max maps to reach. With 3 steps stored
        // and stepNum 5, the stored value becomes 8, 5 and 5 respectively.
        if (updateMode == UpdateMode.UPDATE_ADD) {
            AchievementManager.getInstance().growSteps(appContext, roleId, achievementId, stepNum, callback);
        } else if (updateMode == UpdateMode.UPDATE_SET) {
            AchievementManager.getInstance().makeSteps(appContext, roleId, achievementId, stepNum, callback);
        } else if (updateMode == UpdateMode.UPDATE_MAX) {
            // A null updateMode matches no branch, so nothing is sent and the callback is never
            // invoked.
            AchievementManager.getInstance().reach(appContext, roleId, achievementId, stepNum, callback);
        }
    }

    /**
     * 获取游戏成就信息列表.
     */
    public static void getGameAchievement(@NonNull OpeDataListener<List<AchievementDetail>> callback) {
        // Passes an empty rawData, so no role or context filter is sent.
        AchievementManager.getInstance().fetchAchievements(
                new ChainedMap<String, Object>().chain("rawData", new JSONObject()), callback);
    }

}
