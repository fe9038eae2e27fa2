/*
 * Network model for the popup request. isSuccess saves any connects object under a per-user key,
 * then accepts only code 200 with a non-empty result. parse reads entries under the keys "0", "1",
 * ..., stores each one by its type and counts each as a popup on CouponManager, and then loads the
 * hidden block. CouponConfig and CouponItem parse one popup's settings and coupon list.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponResponse implements ResponseModel {

    /**
     * The uid in the key keeps each user's connects value separate.
     */
    static String getConnectsKey() {
        return "key_coupon_connects_" + SdkProvider.getInstance().getUser().uid;
    }

    static final int TYPE_2 = 2;
    static final int TYPE_3 = 3;
    static final int TYPE_4 = 4;
    static final int TYPE_5 = 5;

    AccumulatedCoupon.CouponInfo type5Info;
    CouponLoginReminder.ExpiringCouponInfo type4Info;
    VipCouponDialogs.VipCouponInfo type2Info;
    HiddenCoupons hiddenInfo;
    NewCouponDialogs.NewCouponInfo primaryCoupons;
    NewCouponDialogs.NewCouponInfo secondaryCoupons;

    static class HiddenCoupons {
        int popupNum;
        int couponNum;
        JSONArray couponIds;
        JSONArray couponNames;

        void load(JSONObject hidden) {
            popupNum = hidden.optInt("popup_num");
            couponNum = hidden.optInt("coupon_num");
            couponIds = hidden.optJSONArray("coupon_ids");
            couponNames = hidden.optJSONArray("coupon_names");
        }
    }

    @Override
    public boolean isSuccess(int status, JSONObject content) {
        JSONObject connects = content.optJSONObject("connects");
        if (null != connects) {
            // Stored before the code check, so it is saved even when the response is then
            // rejected.
            SdkPreference.set(getConnectsKey(), String.valueOf(connects));
        }
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(content);
    }

    @Override
    public void parse(JSONObject obj) {
        // obj.length() counts every key, including "hidden": with keys "0", "1" and "hidden" the
        // loop tries "0", "1" and "2", and skips "2" because it is missing.
        for (int i = 0; i < obj.length(); i++) {
            JSONObject js = obj.optJSONObject(String.valueOf(i));
            if (null == js) {
                continue;
            }
            switch (js.optInt("type")) {
                // A later entry of the same type replaces the stored one, but countPopup still
                // runs for each entry.
                case TYPE_2:
                    type2Info = new VipCouponDialogs.VipCouponInfo();
                    type2Info.parse(js);
                    CouponManager.getInstance().countPopup();
                    break;
                // The first type-3 entry becomes primary; every later one overwrites secondary, so
                // three type-3 entries count three popups but keep two.
                case TYPE_3:
                    if (primaryCoupons == null) {
                        primaryCoupons = new NewCouponDialogs.NewCouponInfo();
                        primaryCoupons.parse(js);
                        CouponManager.getInstance().countPopup();
                    } else {
                        secondaryCoupons = new NewCouponDialogs.NewCouponInfo();
                        secondaryCoupons.parse(js);
                        CouponManager.getInstance().countPopup();
                    }
                    break;
                case TYPE_4:
                    type4Info = new CouponLoginReminder.ExpiringCouponInfo();
                    type4Info.parse(js);
                    CouponManager.getInstance().countPopup();
                    break;
                case TYPE_5:
                    type5Info = new AccumulatedCoupon.CouponInfo();
                    type5Info.parse(js);
                    CouponManager.getInstance().countPopup();
                    break;
                default:
                    break;
            }
        }

        JSONObject hidden = obj.optJSONObject("hidden");
        if (null != hidden) {
            hiddenInfo = new HiddenCoupons();
            hiddenInfo.load(hidden);
        }
    }

    static class CouponConfig {
        JSONObject config;
        ArrayList<CouponItem> coupons = new ArrayList<>();
        int getType;
        List<String> couponNameList = new ArrayList<>();
        String title;
        boolean hasCloseButton;
        String buttonName;
        String buttonFunc;
        String buttonUrl;
        int buttonType;
        String useButtonName;
        String tipsName;
        String tipsCouponMoney;
        String tipsFunc;
        String tipsUrl;

        void parse(JSONObject content) {
            config = content.optJSONObject("config");
            // Only the parity is kept: 3 gives 1, 4 gives 0, and in Java -3 gives -1.
            getType = content.optInt("get_type") % 2;
            if (null != config) {
                title = config.optString("title");

                JSONArray jsonBtnArray = config.optJSONArray("buttons");
                if (jsonBtnArray != null && jsonBtnArray.optJSONObject(0) != null) {
                    // Only the first button is read, and only when it is an object.
                    JSONObject jsonBtn = jsonBtnArray.optJSONObject(0);
                    buttonName = jsonBtn.optString("name");
                    buttonFunc = jsonBtn.optString("func");
                    buttonUrl = jsonBtn.optString("url");
                }

                // The close button exists only when btn_x is a JSON object, whatever its contents.
                hasCloseButton = config.optJSONObject("btn_x") != null;
                buttonType = config.optInt("btn_type");
                jsonBtnArray = config.optJSONArray("buttons_use");
                if (jsonBtnArray != null && jsonBtnArray.optJSONObject(0) != null) {
                    JSONObject json = jsonBtnArray.optJSONObject(0);
                    useButtonName = json.optString("name");
                }
                JSONObject tips = config.optJSONObject("tips");

                if (null != tips) {
                    tipsName = tips.optString("name");
                    tipsFunc = tips.optString("func");
                    tipsUrl = tips.optString("url");
                }
                // optString yields "" when the key is missing, which makes CouponDialog hide its
                // bottom icon.
                tipsCouponMoney = config.optString("tips_coupon_money");
            }

            JSONArray couponArray = content.optJSONArray("coupons");
            if (couponArray != null) {
                for (int i = 0; i < couponArray.length(); i++) {
                    // 每一条优惠券详情
                    CouponItem couponItem = new CouponItem();
                    // coupons.get(i) below is this item only while the list started empty, that is
                    // when parse runs once per instance.
                    couponItem.parse(couponArray.optJSONObject(i));
                    coupons.add(couponItem);
                    // An item without coupon_ids adds nothing to couponNameList; later coupons are
                    // still parsed.
                    if (coupons.get(i).couponIds == null) {
                        continue;
                    }
                    // couponNameList actually collects coupon ids as strings; reportClick sends
                    // them as the coupons field.
                    for (int j = 0; j < coupons.get(i).couponIds.length(); j++) {
                        couponNameList.add(coupons.get(i).couponIds.optString(j));
                    }
                }
            }
        }

        static class CouponItem {
            JSONArray couponIds;
            int quota;

            int type;
            String name;
            String expireTime;
            int iconType;
            String iconTitle;
            String iconNum;
            String buttonText;
            int status;
            String checkFalseMsg;

            /**
             * Missing keys leave ints at 0 and strings at "", except couponIds, which stays null.
             */
            public void parse(JSONObject obj) {
                couponIds = obj.optJSONArray("coupon_ids");
                type = obj.optInt("type");
                quota = obj.optInt("quota");

                name = obj.optString("name");
                expireTime = obj.optString("expire_time");
                iconType = obj.optInt("icon_type");
                iconTitle = obj.optString("icon_title");
                iconNum = obj.optString("icon_num");
                buttonText = obj.optString("button");
                status = obj.optInt("status");
                checkFalseMsg = obj.optString("check_false_msg");
            }
        }
    }
}
