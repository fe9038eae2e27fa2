package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * An Agent for performing sdk actions easily.
 */
public class OperateAction {
    /**
     * Check support of the given action.
     *
     * @param intentAction The action.
     * @param listener     The result listener.
     */
    public static void support(String intentAction, OpeResultListener listener) {
        // The answer comes back asynchronously through the listener.
        OperateFacade.sendMessage(intentAction, listener);
    }

    /**
     * Perform the given action.
     *
     * @param intentAction The action.
     * @return The result code of the operation.
     */
    public static int perform(@NonNull String intentAction) {
        // A null intent is passed when the caller gives no data; the other overload passes the
        // caller's intent instead.
        return OperateFacade.parseIntentResult(intentAction, null);
    }

    /**
     * Perform the given action with the intent data.
     *
     * @param action The action.
     * @param data   The intent data composed on demand.
     * @return The result code of the operation.
     */
    public static int perform(@NonNull String action, @NonNull Intent data) {
        return OperateFacade.parseIntentResult(action, data);
    }

    /**
     * Launch WeChat.
     *
     * @param activity The activity on foreground.
     * @param path     The path argument.
     * @param listener The result listener.
     */
    public static void startWechat(Activity activity, String path, OpeResultListener listener) {
        // The path is forwarded unchanged; the outcome is reported through the listener.
        OperateFacade.startWechat(activity, path, listener);
    }

    /**
     * Launch Weibo.
     *
     * @param activity The activity on foreground.
     * @param path     The path argument.
     * @param listener The result listener.
     */
    public static void startWeibo(Activity activity, String path, OpeResultListener listener) {
        // Mirrors startWechat, with the same argument handling.
        OperateFacade.startWeibo(activity, path, listener);
    }
}
