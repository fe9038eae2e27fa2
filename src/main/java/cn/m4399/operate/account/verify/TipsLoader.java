/*
 * Fetches a tip string for a key by posting the SDK's uid parameters plus the key, and passes the
 * "tips" field to the listener.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

public class TipsLoader {
    static void fetchTips(String key, final AlListener<String> listener) {
        Request.post().api("https://api.sdk-vendor.example/openapiv2/label-index.html")
                .body(SdkProvider.getInstance().getUidParams().chain("key", key))
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // The listener is called only on a successful request with code 200; after
                        // any failure it never hears back.
                        if (result.success() && result.code() == 200) {
                            listener.onFinished(new AlResult<>(AlResult.OK, result.data().json().optString("tips")));
                        }
                    }
                });
    }
}
