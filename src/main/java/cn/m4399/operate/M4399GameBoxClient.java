package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.flavor.pad.PadCheckLauncher;

/**
 * This Agent is used to initialize the SDK for the game box client.
 */
public class M4399GameBoxClient {
    /**
     * Initialize the SDK. {@link OpeInitedListener#onInitFinished()} is used to notify the
     * initialization result.
     *
     * @param activity The initialized activity.
     * @param config   The game config of OSDK.
     * @param listener The listener for initialization result, must not be null.
     * @see OperateConfig
     */
    public static void init(Activity activity, OperateConfig config,
                            final OpeInitedListener listener) {
        // Fails fast, because the callback below dereferences the listener with no null check.
        if (listener == null) {
            throw new IllegalArgumentException
                    ("OpeInitedListener must not be null");
        }

        // Must precede init, since OperateCenter.init reads the config through getConfig().
        OperateCenter.getInstance().setConfig(config);

        OperateCenter.getInstance()
                .init(activity, new SimpleInitGlobalListener() {
                    @Override
                    public void onInitFinished(boolean success, User user) {
                        listener.onInitFinished();
                    }
                });

        // Runs right after init is started, not after it finishes, because init reports back
        // through the callback.
        PadCheckLauncher.loadGamePackage(activity);
    }
}
