/*
 * Fetches a list of achievement details for the current account and reports it, or an error code,
 * to a DataListener; the constructor passes 30000L to TimedDataAsync, which calls load. load reads
 * a target URL and a "rawData" JSON object from the passed map, buildPostBody adds game and
 * account fields to that object, and SdkSession signs the resulting string before Request posts
 * it. The parsed AchievementData from each callback is kept in lastResponse.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementFetcher extends TimedDataAsync<List<AchievementDetail>> {

    /**
     * Overwritten on every request callback, whether or not the request succeeded.
     */
    AchievementData lastResponse;

    public AchievementFetcher() {
        super(30000L);
    }

    @Override
    protected void load(final ChainedMap<String, Object> data, final DataListener<List<AchievementDetail>> cbCode) {
        try {
            // A missing post_url gives an empty string, which is still passed to Request.
            String url = data.optString("post_url", "");
            String content = buildPostBody(data);
            Map<String, String> postData = SdkSession.INSTANCE.buildSignedParams(content);

            Request.post().api(url).body(postData).execute(AchievementData.class, new AlListener<AchievementData>() {

                @Override
                public void onFinished(AlResult<AchievementData> result) {
                    // Stored before the success check, so a failed request also replaces the
                    // previous value.
                    lastResponse = result.data();
                    if (result.success()) {
                        // A result code of 200 is reported as 0; any other code on success passes
                        // through unchanged, e.g. 201 stays 201.
                        cbCode.onFinished(result.code() == 200 ? 0 : result.code(),
                                result.message(), lastResponse.achievements);
                    } else {
                        // Failures report code 3 with no list, the same code the two catch blocks
                        // use.
                        cbCode.onFinished(3,
                                result.message(), null);
                    }
                }
            });
        } catch (GeneralSecurityException e) {
            // Signing errors and a missing or bad rawData both end here with code 3 and the same
            // decode-error string.
            cbCode.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            cbCode.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }

    }

    private String buildPostBody(ChainedMap<String, Object> mExtra) throws JSONException {
        // rawData must be present, otherwise this throws a JSONException that load reports with
        // code 3.
        JSONObject rawData = mExtra.optJSONObject("rawData");
        if (rawData == null) {
            throw new JSONException("rawData missing");
        }
        // JSONObject.put changes rawData in place and returns it, so the map's rawData keeps these
        // fields after the call, and any existing key of the same name is overwritten.
        return rawData
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState())
                .toString();
    }


}
