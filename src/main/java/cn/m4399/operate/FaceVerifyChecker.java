/*
 * Returns AlResult.OK or the first check that fails. validateRequest checks the activity first,
 * then the client and order number through validateClient, then the uid. So an invalid activity
 * reports 411 even when the client is also missing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlResult;

/**
 * Checks made before any face verification request is sent. A failed check carries the code and
 * message the caller's StateCallback receives.
 */
class FaceVerifyChecker {

    AlResult<Void> validateClient(FvClient client, String orderNo) {
        // A client that is null or has an empty id yields 301, the one code here that is not 411.
        if (client == null || TextUtils.isEmpty(client.id)) {
            return new AlResult<>(StatusCodes.CODE_301, false, "face verify client is not initialized");
        }
        if (TextUtils.isEmpty(orderNo)) {
            return new AlResult<>(StatusCodes.CODE_411, false, "face verify order number is empty");
        }
        return AlResult.OK;
    }

    AlResult<Void> validateRequest(Activity activity, FvClient client, FvWorkOrder order) {
        if (!AlChecker.isActivityValid(activity)) {
            return new AlResult<>(StatusCodes.CODE_411, false, "face verify activity is not valid");
        }
        // order is dereferenced here, so it must not be null.
        AlResult<Void> result = validateClient(client, order.orderNo);
        if (!result.success()) {
            return result;
        }
        if (TextUtils.isEmpty(order.uid)) {
            return new AlResult<>(StatusCodes.CODE_411, false, "face verify uid is empty");
        }
        return AlResult.OK;
    }
}
