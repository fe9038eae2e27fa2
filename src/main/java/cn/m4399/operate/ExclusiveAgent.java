package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * This agent is used to support exclusive services, such as activity and gift services.
 */
public class ExclusiveAgent {
    /**
     * Initialize the exclusive service. {@code OnInitGlobalListener} is used to notify the
     * initialization result.
     *
     * @param activity The target activity.
     * @param config   Game config of OSDK.
     * @param listener Listener for notifying the initialization.
     */
    public static void init(@NonNull Activity activity, @NonNull OperateConfig config,
                            @Nullable final OnInitGlobalListener listener) {
        // Unlike AdGame and SingleGame, this does not call OperateCenter.setConfig; the config
        // goes straight to ExclusiveDispatch.
        ExclusiveDispatch.getInstance().init(activity, config, listener);
    }

    /**
     * Show details of a particular activity with specified ID.
     *
     * @param activity   The activity which try starting the activity detail page.
     * @param activityId The activity id.
     */
    @Deprecated
    public static void openActivityDetailById(@NonNull Activity activity,
                                              @NonNull String activityId) {
        // Deprecated entry points in this class only forward to ExclusiveDispatch and add no
        // checks of their own.
        ExclusiveDispatch.getInstance().openActivity(activity, activityId);
    }

    /**
     * Use activity code to obtain a serial number.
     *
     * @param activityId The activity id.
     * @param useCode    The code the user provides.
     * @param listener   The listener for the result.
     */
    public static void useActivityCode(@NonNull String activityId, @NonNull String useCode,
                                       @Nullable OpeResultListener listener) {
        // The listener may be null, as the annotation allows; that case is handled inside
        // ExclusiveDispatch.
        ExclusiveDispatch.getInstance().submitActivityCodeChecked(
                activityId, useCode, listener);
    }

    /**
     * Show details of a particular gift with specified ID.
     *
     * @param activity The activity which try starting this gift detail page.
     * @param giftId   The gift id.
     */
    @Deprecated
    public static void openGiftDetailById(@NonNull Activity activity, @NonNull String giftId) {
        // Gift details open through the game-box path, keyed by the gift id.
        ExclusiveDispatch.getInstance().openGameBox(activity, giftId);
    }

    /**
     * Use gift code to obtain a serial number.
     *
     * @param giftId   The gift id.
     * @param code     The code the user provides.
     * @param listener The listener for the result.
     */
    public static void useGiftCode(@NonNull String giftId, @NonNull String code,
                                   @Nullable OpeResultListener listener) {
        // Gift codes are submitted through the game-box route, not the activity route used by
        // useActivityCode.
        ExclusiveDispatch.getInstance().submitGameBoxCodeChecked(giftId, code, listener);
    }

    /**
     * Show the game hub.
     *
     * @param activity The activity which try launching the game hub.
     */
    @Deprecated
    public static void openGameHub(@NonNull Activity activity) {
        ExclusiveDispatch.getInstance().openGameBoxHome(activity);
    }

    /**
     * Whether the gift function is enabled or not.
     *
     * @return True if the gift function is enabled, otherwise disabled.
     */
    @Deprecated
    public static boolean isGiftEnabled() {
        // Reports availability of the game-box feature, which is what "gift enabled" maps to here.
        return ExclusiveDispatch.getInstance().isGameBoxAvailable();
    }

    /**
     * Whether there are any gifts.
     *
     * @return True if there are gifts, otherwise false.
     */
    @Deprecated
    public static boolean isHasGift() {
        // True only if the game box currently has entries.
        return ExclusiveDispatch.getInstance().hasGameBoxEntries();
    }

    /**
     * Whether the activity function is enabled or not.
     *
     * @return True if the activity function is enabled, otherwise disabled.
     */
    @Deprecated
    public static boolean isActivityEnabled() {
        return ExclusiveDispatch.getInstance().isActivityAvailable();
    }

    /**
     * Whether there are any activities.
     *
     * @return True if there are activities, otherwise false.
     */
    @Deprecated
    public static boolean isHasActivity() {
        return ExclusiveDispatch.getInstance().hasActivities();
    }

    /**
     * Whether the game hub function is enabled or not.
     *
     * @return True if the game hub function is enabled, otherwise disabled.
     */
    @Deprecated
    public static boolean isGameHubEnabled() {
        // Readiness of the game box is what this reports as the game hub being enabled.
        return ExclusiveDispatch.getInstance().isGameBoxReady();
    }

    /**
     * Show game detail page of current game.
     *
     * @param activity The activity which try launching the game detail page.
     */
    @Deprecated
    public static void openGameDetail(@NonNull Activity activity) {
        // Forwards to showGameDetail in ExclusiveDispatch.
        ExclusiveDispatch.getInstance().showGameDetail(activity);
    }

    /**
     * Interface definition for a callback to be invoked when the exclusive service is
     * initialized.
     *
     * @see OperateConfig
     */
    public interface OnInitGlobalListener extends OpeInitedListener {
    }
}
