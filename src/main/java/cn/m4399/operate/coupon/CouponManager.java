/*
 * Process-wide singleton that holds coupon popup state: the last CouponResponse, the optional
 * result listener, the current coupon type, a count of parsed popups and the event subscriber.
 * requestPopup posts the user's uid params with the stored connects value. On success it replaces
 * the subscriber, stores the response, shows the VIP coupon and reports hidden coupons; on failure
 * it stores an empty response and shows the startup ad instead. CouponSubscriber toggles
 * popupEnabled through bus events, and canShowPopup also requires a valid user.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.StartupAdHelper;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONObject;

public class CouponManager {
    private static final CouponManager INSTANCE = new CouponManager();
    private static final String POPUP_URL = "https://service.example/openapiv2/gbcoupon-popup.html";
    private int couponType;
    private CouponResponse response;
    private OpeResultListener resultListener;
    private boolean enabled;
    /**
     * Raised by CouponResponse.parse once per parsed popup entry, and set back to 0 only after the
     * hidden-coupon report is sent.
     */
    private int popupCount;
    private CouponSubscriber subscriber;
    
    // Default is enabled
    private boolean popupEnabled = true;

    public static CouponManager getInstance() {
        return INSTANCE;
    }

    /**
     * Skips the report when no popups were counted; without a hidden block it sends zeros and
     * "[]". If building the JSON throws, the count is kept and is reported with the next response.
     */
    private void reportHiddenCoupons() {
        if (popupCount <= 0) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("pop_num", popupCount);

            CouponResponse.HiddenCoupons hiddenCoupons = getResponse().hiddenInfo;
            data.put("hidden_popup_num", null == hiddenCoupons ? 0 : hiddenCoupons.popupNum);
            data.put("hidden_coupon_num", null == hiddenCoupons ? 0 : hiddenCoupons.couponNum);
            data.put("hidden_coupon_ids", null == hiddenCoupons ? "[]" : hiddenCoupons.couponIds);
            data.put("hidden_coupon_names", null == hiddenCoupons ? "[]" : hiddenCoupons.couponNames);

            EventReporter.reportWithExtra(180, data.toString());
            popupCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setResultListener(OpeResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void countPopup() {
        popupCount++;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getConnectsKey() {
        return CouponResponse.getConnectsKey();
    }

    void setPopupEnabled(boolean enabled) {
        this.popupEnabled = enabled;
    }

    void requestPopup() {
        // The uid params must be a ChainedMap; connects is the per-user value that
        // CouponResponse.isSuccess saved earlier, or "" when none is stored.
        ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("connects", SdkPreference.get(CouponResponse.getConnectsKey(), ""));
        Request.post().api(POPUP_URL)
                .body(params).execute(CouponResponse.class, new AlListener<CouponResponse>() {
            @Override
            public void onFinished(AlResult<CouponResponse> data) {
                if (data.success()) {
                    // The subscriber is created only on success. On failure, unsubscribe() would
                    // throw because subscriber is still null.
                    // A subscriber left by an earlier login that ended with popups off goes first.
                    if (subscriber != null) {
                        subscriber.unregister();
                    }
                    subscriber = new CouponSubscriber();
                    subscriber.register();
                    // The response must be assigned before reportHiddenCoupons, which reads
                    // hiddenInfo through getResponse().
                    response = data.data();

                    VipCouponDialogs.showVipCoupon();
                    reportHiddenCoupons();
                } else {
                    // Leaves an empty, non-null response after a failure, so getResponse() callers
                    // see no popup data instead of the previous user's.
                    response = new CouponResponse();
                    StartupAdHelper.showAd(SdkProvider.getInstance().getActivity());
                }
            }
        });
    }

    CouponResponse getResponse() {
        return response;
    }

    OpeResultListener getResultListener() {
        return resultListener;
    }

    /**
     * Both the bus-driven flag and a valid user are needed.
     */
    boolean canShowPopup() {
        return popupEnabled && SdkProvider.getInstance().isUserValid();
    }

    void unsubscribe() {
        subscriber.unregister();
    }

    /**
     * Read by CouponSubscriber to pick the next popup and by CouponViewHolder to size names.
     */
    int getCouponType() {
        return couponType;
    }

    void setCouponType(int couponType) {
        this.couponType = couponType;
    }
}
