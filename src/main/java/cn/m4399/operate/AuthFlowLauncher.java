/*
 * Runs at most one activation flow at a time, held in a static Inquirer. The first launch builds
 * one of two flow types, chosen by a config flag. A launch made while a flow is held hands that
 * flow a new listener instead of building another. Each wrapping listener clears the static slot
 * before forwarding the result, so the next launch after completion builds afresh.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

public class AuthFlowLauncher {
    /**
     * Null when no flow is live. It is set by launch and cleared only by the wrapping listeners
     * when a flow reports its result.
     */
    private static Inquirer currentHandler;

    @NonNull
    private static Inquirer createHandler(@NonNull final Activity activity, @NonNull final AlListener<Void> listener) {
        // The config decides whether the EaActivation (CD key, activate mode 2) or the
        // ActivationManager flow is built.
        final Inquirer handler = SdkProvider.getInstance().getConfig().dujia.isActivateModeTwo()
                ? new EaActivation(activity, listener)
                : new ActivationManager(activity, listener);
        return handler;
    }

    public static void launch(@NonNull final Activity activity, @NonNull final AlListener<Void> listener) {
        if (currentHandler == null) {
            currentHandler = createHandler(activity, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    currentHandler = null;
                    listener.onFinished(result);
                }
            });
        } else {
            // Reuses the held flow, giving it through beginWith a fresh wrapper around this call's
            // listener.
            currentHandler.beginWith(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> result) {
                    currentHandler = null;
                    listener.onFinished(result);
                }
            });
        }
        // Both branches leave currentHandler non-null, so begin runs on either the new flow or the
        // reused one.
        currentHandler.begin();
    }
}
