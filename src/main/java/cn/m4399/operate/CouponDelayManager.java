/*
 * Holds two separate pieces of coupon state. One is the seconds left on the user's delayed coupon,
 * refreshed by request. The other is a map of coupon render states, loaded lazily from
 * preferences. The map is live: edits made through getDelays stay in memory until refresh writes
 * the whole map back.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The render states of coupons ("uid-couponNumber" to state) that the coupon pages sync to the
 * SDK, kept in the SDK preferences so they last across launches, and the delayed coupon the
 * floating ball announces.
 */
public class CouponDelayManager {
    private static final String KEY_DELAYS = "CouponDelayManager.KEY_DELAYS";
    private static final String DELAY_URL = "https://m.couponapi.example/openapiv2/gbcoupon-delay.html";
    private Map<String, Integer> delays;
    private int remainingSeconds;

    /**
     * Asks for the current user's delayed coupon; a code 200 answer holds the seconds left until
     * it can be received.
     */
    public void request(final AlListener<Response> listener) {
        Request.post().api(DELAY_URL).body(SdkProvider.getInstance().getUidParams())
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // remaining_time is read whenever a result object is present, whatever the
                        // code, and keeps its last value when absent. The listener always gets the
                        // raw result.
                        JSONObject json = result.data() == null ? null : result.data().json();
                        if (json != null && json.optJSONObject("result") != null) {
                            remainingSeconds = json.optJSONObject("result").optInt("remaining_time");
                        }
                        listener.onFinished(result);
                    }
                });
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public Map<String, Integer> getDelays() {
        // Loaded once per instance; preference changes made elsewhere afterwards are not reread.
        if (delays == null) {
            delays = new HashMap<>();
            try {
                JSONObject saved = new JSONObject(SdkPreference.get(KEY_DELAYS, "{}"));
                Iterator<String> keys = saved.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    delays.put(key, saved.optInt(key));
                }
            } catch (JSONException e) {
                // A parse failure leaves the keys read before it, or an empty map.
                e.printStackTrace();
            }
        }
        return delays;
    }

    /**
     * Saves the current states.
     */
    public void refresh() {
        // Overwrites the stored states with the whole current map.
        SdkPreference.set(KEY_DELAYS, new JSONObject(getDelays()).toString());
    }
}
