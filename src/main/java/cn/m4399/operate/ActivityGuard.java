package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;

/**
 * 在后续操作前校验引用的 {@link Activity}.
 */
public class ActivityGuard {

    /**
     * 判断配置是否启用了 Activity 校验.
     *
     * @return {@code true} 如果启用, 否则返回 {@code false}
     */
    public static boolean isEnabled() {
        // Read on every call, so a config change takes effect at the next check.
        return SdkProvider.getInstance().getConfig().operate.activationCheck;
    }

    /**
     * 验证引用Activity的合法性.
     *
     * <p> 如果未启用校验，直接返回Ok。否则 activity 不合法时返回 Bad, 合法时继续后续流程.
     *
     * @param activity 引用Activity
     * @param callback 根据结果OK/BAD继续或者中止下一步操作.
     */
    public static void checkActivity(@NonNull Activity activity, @NonNull AlListener<Void> callback) {
        // With the check disabled the activity is not examined at all and the callback gets OK at
        // once.
        if (!isEnabled()) {
            callback.onFinished(AlResult.OK);
        } else if (AlChecker.isActivityValid(activity)) {
            // A valid activity does not report OK here; the result comes from AuthFlowLauncher
            // through the same callback.
            AuthFlowLauncher.launch(activity, callback);
        } else {
            JUL.sLog.e("activity not valid");
            callback.onFinished(AlResult.BAD);
        }
    }
}
