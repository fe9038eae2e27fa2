/*
 * Tracks one face verification order through its steps and builds a MonitorReporter event for each
 * step. onNewOrder must run first, since every report reads the stored config's uid and order
 * number. The verifying flag turns on with a new order, follows the success of the check, fetch
 * and login steps, and is cleared when verification ends. The start events only print their
 * request instead of sending it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.ActivityLifecycle;

class FaceVerifyTracker implements ActionNames {
    private static final String FACE_VERIFY_ACTIVITY =
            "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity";

    /**
     * Not touched by onTxInit or any of the start callbacks.
     */
    boolean verifying;
    FvWorkOrder config;

    /**
     * Requires config to have been set by onNewOrder, because MonitorReporter.create reads its
     * fields directly.
     */
    private MonitorReporter createReport(String action) {
        return MonitorReporter.create(action, this.config);
    }

    void onNewOrder(FvWorkOrder config) {
        verifying = true;
        this.config = config;
        createReport("action_fv_new_order").report();
    }

    public void onCheckStart() {
        createReport("action_fv_check_start").printReport();
    }

    public void onCheckEnd(AlResult<Void> result) {
        verifying = result.success();
        createReport("action_fv_check_end").setResult(result).report();
    }

    public void onFetchStart() {
        createReport("action_fv_fetch_start").printReport();
    }

    public void onFetchEnd(AlResult<FaceVerifyArgs> result) {
        verifying = result.success();
        createReport("action_fv_fetch_end").setResult(result).report();
    }

    public void onTxInit() {
        createReport("action_tx_init").report();
    }

    public void onTxLogin(FaceVerifyArgs params, FvResult result) {
        verifying = result.isSuccess();
        createReport("action_tx_login")
                .addParams(params.toParams())
                .addParams(result.toChainedMap())
                .report();
    }

    public void onTxFaceVerifyStart(Activity hostActivity) {
        createReport("action_tx_fv_start").printReport();

        // One-shot lifecycle callback: it waits for the first created activity whose class name
        // equals FACE_VERIFY_ACTIVITY, reports that the camera screen opened, then unregisters
        // itself, so later activities trigger nothing.
        hostActivity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
                if (FACE_VERIFY_ACTIVITY.equals(activity.getClass().getName())) {
                    createReport("action_tx_open_camera").report();

                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    public void onTxFaceVerifyEnd(FaceVerifyArgs params, FvResult result) {
        createReport("action_tx_fv_end")
                .addParams(params.toParams())
                .addParams(result.toChainedMap())
                .report();
        // Cleared after reporting whatever the result, unlike the other steps, which copy their
        // success.
        verifying = false;
    }
}
