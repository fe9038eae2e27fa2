/*
 * Static entry point for face verification. startVerify initialises the manager, queryVerifyResult
 * looks up an order's state, and startFaceVerify runs the full chain. That chain pre-checks the
 * request, asks the manager for verify args, starts the face SDK through initSdk, and then hands
 * off to SdkLoginListener, whose path reports the result to the caller's StateCallback. The static
 * session tracker is shared with the listener classes, which record each stage on it, and its
 * verifying flag turns away a second start.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;

public class FaceVerifyFacade {
    public static JULLogger LOGGER = JUL.getLogger("FaceVerify");
    private static final FaceVerifyChecker precheck = new FaceVerifyChecker();

    /**
     * Package-visible so SdkLoginListener and SdkResultListener can record their stages on it.
     */
    static final FaceVerifyTracker session = new FaceVerifyTracker();

    public static String getVersion() {
        return FaceVerifyManager.getInstance().getVersion();
    }

    /**
     * 初始化 sdk 相关参数
     */
    public static void startVerify(Context context, FvClient client) {
        FaceVerifyManager.getInstance().init(context, client, new FaceVerifyOptions());
    }

    public static void queryVerifyResult(String orderNo, int type, final StateCallback callback) {
        final FaceVerifyManager manager = FaceVerifyManager.getInstance();
        // A failed pre-check answers the callback synchronously with its own code and message and
        // never reaches the manager.
        final AlResult<Void> precheckResult = precheck.validateClient(manager.getConfig(), orderNo);
        if (precheckResult.success()) {
            manager.query(orderNo, type, new AlListener<OrderCheckResponse>() {
                @Override
                public void onFinished(AlResult<OrderCheckResponse> result) {
                    final int code = result.code();
                    final OrderCheckResponse data = result.data();
                    // Codes 200 and 201 pass the order number from data. Other codes pass null, so
                    // data is not read for them.
                    if (code == 200) {
                        callback.onResult(code, result.message(), data.getOrderNo());
                    } else if (code == 201) {
                        callback.onResult(code, result.message(), data.getOrderNo());
                    } else {
                        callback.onResult(code, result.message(), null);
                    }
                }
            });
        } else {
            callback.onResult(precheckResult.code(), precheckResult.message(), null);
        }
    }

    /**
     * 启动认证流程，依次进行请求订单、启动 sdk、结果上报等流程，无需手动调用 {@link #queryVerifyResult(String, int, StateCallback)}
     * 获取结果
     */
    public static void startFaceVerify(final Activity activity, FvWorkOrder order, final StateCallback callback) {
        final FaceVerifyTracker tracker = session;
        // Returns without calling the callback, so this caller gets no answer at all.
        if (tracker.verifying) {
            LOGGER.e("Face Verify already in processing, ignore this time");
            return;
        }
        // The order is registered on the tracker before any check, so each stage below is recorded
        // against it.
        tracker.onNewOrder(order);
        tracker.onCheckStart();

        final FaceVerifyManager manager = FaceVerifyManager.getInstance();
        final FvClient client = manager.getConfig();
        {
            final AlResult<Void> precheckResult = precheck.validateRequest(activity, client, order);
            tracker.onCheckEnd(precheckResult);
            // On failure the callback receives the caller's own order number.
            if (!precheckResult.success()) {
                callback.onResult(precheckResult.code(), precheckResult.message(), order.orderNo);
                return;
            }
        }

        tracker.onFetchStart();
        manager.verify(order, new AlListener<FaceVerifyArgs>() {
            @Override
            public void onFinished(AlResult<FaceVerifyArgs> result) {
                tracker.onFetchEnd(result);

                final int code = result.code();
                // A 201 reply ends the flow with a localised message and a null order number, and
                // the SDK is not started.
                if (code == 201) {
                    String message = activity.getString(Res.string("fv_success_history"));
                    callback.onResult(code, message, null);
                    return;
                }

                if (code == 200) {
                    final FaceVerifyArgs args = result.data();
                    // This is the only branch in this class that clears verifying. 431 is this
                    // class's own code for incomplete args.
                    if (args == null || !args.isComplete()) {
                        tracker.verifying = false;
                        String message = activity.getString(Res.string("fv_error_3rd_args"));
                        callback.onResult(431, message, null);
                    } else {
                        initSdk(activity, client, args, callback);
                    }
                } else {
                    // Any other code passes the server's code and message with the order number.
                    callback.onResult(code, result.message(), order.orderNo);
                }
            }
        });
    }

    // 初始化 sdk
    private static void initSdk(Activity activity, FvClient client, FaceVerifyArgs args, StateCallback callback) {
        LOGGER.v("1.0 FaceVerify: init WbCloudFaceVerifySdk: {0}", args.faceId);
        // Records the SDK start on the tracker before the SDK call.
        session.onTxInit();

        WbCloudFaceVerifySdk wbFaceVerifySdk = WbCloudFaceVerifySdk.getInstance();
        // buildBundle takes the options object that the manager returns from getCallbacks, not a
        // new FaceVerifyOptions.
        Bundle bundle = args.buildBundle(FaceVerifyManager.getInstance().getCallbacks());
        // SdkLoginListener carries the args, activity, SDK instance, client and callback forward.
        // From here on, only that chain calls the callback.
        wbFaceVerifySdk.initSdk(activity, bundle, new SdkLoginListener(args, activity, wbFaceVerifySdk, client, callback));
    }
}
