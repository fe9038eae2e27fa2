/*
 * Keeps one shared face verification setup. init stores the client and options and builds the base
 * params for the app's package. copyParams hands out copies of those params. query and verify pass
 * the current client to a new FaceCheckApi or FaceDetector on each call. init must come first:
 * before it, the client is null and the params are empty.
 */
package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;

/**
 * Holds the client, the options and the params shared by every face verification request, and
 * sends the order and query requests.
 */
public class FaceVerifyManager {
    // The version this module reports as "sdk" in the shared params (DetectorRequest).
    private static final String VERSION = "1.0.1-SNAPSHOT";

    private static final FaceVerifyManager INSTANCE = new FaceVerifyManager();

    private FvClient client;
    private FaceVerifyOptions options;
    private ChainedMap<String, String> params = new ChainedMap<>();

    private FaceVerifyManager() {
    }

    public static FaceVerifyManager getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Each init replaces the client and options and rebuilds the shared params for the app's own
     * package.
     */
    public void init(Context context, FvClient client, FaceVerifyOptions options) {
        this.client = client;
        this.options = options;
        // client and context are dereferenced here, so neither may be null.
        this.params = DetectorRequest.buildBaseParams(client.id, client.group, context.getPackageName());
    }

    public FvClient getConfig() {
        return client;
    }

    public FaceVerifyOptions getCallbacks() {
        return options;
    }

    /**
     * A fresh copy, so callers may add their fields without touching the shared params.
     */
    public ChainedMap<String, String> copyParams() {
        ChainedMap<String, String> copy = new ChainedMap<>();
        // Entries are copied one by one, and keys and values are strings, so later puts on either
        // map do not reach the other.
        copy.putAll(params);
        return copy;
    }

    public void query(String orderNo, int type, AlListener<OrderCheckResponse> listener) {
        new FaceCheckApi().requestCheck(client, orderNo, type, listener);
    }

    public void verify(FvWorkOrder order, AlListener<FaceVerifyArgs> listener) {
        new FaceDetector().detectFace(client, order, listener);
    }
}
