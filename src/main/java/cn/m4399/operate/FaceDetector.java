/*
 * Starts a face verification request. It merges the verification manager's base parameters with
 * client and work-order fields and posts them, handing the parsed FaceVerifyArgs to the listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

public class FaceDetector {
    private static final String INDEX_PATH = "/index.html";

    public void detectFace(FvClient client, FvWorkOrder order, AlListener<FaceVerifyArgs> listener) {
        String url = "https://service.sdkapi.example/facedetector" + INDEX_PATH;

        ChainedMap params = FaceVerifyManager.getInstance().copyParams();
        params.chain("platform", String.valueOf(client.platform)).
                chain("appid", client.id).
                chain("group", client.group).
                chain("uid", order.uid).
                chain("orderNo", order.orderNo).
                chain("passthrogh", order.getPassthrough()).
                chain("time", String.valueOf(System.currentTimeMillis()));

        Request.post().api(url).body(params).execute(FaceVerifyArgs.class, listener);
    }
}
