/*
 * Posts the user's uid parameters plus the user's state to the custom prompt api. The callback
 * gets a filtered result: either the server's own result with its JSONModel, or a bare BAD result
 * with no data, so testing success is enough.
 */
package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Fetches the custom prompt the floating ball shows as a bubble: time (marks it seen once), title,
 * content, url and enterUc (open the url in the user center rather than a browser).
 */
class CustomPromptRequest {
    private static final String CUSTOM_PROMPT_URL = "https://m.api.example/openapiv2/assist-prompt.html";

    void request(final AlListener<JSONModel> callback) {
        // The post body is the uid parameters with the user's state added under "state".
        ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams()
                .chain("state", SdkProvider.getInstance().getUser().state);

        Request.post()
                .api(CUSTOM_PROMPT_URL)
                .loggable(FabController.logger)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> res) {
                        // Only code 200 carries a prompt; anything else reports BAD.
                        if (res.success() && res.code() == 200) {
                            // The original result is handed on unchanged, with its JSONModel.
                            callback.onFinished(res);
                        } else {
                            callback.onFinished(new AlResult<JSONModel>(AlResult.BAD));
                        }
                    }
                });
    }
}
