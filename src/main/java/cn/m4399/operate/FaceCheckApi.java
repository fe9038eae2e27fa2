/*
 * Posts a signed check request for a user's result. The form body carries the client's platform,
 * group and app id, the validity and the uid, followed by a signature and the time it was made.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

class FaceCheckApi {

    private static final String CHECK_PATH = "/api-check.html";

    // 查询检测结果
    public void requestCheck(FvClient client, String uid, int validity, AlListener<OrderCheckResponse> listener) {
        ChainedMap<String, String> body = new ChainedMap<>();
        body.chain("platform", String.valueOf(client.platform))
                .chain("group", client.group)
                .chain("appid", client.id)
                .chain("validity", String.valueOf(validity))
                .chain("uid", uid);

        // sign
        String httpTime = String.valueOf(System.currentTimeMillis());
        // The signature covers the path, the five fields and the time, and it is computed before
        // sign and time are added to the body.
        String sign = DetectorRequest.sign(CHECK_PATH, body, client.secret, httpTime);

        body.chain("sign", sign).chain("time", httpTime);

        Request.post().api("https://service.facecheck.example/facedetector/api-check.html")
                .body(body)
                .execute(OrderCheckResponse.class, listener);
    }
}
