/*
 * Fetches the screen-recording tips and share time and keeps the first successful result in a
 * static cache. Later calls are answered from the cache on the caller's thread, without a request.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * 录屏配置
 */
public class ScreencapConfig {
    /**
     * Stays null after a failure, so the next fetch tries again. Calls made before the first
     * answer each send their own request.
     */
    private static ScreencapResult cache;

    public static class ScreencapResult implements ResponseModel {
        // 录屏编辑提示
        public String editTips;
        // 录屏分享提示
        public String shareTips;
        // 录屏分享时间
        public int shareTime;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs "code" equal to 200 and a non-empty "result".
            return new JSONLint().
                    same(200, "code").
                    notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString and optInt give "" and 0 for missing keys.
            editTips = json.optString("video_edit_tips");
            shareTips = json.optString("video_share_tips");
            shareTime = json.optInt("video_share_time");
        }
    }

    public static void fetch(final AlListener<ScreencapResult> listener) {
        if (cache == null) {
            Request.post().
                    api("https://m.sdkapi.example/openapiv2/label-index.html").
                    loggable(RecordHelper.logger).
                    body(SdkProvider.getInstance().getUidParams().chain("key", "sdk_msg_screencap")).
                    execute(ScreencapResult.class, new AlListener<ScreencapResult>() {
                        @Override
                        public void onFinished(AlResult<ScreencapResult> result) {
                            if (result.success()) {
                                // The listener runs before the cache is set, so a fetch made
                                // inside it still goes to the network.
                                listener.onFinished(result);
                                cache = result.data();
                            } else {
                                // A failure is replaced by a bare BAD result, which drops the
                                // original code and message.
                                listener.onFinished(new AlResult<>(AlResult.BAD));
                            }
                        }
                    });
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, cache));
        }
    }
}
