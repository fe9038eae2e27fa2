/*
 * Sends a face verification outcome to the face-detector service: the params from
 * FaceVerifyManager are extended with the client's platform, id and group, the user and order
 * numbers from the args, and the FvResult fields, then posted, with the listener receiving a
 * CodeResponseModel.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

/**
 * 上传识别结果类
 */
class FaceDetectResultRequest {
    private static final String INDEX_RESULT_PATH = "/index-result.html";

    public static void postResult(final FvResult result,
                                  final FvClient client,
                                  final FaceVerifyArgs args,
                                  AlListener<CodeResponseModel> listener) {
        ChainedMap body = FaceVerifyManager.getInstance().copyParams();
        // isSuccess is sent as "1" or "0"; the other result fields go as they are held.
        body.chain("platform", String.valueOf(client.platform))
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", args.openApiUserId)
                .chain("orderNo", args.agreementNo)
                .chain("isSuccess", result.isSuccess() ? "1" : "0")
                .chain("liveRate", result.liveRate)
                .chain("similarity", result.similarity)
                .chain("error_domain", result.errorDomain)
                .chain("error_code", result.errorCode)
                .chain("error_desc", result.errorDesc)
                .chain("error_reason", result.errorReason);

        // The result path constant is appended to the service base to form the endpoint.
        Request.post()
                .api("https://service.gameapi.example/facedetector" + INDEX_RESULT_PATH)
                .body(body)
                .execute(CodeResponseModel.class, listener);
    }
}
