/*
 * Fills payment screen views for a coupon, a VIP upgrade hint and a VIP card, finding views by
 * resource name through Res. It reads order and status data from the PayDispatch singleton's
 * trackers and recharge order. bindVipInfo stores a VIP summary on the current user before drawing
 * the card, and bindVip shows its hint only when the order's channel is listed as a VIP channel.
 */
package cn.m4399.operate;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.status.RechargeStatus;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class PayViewRenderer {

    /**
     * Stores a JSON string of the form {"level":…,"score":…} on the current user; the level comes
     * from the pay detail and the score from the given VIP info. A JSONException is rethrown
     * unchecked.
     */
    private void saveVipInfo(RechargeStatus.VipInfo vipInfo) {
        try {
            JSONStringer vip = new JSONStringer()
                .object()
                .key("level")
                .value(PayDispatch.getInstance()
                    .getPayTracker()
                    .getPayDetail().vipLevel)
                .key("score")
                .value(vipInfo.score)
                .endObject();
            SdkProvider.getInstance()
                .getUser().vipInfo = vip.toString();
        } catch (JSONException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Expects the container to hold all six coupon views; a null coupon leaves every view as it
     * was.
     */
    public void bindCoupon(ViewGroup container, final Coupon coupon) {
        if (coupon == null) {
            return;
        }

        TextView couponTvIcon = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_coupon_tv_icon"));
        TextView couponTvMoney = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_coupon_tv_money"));
        TextView couponTvMinRecharge = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_coupon_tv_min_recharge"));
        TextView couponTvName = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_coupon_tv_name"));
        TextView couponTvPeriod = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_coupon_tv_period"));
        TextView rmbTvSymbol = (TextView) container.findViewById(
            Res.id("m4399_ope_pay_retain_tv_symbol"));

        // Icon type 0 hides the badge; any other type shows it with the icon title.
        couponTvIcon.setVisibility(
            coupon.iconType == 0 ? View.GONE : View.VISIBLE
        );
        couponTvIcon.setText(coupon.iconTitle);

        int condiBg;
        // Types 1, 3 and 9 get the exclusive badge background; every other type, including a
        // hidden 0, gets the VIP one.
        switch (coupon.iconType) {
            case 1:
            case 3:
            case 9:
                condiBg = Res.drawable("m4399_ope_coupon_shape_icon_available_exclusive");
                break;
            default:
                condiBg = Res.drawable("m4399_ope_coupon_shape_icon_available_vip");
                break;
        }
        couponTvIcon.setBackgroundResource(condiBg);
        couponTvMoney.setText(String.valueOf(coupon.quota));
        // A minimum recharge of 0 shows the no-threshold text; otherwise the minimum is formatted
        // into the condition string.
        if (coupon.minRecharge == 0) {
            couponTvMinRecharge.setText(Res.getString
                (Res.string("m4399_ope_pay_retain_coupon_no_threshold")));
        } else {
            couponTvMinRecharge.setText(
                Res.getString(Res.string("m4399_ope_message_pay_success_condition"),
                    coupon.minRecharge));
        }
        couponTvName.setText(Html.fromHtml(coupon.name));
        couponTvPeriod.setText(Res.getString(Res.string("m4399_ope_message_coupon_period"),
            coupon.expireTime));
        // Quotas of four or more digits, such as 1000, shrink the symbol, amount and condition
        // fonts so the amount fits; 999 keeps the layout sizes.
        if (String.valueOf(coupon.quota).length() > 3) {
            rmbTvSymbol.setTextSize(11);
            couponTvMoney.setTextSize(20);
            couponTvMinRecharge.setTextSize(8);
        }
    }

    public void bindVip(ViewGroup container, final PayStatusModel.VipStatus vipStatus) {
        // The whole VIP hint is hidden when the status is null, its show flag is off, or the
        // order's channel is not a VIP channel.
        if (vipStatus == null || !vipStatus.showVip || !isVipLevel()) {
            ((LinearLayout) container.findViewById(Res.id("m4399_ope_pay_vip_container_ll"))).setVisibility(View.GONE);
            return;
        }

        String message = null;
        // An empty level or the literal text "null" leaves message null, which hides the container
        // below.
        if (!TextUtils.isEmpty(vipStatus.vipLevel) && !vipStatus.vipLevel.equals("null")) {
            int currLevel = Integer.parseInt(vipStatus.vipLevel);
            if (currLevel == 0) {
                message = vipStatus.noVipText;
            } else if (currLevel == vipStatus.levels.length()) {
                message = vipStatus.maxText;
            } else {
                // Projected score after this payment: for score 100, rate 2 and pay money 50,
                // nextScore = 100 + 2 × 50 = 200.
                int nextScore = vipStatus.score + vipStatus.rate * PayDispatch.getInstance().getRechargeOrder().getPayMoney();
                // Walks upward through the levels keyed "currLevel+1", "currLevel+2", and so on,
                // keeping the text for the highest level the projected score reaches. From level 2
                // with nextScore 200, level "3" needing 150 sets the message and level "4" needing
                // 300 stops the loop. If even the next level is out of reach, message stays null
                // and the hint is hidden.
                while (++currLevel <= vipStatus.levels.length()) {
                    JSONObject level = vipStatus.levels.optJSONObject(String.valueOf(currLevel));
                    if (level == null || nextScore < level.optInt("score")) {
                        break;
                    } else {
                        // upgradeFields names the level keys whose integer values fill
                        // upgradeText: two values when it lists more than one key, otherwise one.
                        if (vipStatus.upgradeFields.length() > 1) {
                            message = String.format(vipStatus.upgradeText,
                                level.optInt(vipStatus.upgradeFields.optString(0)), level.optInt(vipStatus.upgradeFields.optString(1)));
                        } else {
                            message = String.format(vipStatus.upgradeText,
                                level.optInt(vipStatus.upgradeFields.optString(0)));
                        }
                    }
                }
            }
        }
        LinearLayout vipContainer = (LinearLayout) container.findViewById(
            Res.id("m4399_ope_pay_vip_container_ll"));
        vipContainer.setVisibility(message == null ? View.GONE : View.VISIBLE);
        if (message != null) {
            TextView vipLevel = (TextView) container.findViewById(
                Res.id("m4399_ope_pay_vip_level"));
            String levelTitle;
            // For two specific device brands a trailing space is appended to the level title; all
            // other brands show it as is.
            if ("vivo".equals(Build.BRAND) || "HONOR".equals(Build.BRAND)) {
                levelTitle = String.format("%s ", vipStatus.levelTitle);
            } else {
                levelTitle = vipStatus.levelTitle;
            }
            vipLevel.setText(levelTitle);
            ((TextView) container.findViewById(Res.id("m4399_ope_pay_vip_desc"))).setText(message);
            vipContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.report(vipStatus.highest ?
                        141 : 140); // 用户点击充值模块「最高级VIP」/「成长VIP」
                }
            });
        }
    }

    /**
     * Reads the VIP info from the current status tracker; without info or with an empty title the
     * card is hidden and nothing is saved.
     */
    public void bindVipInfo(ViewGroup container) {
        final RechargeStatus.VipInfo vipInfo = PayDispatch.getInstance().getStatusTracker().getStatus().vip;
        if (vipInfo == null || TextUtils.isEmpty(vipInfo.title)) {
            (container.findViewById(Res.id("m4399_ope_pay_vip_rl"))).setVisibility(View.GONE);
            return;
        }

        saveVipInfo(vipInfo);

        TextView tvTitle = (TextView) container.findViewById(Res.id("m4399_ope_pay_vip_level"));
        // VIP type 2 shows the upgrade icon and a larger bold title; the card binding below
        // overwrites the title text but keeps this style.
        if (vipInfo.vipType == 2) {
            (container.findViewById(Res.id("m4399_ope_pay_vip_upgrade_icon_iv"))).setVisibility(View.VISIBLE);
            tvTitle.setTextSize(15);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        }

        bindVipCard(container, vipInfo, true);
    }

    /**
     * bigTitle selects the full card, with the content text and a click event, or the compact
     * card, with the short text, smaller fonts and tighter spacing set in dp.
     */
    void bindVipCard(final ViewGroup container, final RechargeStatus.VipInfo vipInfo, boolean bigTitle) {
        TextView tvTitle = (TextView) container.findViewById(Res.id("m4399_ope_pay_vip_level"));
        // Every path appends a trailing space to the title.
        tvTitle.setText(String.format("%s ", vipInfo.title));
        TextView tvIntegralContent = (TextView) container.findViewById(Res.id("m4399_ope_pay_vip_level_integral"));
        TextView tvIntegralScore = (TextView) container.findViewById(Res.id("m4399_ope_pay_vip_level_integral_score"));
        tvIntegralScore.setText(String.valueOf(vipInfo.score));
        TextView tvIntegralRequired = (TextView) container.findViewById(Res.id("m4399_ope_pay_vip_level_integral_need_score"));
        tvIntegralRequired.setText(Res.getString(Res.string("m4399_ope_pay_vip_info_score_prop"), vipInfo.nextScore));
        if (bigTitle) {
            tvIntegralContent.setText(vipInfo.content);
            container.findViewById(Res.id("m4399_ope_pay_vip_rl")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.report(vipInfo.vipType == 2 ?
                        143 : 142);
                    // 用户点击充值模块「最高等级VIP卡」/「成长型VIP卡」
                }
            });
        } else {
            tvIntegralContent.setText(vipInfo.text);
            tvTitle.setTextSize(24);
            tvIntegralContent.setTextSize(10);
            tvIntegralScore.setTextSize(10);
            tvIntegralRequired.setTextSize(10);
            LinearLayout vipCardIntegralLayout = (LinearLayout) container.findViewById(Res.id("m4399_ope_pay_vip_card_integral_ll"));
            LinearLayout.LayoutParams vipCardIntegralParams = (LinearLayout.LayoutParams) vipCardIntegralLayout.getLayoutParams();
            vipCardIntegralParams.topMargin = DensityUtils.dpToPx(10F);
            vipCardIntegralParams.bottomMargin = DensityUtils.dpToPx(6F);
            vipCardIntegralLayout.setLayoutParams(vipCardIntegralParams);
            LinearLayout containerInner = (LinearLayout) container.findViewById(Res.id("m4399_ope_pay_vip_container_inner"));
            containerInner.setPadding(containerInner.getPaddingLeft(),
                DensityUtils.dpToPx(6F),
                containerInner.getPaddingRight(),
                DensityUtils.dpToPx(10F));
        }

        ProgressBar progress = (ProgressBar) container.findViewById(Res.id("m4399_ope_upd_progress"));
        // Progress percentage computed in doubles: score 300 with nextScore 1000 gives 300 / 1000
        // × 100 = 30.
        progress.setProgress((int) (1d * vipInfo.score / vipInfo.nextScore * 100d));

        // Only a big card in landscape uses the wide background; all other cases use the portrait
        // image, drawn with corners rounded to 8 dp.
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(Res.resource(),
            BitmapFactory.decodeResource(Res.resource(),
                bigTitle && !isPortrait ?
                    Res.drawable("m4399_ope_pay_vip_card_bg") :
                    Res.drawable("m4399_ope_pay_vip_card_bg_port")));
        roundDrawable.setCornerRadius(DensityUtils.dpToPx(8F));
        ((ImageView) container.findViewById(Res.id("m4399_ope_pay_vip_iv_card"))).setBackground(roundDrawable);
    }


    /**
     * True only when the order's channel id, parsed as an integer, appears in the pay detail's VIP
     * channel list; a missing list or a non-numeric id returns false.
     */
    boolean isVipLevel() {
        try {
            int chId = Integer.parseInt(PayDispatch.getInstance()
                .getRechargeOrder()
                .getChannel()
                .channelId);
            PayStatusModel.VipStatus vipStatus = PayDispatch.getInstance().getPayTracker().getPayDetail();
            if (vipStatus.vipChannels == null) {
                return false;
            }
            for (int channel = 0; channel < vipStatus.vipChannels.length(); channel++) {
                if (chId == vipStatus.vipChannels.optInt(channel)) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }
}
