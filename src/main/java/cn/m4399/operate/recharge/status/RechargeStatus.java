/*
 * Parses the follow-up response into VIP info, an activity entry, a coupon box and up to two
 * titled coupon groups. isSuccess accepts a body only when code is 200 and result is non-empty.
 * parse then fills the nested holders, each of which tolerates a missing object. needsDisplay and
 * hasContent sum up whether there is anything to show.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holders and lists start as empty objects, so readers never meet null holders when parse skips a
 * section.
 */
public class RechargeStatus implements ResponseModel {
    public VipInfo vip = new VipInfo();
    public ActivityInfo2 activity = new ActivityInfo2();
    public CouponBoxInfo couponBox = new CouponBoxInfo();
    public ArrayList<CouponInfo> firstCoupons = new ArrayList<>();
    public ArrayList<CouponInfo> secondCoupons = new ArrayList<>();
    public String firstTitle = "";
    public String secondTitle = "";

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint()
                .same(200, "code") // - OK.
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        vip.parse(json.optJSONObject("vip"));
        couponBox.parse(json.optJSONObject("activity"));
        activity.parse(json.optJSONObject("coupon_box"));
        // Only the first two entries are read: index 0 fills the first group and index 1 the
        // second. Later entries are ignored, and a non-object entry ends the loop, so [ {...},
        // "x", {...} ] fills only the first group.
        JSONArray couponList = json.optJSONArray("coupons");
        if (null != couponList) {
            for (int i = 0; i < couponList.length(); i++) {
                JSONObject couponItem = couponList.optJSONObject(i);
                if (null == couponItem) {
                    break;
                }
                if (0 == i) {
                    firstTitle = couponItem.optString("title");
                    JSONArray coupons = couponItem.optJSONArray("coupons");
                    if (null != coupons) {
                        for (int typeCnt = 0; typeCnt < coupons.length(); typeCnt++) {
                            CouponInfo type1CouponInfo = new CouponInfo();
                            // A null element still yields a CouponInfo with every field unset, and
                            // it is added to the list.
                            type1CouponInfo.parse(coupons.optJSONObject(typeCnt));
                            firstCoupons.add(type1CouponInfo);
                        }
                    }
                } else if (1 == i) {
                    secondTitle = couponItem.optString("title");
                    JSONArray coupons = couponItem.optJSONArray("coupons");
                    if (null != coupons) {
                        for (int typeCnt = 0; typeCnt < coupons.length(); typeCnt++) {
                            CouponInfo type2CouponInfo = new CouponInfo();
                            type2CouponInfo.parse(coupons.optJSONObject(typeCnt));
                            secondCoupons.add(type2CouponInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * True if there is a button name, either coupon group has items, or the coupon box or VIP
     * object was present. For example, a reply holding only a VIP object gives true here but false
     * from hasContent.
     */
    boolean needsDisplay() {
        return !TextUtils.isEmpty(activity.buttonName) ||
                firstCoupons.size() > 0 || secondCoupons.size() > 0
                || !couponBox.missing
                || !vip.missing;
    }

    /**
     * Unlike needsDisplay, this ignores the VIP and coupon box sections.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(activity.buttonName) || firstCoupons.size() > 0
                || secondCoupons.size() > 0;
    }

    public static class VipInfo {
        public String title;
        public String content;
        public String text;
        public int score;
        public int nextScore;
        public int vipType;
        /**
         * Set only when parse receives null; it stays false otherwise.
         */
        boolean missing;

        public void parse(JSONObject vip) {
            if (null == vip) {
                missing = true;
                return;
            }
            this.title = vip.optString("title");
            this.content = vip.optString("content");
            this.text = vip.optString("text");
            this.score = vip.optInt("score");
            this.nextScore = vip.optInt("nextScore");
            this.vipType = vip.optInt("type");
        }
    }

    static class ActivityInfo2 {
        String title = "";
        String quota;
        String minRecharge;
        String buttonName;

        /**
         * A null object leaves title as "" and the other fields null; buttonName is set only when
         * a button object is present.
         */
        private void parse(JSONObject couponBox) {
            if (null == couponBox) {
                return;
            }
            this.title = couponBox.optString("title");
            this.quota = couponBox.optString("quota");
            this.minRecharge = couponBox.optString("min_recharge");
            JSONObject button = couponBox.optJSONObject("button");
            if (null != button) {
                this.buttonName = button.optString("name");
            }
        }
    }

    public static class CouponBoxInfo {
        public String title;
        public String url;
        JSONObject enter;
        boolean missing;

        /**
         * A null object marks the box missing and leaves title, url and enter unset.
         */
        public void parse(JSONObject activity) {
            if (null == activity) {
                missing = true;
                return;
            }
            this.title = activity.optString("title");
            this.url = activity.optString("url");
            this.enter = activity.optJSONObject("enter");
        }
    }

    static class CouponInfo {
        String id;
        String name;
        String quota;
        String minRecharge;
        String expireTime;
        String useTime;
        String limitGames;
        String status;
        String iconTitle;
        int type;
        int iconType;
        ButtonInfo button;

        /**
         * Each parsed coupon gets its own ButtonInfo, which stays empty when the "button" object
         * is absent.
         */
        private void parse(JSONObject couponItem) {
            if (null == couponItem) {
                return;
            }
            this.id = couponItem.optString("id");
            this.name = couponItem.optString("name");
            this.quota = couponItem.optString("quota");
            this.minRecharge = couponItem.optString("min_recharge");
            this.expireTime = couponItem.optString("expire_time");
            this.useTime = couponItem.optString("use_time");
            this.limitGames = couponItem.optString("limit_games");
            this.status = couponItem.optString("status");
            this.iconTitle = couponItem.optString("icon_title");
            this.type = couponItem.optInt("type");
            this.iconType = couponItem.optInt("icon_type");
            this.button = new ButtonInfo();
            this.button.parse(couponItem.optJSONObject("button"));
        }
    }

    static class ButtonInfo {
        String name;
        String func;
        boolean isDefaultStyle;

        private void parse(JSONObject button) {
            if (null == button) {
                return;
            }
            this.name = button.optString("name");
            this.func = button.optString("func");
            // style 0 is the default style
            isDefaultStyle = button.optInt("style", 0) == 0;
        }

        /**
         * Replaces the server's button with the local "use" label, the "exit" function and the
         * non-default style.
         */
        void reset() {
            this.name = Res.getString(Res.string("m4399_ope_coupon_use"));
            this.func = "exit";
            this.isDefaultStyle = false;
        }
    }
}
