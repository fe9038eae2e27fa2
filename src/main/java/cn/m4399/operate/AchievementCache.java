/*
 * Keeps the current role's achievement list and the key of the role that was last initialized, and
 * posts signed requests to initialize a role, list its achievements and update steps.
 * initAchievements records that key and a write time. load (the list fetch) and queryAchievements
 * refuse with code 3 unless the request's key matches the recorded one. A successful step update
 * patches the matching entry of the cached list in place, and a later initialize makes the cached
 * list count as expired. Every request body is the params' rawData object with account fields
 * added by appendAccountInfo, then signed by SdkSession.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.DataListener;
import cn.m4399.operate.support.data.TimedDataAsync;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementCache extends TimedDataAsync<List<AchievementDetail>> {

    // 格式为 【serverId+roleId+uid】
    String cachedKey = "";
    /**
     * Set when an initialize request succeeds; isExpired compares it with fetchTime.
     */
    long writeTime;
    /**
     * Set whenever a list response arrives, whether it succeeded or not.
     */
    long fetchTime;
    /**
     * Assigned on every list response, so after a failed fetch it holds whatever rsp.data()
     * returned; queryAchievements edits entries of its achievements list in place.
     */
    AchievementData cachedData;

    public AchievementCache() {
        // 30 * 1000L is 30 000 ms, handed to TimedDataAsync; isExpired consults the superclass
        // rule in addition to the init and fetch times.
        super(30 * 1000L);
    }

    @Override
    protected boolean isExpired() {
        // The list counts as expired when it was fetched before the latest successful initialize
        // (for example fetchTime 1000 and writeTime 1500), or when the superclass reports it as
        // expired.
        return fetchTime < writeTime || super.isExpired();
    }

    @Override
    protected void load(final ChainedMap<String, Object> params, final DataListener<List<AchievementDetail>> callback) {
        // The list can only be read for the role that initialize recorded; a different server,
        // role or uid yields code 3 without any request.
        if (!matchesAccount(keyOf(params))) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }
        final AlListener<AchievementData> getListener = new AlListener<AchievementData>() {
            @Override
            public void onFinished(AlResult<AchievementData> rsp) {
                // Stamped before the success check, so a failed fetch also passes isExpired's
                // first test.
                fetchTime = System.currentTimeMillis();
                cachedData = rsp.data();
                if (rsp.success()) {
                    // A code of 200 is reported to the caller as 0; other success codes pass
                    // through unchanged. Event 151 follows only on success.
                    callback.onFinished(rsp.code() == 200 ? 0 : rsp.code(), rsp.message(), cachedData.achievements);
                    EventReporter.report(151);
                } else {
                    callback.onFinished(rsp.code(), rsp.message(), null);
                }
            }
        };
        try {
            // appendAccountInfo changes the rawData object inside params, so the signed body
            // carries gamekey, cert_hash, version, uid and state alongside the role fields.
            Request.post()
                    .api("https://archive.4399api.com/achievement/list")
                    .body(SdkSession.INSTANCE.buildSignedParams(appendAccountInfo(params).toString()))
                    .execute(AchievementData.class, getListener);
        } catch (GeneralSecurityException e) {
            // Signing failures and JSON failures both surface as code 3 with the same decode-error
            // message.
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    public boolean matchesAccount(String ofAccount) {
        // An empty key falls back to "00" + current uid.
        if (TextUtils.isEmpty(ofAccount)) {
            final String currentAccount = OperateCenter.getInstance().getCurrentAccount().getUid();
            ofAccount = "00" + currentAccount;
        }
        // Exact string comparison. By this point the argument is never empty, while cachedKey
        // starts empty, so the result is always false until an initialize succeeds.
        return cachedKey.equals(ofAccount);
    }

    public void initAchievements(final ChainedMap<String, Object> params, final DataListener<Void> callback) {
        // A role that is already recorded short-circuits with code 0 and the success message, and
        // no request is sent.
        if (matchesAccount(keyOf(params))) {
            // 已经初始化过
            callback.onFinished(0,
                    Res.getString(Res.string("m4399_ope_achievement_success_init")), null);
            return;
        }
        final JSONObject rawData = params.optJSONObject("rawData");
        final AlListener<Response> postListener = new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> rsp) {
                if (rsp.success()) {
                    // The key is recorded only on success, so a failed initialize keeps the
                    // previous role's key, and list or step calls for the new role keep returning
                    // code 3.
                    cachedKey = keyOf(params);
                    // This makes writeTime newer than the last fetchTime, so isExpired treats the
                    // cached list as stale.
                    writeTime = System.currentTimeMillis();
                    final int code = rsp.data().json().optInt("code");
                    // A body code of 126 skips the event 148 report; any other body code reports
                    // it with the role's rawData.
                    if (code != 126) {
                        EventReporter.reportWithExtra(148, rawData.toString());
                    }
                    callback.onFinished(rsp.code() == 200 ? 0 : rsp.code(), rsp.message(), null);
                } else {
                    callback.onFinished(rsp.code(), rsp.message(), null);
                }
            }
        };

        try {
            Request.post()
                    .api(params.optString("post_url", ""))
                    .body(SdkSession.INSTANCE.buildSignedParams(appendAccountInfo(params).toString()))
                    .execute(postListener);
        } catch (GeneralSecurityException e) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    public void queryAchievements(final ChainedMap<String, Object> params, final DataListener<Void> callback) {
        // Step updates are refused for any role other than the initialized one.
        if (!matchesAccount(keyOf(params))) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_achievement_error_not_init")), null);
            return;
        }
        try {
            // The id is read before the request so that the callback can find the cached entry to
            // update.
            final JSONObject rawData = params.optJSONObject("rawData");
            final String achievementId = rawData.optString("achievement_id");
            final AlListener<AchievementDetailModel> postListener = new AlListener<AchievementDetailModel>() {
                @Override
                public void onFinished(AlResult<AchievementDetailModel> rsp) {
                    if (rsp.success()) {
                        final AchievementDetailModel data = rsp.data();
                        // The cached list is patched only when a list has been fetched and the
                        // response carries both personal and rarity data; the caller gets the
                        // result code either way.
                        if (cachedData != null && cachedData.achievements != null && data != null
                                && data.personalAchieve != null && data.rarityStatistics != null){
                            EventReporter.reportWithExtra(149, rawData.toString());
                            final String time = data.personalAchieve.achieveTime;
                            // 成就已达成时额外上报
                            if (!TextUtils.isEmpty(time) && !"0".equals(time)) {
                                EventReporter.reportWithExtra(150, rawData.toString());
                            }
                            // Linear search by id; only the first match is replaced, and an id
                            // that is not found leaves the cache untouched.
                            for (int i = 0; i < cachedData.achievements.size(); ++i) {
                                final AchievementDetail achievement = cachedData.achievements.get(i);
                                if (achievement.id.equals(achievementId)) {
                                    achievement.personalAchieve = data.personalAchieve;
                                    achievement.rarityStatistics = data.rarityStatistics;
                                    break;
                                }
                            }
                        }
                        callback.onFinished(rsp.code() == 200 ? 0 : rsp.code(), rsp.message(), null);
                    } else {
                        callback.onFinished(rsp.code(), rsp.message(), null);
                    }
                }
            };

            Request.post()
                    .api((String)params.get("post_url"))
                    .body(SdkSession.INSTANCE.buildSignedParams(appendAccountInfo(params).toString()))
                    .execute(AchievementDetailModel.class, postListener);
        } catch (GeneralSecurityException e) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        } catch (JSONException e) {
            callback.onFinished(3,
                    Res.getString(Res.string("m4399_ope_game_service_error_decode")), null);
        }
    }

    /**
     * Concatenates server_id, role_id and uid without separators, so "s1", "r2" and uid "77" give
     * "s1r277". As a side effect, the account fields are written into rawData. A JSONException
     * leaves the key empty.
     */
    public String keyOf(ChainedMap<String, Object> params) {
        String keyValue = "";
        try {
            final JSONObject jsonObject = appendAccountInfo(params);
            keyValue = jsonObject.optString("server_id") + jsonObject.optString("role_id") + jsonObject.optString("uid");
        } catch (JSONException e) {

        }

        return keyValue;
    }

    public JSONObject appendAccountInfo(ChainedMap<String, Object> params) throws JSONException {
        // org.json's put returns the same object, so the chain adds five fields to the caller's
        // own rawData and returns it; repeated calls overwrite the same keys with the current
        // account values.
        return params.optJSONObject("rawData").put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                .put("state", OperateCenter.getInstance().getCurrentAccount().getState());
    }
}
