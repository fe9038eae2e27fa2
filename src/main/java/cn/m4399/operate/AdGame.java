package cn.m4399.operate;

import android.app.Activity;

/**
 * Entry of AdGame SDK. {@link AdGame#init(Activity, OperateConfig, OpeInitedListener)} sets the
 * config and initializes the SDK.
 */
public class AdGame {
    /**
     * Init SDK with the given parameters. {@link OpeInitedListener#onInitFinished()} is invoked
     * when the initialization finishes.
     *
     * @param activity The instance of {@link Activity}.
     * @param config   The instance of {@link OperateConfig} with the appropriate settings or
     *                 values.
     * @param listener The listener with a {@link OpeInitedListener#onInitFinished()} callback for
     *                 initialization result.
     */
    public static void init(final Activity activity, final OperateConfig config,
                            final OpeInitedListener listener) {
        // Must run before init, because OperateCenter.init reads the config through getConfig()
        // and passes it on.
        OperateCenter.getInstance().setConfig(config);

        OperateCenter.getInstance().init(activity, new SimpleInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                // The success flag and user are dropped; a null listener throws here, at callback
                // time, not when init is called.
                listener.onInitFinished();
            }
        });
    }

    /**
     * Get version of Sdk.
     *
     * @return The version name of SDK at present.
     */
    public static String getVersion() {
        // Same value as SingleGame.getVersion; both read SdkProvider.getVersionName().
        return OperateCenter.getVersion();
    }
}
