/*
 * Fetches the coupons for a payment amount and keeps the latest parsed answer for lookups.
 * requestCoupons posts the user's uid params plus state and money, and CouponListResponse.parse
 * sorts the reply into usable and unusable lists. On success the instance's result is replaced
 * before the caller's listener is told. findCoupon and hasUsableCoupons read that shared result,
 * so they see empty lists until a request succeeds and keep the old lists after a failed one.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponList {

    private static final String COUPON_LIST_URL = "https://api.example/openapiv2/pay-couponList.html";

    /**
     * Response model for the coupon list call; both lists start empty, so readers never meet a
     * null list.
     */
    public static class CouponListResponse implements ResponseModel {
        public List<Coupon> usableList = new ArrayList<>();
        public List<Coupon> unusableList = new ArrayList<>();
        public Coupon best; // It's usable too.

        @Override
        public boolean isSuccess(int index, JSONObject raw) {
            // A reply counts as successful only when its numeric code is 200; a missing code reads
            // as 0 and fails.
            return raw.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject mini) {
            if (mini == null)
                return;

            JSONObject bestObj;
            // The best coupon is kept in its own field and is also put first in usableList, so
            // findCoupon can return it. If the same id is repeated in a later list, the earlier
            // entry is matched first.
            if ((bestObj = mini.optJSONObject("best")) != null) {
                Coupon best = new Coupon();
                best.fill(bestObj);
                this.best = best;
                usableList.add(best);
            }

            JSONArray usableArray;
            if ((usableArray = mini.optJSONArray("useAbleList")) != null && usableArray.length() > 0)
                for (int i = 0; i < usableArray.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fill(usableArray.optJSONObject(i));
                    usableList.add(coupon);
                }

            JSONArray usableArrayV;
            // Entries from vipUseAbleList are merged into the same usableList after the ordinary
            // ones, giving the order best, then useAbleList, then vipUseAbleList.
            if ((usableArrayV = mini.optJSONArray("vipUseAbleList")) != null && usableArrayV.length() > 0)
                for (int i = 0; i < usableArrayV.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fill(usableArrayV.optJSONObject(i));
                    usableList.add(coupon);
                }

            JSONArray unusableArray;
            if ((unusableArray = mini.optJSONArray("unUseAbleList")) != null && unusableArray.length() > 0)
                for (int i = 0; i < unusableArray.length(); i++) {
                    Coupon coupon = new Coupon();
                    coupon.fill(unusableArray.optJSONObject(i));
                    unusableList.add(coupon);
                }
        }
    }

    public CouponListResponse result = new CouponListResponse();

    /**
     * Request the coupon list for a payment.
     *
     * @param money   to pay
     * @param handler notified when the request finishes
     */
    public void requestCoupons(final int money, final AlListener<Void> handler) {
        final Map<String, String> param = SdkProvider.getInstance().getUidParams();
        param.put("state", SdkProvider.getInstance().getUser().state);
        param.put("money", String.valueOf(money));

        Request.post().api(COUPON_LIST_URL)
                .loggable(PayDispatch.LOGGER)
                .body(param)
                .execute(CouponListResponse.class, new AlListener<CouponListResponse>() {
                    @Override
                    public void onFinished(AlResult<CouponListResponse> result) {
                        // A failed request leaves the previous result in place.
                        if (result.success()) {
                            CouponList.this.result = result.data();
                        }

                        // The listener receives only the status, not the data; callers read the
                        // coupons through getResult or findCoupon.
                        handler.onFinished(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * Find a usable coupon by its id.
     * <p>
     * NOTE: only support to search in usable coupons.
     *
     * @param id of a coupon
     * @return not null if found.
     */
    public Coupon findCoupon(String id) {
        // Linear search by id over usableList only. TextUtils.equals also treats two null ids as
        // equal.
        for (Coupon coupon : result.usableList)
            if (TextUtils.equals(id, coupon.id))
                return coupon;

        return null;
    }

    public CouponListResponse getResult() {
        return result;
    }

    public boolean hasUsableCoupons() {
        return result.usableList.size() > 0;
    }
}
