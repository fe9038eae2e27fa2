// Stand-in for the Tencent face verification SDK class
// com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus: the face SDK is not served by any
// registry; only the verification mode the callers name is here.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
