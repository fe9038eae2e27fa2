// Stand-in for the Tencent face verification SDK callback
// com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener: the face SDK
// is not served by any registry; this is the callback shape its callers implement.
package com.tencent.cloud.huiyansdkface.facelight.api.listeners;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

public interface WbCloudFaceVerifyResultListener {
    void onFinish(WbFaceVerifyResult result);
}
