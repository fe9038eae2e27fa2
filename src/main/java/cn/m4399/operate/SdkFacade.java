/*
 * Static entry points that forward to the face-verify facade and manager without adding logic of
 * their own.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class SdkFacade {

    /**
     * Returns the face-verify manager's version string.
     */
    public static String getSessionKey() {
        return FaceVerifyManager.getInstance().getVersion();
    }

    public static void initWithConfig(Context ctx, FvClient client) {
        FaceVerifyFacade.startVerify(ctx, client);
    }

    public static void startAction(String state, int retryCount, StateCallback callback) {
        FaceVerifyFacade.queryVerifyResult(state, retryCount, callback);
    }

    public static void startFlow(Activity ctx, FvWorkOrder order, StateCallback callback) {
        FaceVerifyFacade.startFaceVerify(ctx, order, callback);
    }


    /**
     * Initializes the client on the application context with the game key and the fixed value "2",
     * then starts the flow with an order built from the access key and user id; initialization
     * runs first.
     */
    public static void startWithParams(Activity ctx, String gameKey, String accessKey, String userId, StateCallback callback) {
        initWithConfig(ctx.getApplicationContext(),
            new FvClient(gameKey, "2"));
        startFlow(ctx, new FvWorkOrder(accessKey, userId), callback);
    }
}
