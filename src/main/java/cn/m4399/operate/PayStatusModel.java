/*
 * Reads a pay-status response into coupon tips, VIP status with an optional interrupt prompt, and
 * the first gift. isSuccess accepts the response only when code is 200 and result is not empty.
 * parse then passes the same object to PayTips, VipStatus and GiftInfo, and each reads its own
 * keys. Missing string keys give empty strings and missing int keys give 0, as optString and
 * optInt do.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayStatusModel implements ResponseModel {
    PayTips tips;
    VipStatus vipStatus;
    GiftInfo gift;

    @Override
    public boolean isSuccess(int i, JSONObject jsonObject) {
        // For example, {"code":200,"result":{...}} passes, while a code of 201 or an empty result
        // fails.
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(jsonObject);
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // Fresh sub-objects are created on each call, so parsing again replaces earlier values
        // instead of merging them.
        tips = new PayTips();
        tips.parse(jsonObject);
        vipStatus = new VipStatus();
        vipStatus.parse(jsonObject);
        gift = new GiftInfo();
        gift.parse(jsonObject);
    }

    public static class PayTips {
        public CouponItem best;
        public CouponItem delayed;
        public String moneyTips;
        public String quotaTips;
        public String overflowTips;

        public void parse(JSONObject jsonObject) {
            // best and delayed are always non-null after parsing, even when their keys are absent.
            best = new CouponItem();
            best.parse(jsonObject.optJSONObject("best"));
            delayed = new CouponItem();
            delayed.parse(jsonObject.optJSONObject("delayed"));
            moneyTips = jsonObject.optString("moneyTips");
            quotaTips = jsonObject.optString("quotaTips");
            overflowTips = jsonObject.optString("overflowTips");
        }

        public static class CouponItem {
            public String id;
            public String quota;
            String name;
            String minRecharge;
            String expireTime;
            String expire;
            String useTime;
            String limitGames;
            String status;
            String iconTitle;
            int useable;
            int type;
            int iconType;

            public void parse(JSONObject jsonObject) {
                // A missing coupon object leaves the fields at their defaults, null strings and 0
                // ints, which differs from the empty strings an absent key yields.
                if (jsonObject == null) return;
                id = jsonObject.optString("id");
                name = jsonObject.optString("name");
                quota = jsonObject.optString("quota");
                minRecharge = jsonObject.optString("min_recharge");
                expireTime = jsonObject.optString("expire_time");
                expire = jsonObject.optString("expire");
                useTime = jsonObject.optString("use_time");
                limitGames = jsonObject.optString("limit_games");
                status = jsonObject.optString("status");
                iconTitle = jsonObject.optString("icon_title");
                useable = jsonObject.optInt("useable");
                type = jsonObject.optInt("type");
                iconType = jsonObject.optInt("icon_type");
            }
        }
    }

    public static class VipStatus {
        public String vipLevel;
        public int level;
        String levelTitle;
        String text;
        int nextLevel;
        int needScore;
        int score;
        int rate;
        boolean showVip;
        boolean highest;
        String noVipText;
        String maxText;
        String upgradeText;
        JSONArray upgradeFields;
        JSONObject levels;

        /**
         * Starts true and becomes false only when an interrupt object is present, which is also
         * when the interrupt fields below are filled.
         */
        boolean interrupted = true;
        String interruptTitle;
        String interruptContent;
        String firstButton;
        String secondButton;
        String linkName;
        String linkUrl;

        String contentNone;
        String titleNone;
        String titleCoupon;
        RechargeStatus.VipInfo interruptDetail;

        JSONArray vipChannels;

        public void parse(JSONObject jsonObject) {
            vipLevel = jsonObject.optString("vipLevel");

            JSONObject vipInfo = jsonObject.optJSONObject("vipInfo");
            if (vipInfo != null) {
                level = vipInfo.optInt("level");
                // A level of 0 or less formats the title with an empty string; for example, level
                // 3 passes 3.
                levelTitle = Res.getString(Res.string("m4399_ope_pay_vip_info_level"), level > 0 ? level : "");
                text = vipInfo.optString("text");
                nextLevel = vipInfo.optInt("nextLevel");
                needScore = vipInfo.optInt("needScore");
                score = vipInfo.optInt("score");
                rate = vipInfo.optInt("rate");
                // Only the value 1 counts as true for show and highest; any other value, or a
                // missing key, gives false.
                showVip = vipInfo.optInt("show") == 1;
                noVipText = vipInfo.optString("noVipText");
                maxText = vipInfo.optString("maxText");
                upgradeText = vipInfo.optString("upgradeText");
                upgradeFields = vipInfo.optJSONArray("upgradeField");
                levels = vipInfo.optJSONObject("levels");
                highest = vipInfo.optInt("highest", 0) == 1;
            }

            JSONObject interrupt = jsonObject.optJSONObject("interrupt");
            if (interrupt != null) {
                interrupted = false;
                interruptTitle = interrupt.optString("title");
                interruptContent = interrupt.optString("content");
                // When content is an object, interruptContent holds its JSON text and
                // interruptDetail gets the parsed fields; otherwise interruptDetail stays null.
                if (interrupt.optJSONObject("content") != null) {
                    interruptDetail = new RechargeStatus.VipInfo();
                    interruptDetail.parse(interrupt.optJSONObject("content"));
                }
                JSONArray buttons = interrupt.optJSONArray("buttons");
                if (buttons != null) {
                    // Only the first two buttons are read; an absent entry leaves that name null.
                    JSONObject firstBtn = buttons.optJSONObject(0);
                    if (firstBtn != null) {
                        firstButton = firstBtn.optString("name");
                    }
                    JSONObject secondBtn = buttons.optJSONObject(1);
                    if (secondBtn != null) {
                        secondButton = secondBtn.optString("name");
                    }
                }
                JSONObject link = interrupt.optJSONObject("link");
                if (link != null) {
                    linkName = link.optString("name");
                    linkUrl = link.optString("url");
                }
                contentNone = interrupt.optString("content_none");
                titleNone = interrupt.optString("title_none");
                titleCoupon = interrupt.optString("title_coupon");
            }

            // Read whether or not vipInfo or interrupt were present; null when the key is missing.
            vipChannels = jsonObject.optJSONArray("vip_channels");
        }
    }

    public static class GiftInfo {

        boolean hasGift;
        String name;// 礼包名称
        String intro;// 礼包简介

        int id;

        String activityId;
        String activityName;
        String activityType;
        String activityTypeName;

        public void parse(JSONObject jsonObject) {
            JSONArray gift = jsonObject.optJSONArray("gift");
            // Only the first gift is used; a missing or empty array returns early and leaves
            // hasGift false.
            if (gift == null || gift.length() == 0) return;
            JSONObject giftItem = gift.optJSONObject(0);
            hasGift = true;
            name = giftItem.optString("name");
            intro = giftItem.optString("intro");
            id = giftItem.optInt("id");

            // The activity fields stay null when the gift has no activity object.
            JSONObject activity = giftItem.optJSONObject("activity");
            if (activity != null) {
                activityId = activity.optString("id");
                activityName = activity.optString("name");
                activityType = activity.optString("type");
                activityTypeName = activity.optString("type_name");
            }
        }
    }
}
