/*
 * Fetches default entry label arguments from the label-index API and caches them in a static
 * field. Once a value is cached, later calls answer at once with AlResult.OK and send no request.
 * A response counts as successful only when its code is 200 and its result is not null, and parse
 * then reads the fallback_args object.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

public class LabelIndexLoader {
    static JSONObject fallbackArgs;

    public static void loadEnterLabel(final AlListener<JSONObject> listener) {
        // A cached null counts as empty, so a success whose fallback_args is missing leads the
        // next call to request again.
        if (fallbackArgs != null) {
            listener.onFinished(new AlResult<>(AlResult.OK, fallbackArgs));
            return;
        }

        final ChainedMap<String, String> params = getPayProvider().getUidParams();
        // The request body is the user's uid params with the fixed label key added.
        params.put("key", "sdk_enter_default");

        Request.post()
                .api("https://m.openapi.example/openapiv2/label-index.html")
                .loggable(ActionHelper.LOGGER)
                .body(params)
                .execute(LabelResponse.class, new AlListener<LabelResponse>() {
                    @Override
                    public void onFinished(AlResult<LabelResponse> gateway) {
                        // On failure the listener is never called, and the cache stays unset.
                        if (gateway.success()) {
                            fallbackArgs = gateway.data().fallbackArgs;
                            listener.onFinished(new AlResult<>(AlResult.OK, fallbackArgs));
                        }
                    }
                });
    }

    private static SdkProvider getPayProvider() {
        return SdkProvider.getInstance();
    }

    private static class LabelResponse implements ResponseModel {
        private JSONObject fallbackArgs;

        @Override
        public boolean isSuccess(int errorCode, JSONObject root) {
            return root.optInt("code") == 200 && !root.isNull("result");
        }

        @Override
        public void parse(JSONObject root) {
            fallbackArgs = root.optJSONObject("fallback_args");
        }
    }
}
