/*
 * Drives the pay order page. bindPage builds the navigation and the channel list, then calls
 * refreshPayViews for VIP status, order info, amount and coupon entry, and picks a coupon tip. The
 * companion listener classes come back in through package-private members. listDialog and
 * selectorDialog keep one dialog of each kind open. couponChosenByUser decides whether coupon
 * refreshes may replace the order's coupon. payCallback hears of each coupon change. Coupon
 * changes go through requestDiscountAndRefresh, which requests coupons, redraws, then requests pay
 * info before choosing the receive tip, the auto-selected tip or no tip.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsActivity;

public class PayOrderPanel extends PayPage {
    /**
     * Whether all channel ranks are listed rather than only the first group. It is set from
     * bindPage and by the expander tap, and handed to the state listener on every channel change.
     */
    private boolean channelExpanded;
    /**
     * True after the receive-coupon tip is shown, false once the auto-selected tip replaces it. A
     * manual coupon pick hides the tip only while this is false.
     */
    boolean couponTipVisible;
    /**
     * Set by a manual coupon pick or from bindPage's manually flag. While true, coupon refreshes
     * keep the order's coupon, and a coupon whose quota exceeds the original amount still shows
     * its discount.
     */
    boolean couponChosenByUser;
    /**
     * Gets false and the id on a manual coupon pick, and true and the id on an automatic one.
     */
    ResultCallback4 payCallback;
    CouponListDialog listDialog;
    CouponSelectorDialog selectorDialog;

    /**
     * Binds the latest VIP status into the container, which must be a ViewGroup for the cast to
     * succeed.
     */
    private void renderPayInfo(View container) {
        PayStatusModel.VipStatus vipStatus = PayDispatch.getInstance().getPayTracker().getPayDetail();
        new PayViewRenderer().bindVip((ViewGroup) container, vipStatus);
    }

    /**
     * Shows the struck-through original amount and the discount text only when the pay amount is
     * below the original and the coupon fits. A coupon fits when its quota is within the original
     * amount, or above it if it was picked by hand. Example: origin 100, pay 90, hand-picked quota
     * 120 gives a discount of 10 and an overflow line with 20 still missing. Example: origin 100,
     * pay 90, auto-selected quota 120 hides the overflow line.
     */
    private void showOrderAmount(View container) {
        final OrderModel order = getOrder();
        final int preferential = order.origin.money() - order.getPayMoney();
        if (preferential > 0 && order.getCoupon() != null) {
            if (order.getCoupon().quota <= order.origin.money()
                    || (order.getCoupon().quota > order.origin.money() && couponChosenByUser)) {
                PayStatusModel.PayTips tips = PayDispatch.getInstance().getPayTracker().getPayOrder();

                TextView origin = container.findViewById(Res.id("m4399_ope_pay_order_origin"));
                origin.setText(tips.moneyTips);

                Paint paint = origin.getPaint();
                paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                TextView discount = container.findViewById(Res.id("m4399_ope_pay_order_discount"));
                discount.setText(String.format(tips.quotaTips, preferential));

                if (order.getCoupon().quota > order.origin.money()) {
                    // Show how much money is still missing to reach the quota.
                    container.findViewById(Res.id("m4399_ope_pay_over_ll")).setVisibility(View.VISIBLE);
                    TextView overflow = container.findViewById(
                            Res.id("m4399_ope_pay_order_overflow"));
                    overflow.setText(Html.fromHtml(String.format(tips.overflowTips,
                            (order.getCoupon().quota - order.origin.money()))));
                } else {
                    container.findViewById(Res.id("m4399_ope_pay_over_ll")).setVisibility(View.GONE);
                }
            } else {
                container.findViewById(Res.id("m4399_ope_pay_over_ll")).setVisibility(View.GONE);
            }
        } else {
            container.findViewById(Res.id("m4399_ope_pay_over_ll")).setVisibility(View.GONE);
        }

        container.findViewById(Res.id("m4399_ope_pay_order_money_container")).
                setVisibility(preferential <= 0 ? View.GONE : View.VISIBLE);

        TextView payable = container.findViewById(Res.id("m4399_ope_pay_order_payable_confirm"));
        payable.setText(String.valueOf(order.getPayMoney()));
        TextView havePreference = container.findViewById(Res.id("m4399_ope_pay_order_discount_confirm"));
        if (preferential > 0) {
            havePreference.setVisibility(View.VISIBLE);
            havePreference.setText(Res.getString(Res.string("m4399_ope_pay_order_discount_short"), preferential));
        } else {
            havePreference.setVisibility(View.GONE);
            // With no discount line beside it, the payable amount is drawn at a larger size.
            payable.setTextSize(24);
        }
    }

    /**
     * Lists channel ranks for the order's current channel, collapsed to the main group unless
     * channelExpanded is set. The listener, adapter and rank list are captured by the click
     * handlers below, so expanding appends to the same adapter.
     */
    private void showChannelList(final Activity owner, View container, final StateListener stateListener) {
        final ChannelRankList rankList = new ChannelRankList(getOrder().getChannelId());

        final ListView channelList = container.findViewById(Res.id("m4399_ope_pay_channel_list"));
        final AlAdapter<ChannelRank> adapterRef = new AlAdapter<>(channelList, rankList.getRanks(channelExpanded),
                PayChannelViewHolder.class, Res.layout("m4399_ope_pay_channel_item"));
        channelList.setAdapter(adapterRef);
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
                ChannelRank rank = adapterRef.getItem(idx);
                // Tapping the rank that already holds the current channel is a no-op. This avoids
                // a redundant state change and redraw.
                if (rank.hasLeaf(getOrder().getChannelId())) {
                    return;
                }

                adapterRef.setItemChecked(idx);
                // The rank's first leaf becomes the new channel. An open coupon selector is then
                // dismissed.
                onChannelSelected(owner, container, rank.firstLeaf(), stateListener);

                if (selectorDialog != null && selectorDialog.isShowing()) {
                    selectorDialog.dismiss();
                }
            }
        });
        // The rank flagged defaultOne is the default item. Ranks for which isSupported is false
        // fail the enable prediction.
        adapterRef.setDefaultItem(new Prediction<ChannelRank>() {
            @Override
            public boolean test(ChannelRank entry) {
                return entry.defaultOne;
            }
        });
        adapterRef.setEnablePrediction(new Prediction<ChannelRank>() {
            @Override
            public boolean test(ChannelRank entry) {
                return entry.isSupported();
            }
        });

        TextView more = container.findViewById(Res.id("m4399_ope_pay_channel_expander"));
        // The expander stays hidden once expanded or when there are no other ranks. A tap on it
        // appends otherRanks in place, adds the same bottom padding as the hidden case, and sets
        // channelExpanded, which later channel changes report to the state listener.
        if (channelExpanded || rankList.otherRanks.isEmpty()) {
            more.setVisibility(View.GONE);
            channelList.setPadding(0, 0, 0, DensityUtils.dpToPx(6));
        } else {
            bindClick(container, Res.id("m4399_ope_pay_channel_expander"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    channelList.setPadding(0, 0, 0, DensityUtils.dpToPx(6));
                    adapterRef.append(rankList.otherRanks);
                    channelExpanded = true;
                }
            });
        }
    }

    /**
     * Picks a coupon entry state. State 5 with a disabled text is used when delivery is ready or
     * the channel is inMtState. State 1 or 2 is used for a selected coupon, depending on whether
     * it has an icon title. State 3 is used when usable coupons and payment items exist but none
     * is selected, and state 4 otherwise. The ready-to-deliver case returns before the click
     * listener is bound.
     */
    private void showCouponEntry(Activity owner, View container) {
        final OrderModel order = getOrder();
        if (PayDispatch.getInstance().isReadyToDeliver()) {
            applyCouponState(5, null, container,
                    Res.getString(Res.string("m4399_ope_pay_coupon_disabled_bz_mode")));
            return;
        } else if (order.getChannel() != null && order.getChannel().inMtState) {
            applyCouponState(5, null, container,
                    Res.getString(Res.string("m4399_ope_pay_coupon_money_unavailable")));
        } else {
            boolean supportedCoupon = getPayChannel().hasUsableCoupons();
            if (supportedCoupon) {
                if (order.hasCoupon()) {
                    final Coupon currCoupon = order.getCoupon();
                    int titleType;
                    if (!TextUtils.isEmpty(currCoupon.iconTitle)) {
                        titleType = 1;
                    } else {
                        titleType = 2;
                    }
                    applyCouponState(titleType, currCoupon, container, Res.getString(Res.string("m4399_ope_pay_coupon_selected"),
                            currCoupon.quota));
                } else {
                    // Example: 3 payment items give state 3 with the count in the text, while 0
                    // items give state 4.
                    final int couponCount = getPaymentItems().size();
                    boolean haveAvailableCoupon = couponCount > 0;
                    applyCouponState(haveAvailableCoupon ? 3 : 4,
                            null,
                            container,
                            haveAvailableCoupon ? Res.getString(Res.string("m4399_ope_pay_coupon_available_fmt"), couponCount) :
                                    Res.getString(Res.string("m4399_ope_pay_coupon_none_available")));
                }
            } else {
                applyCouponState(4, null, container,
                        Res.getString(Res.string("m4399_ope_pay_coupon_none_available")));
            }
        }

        container.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_container"))
                .setOnClickListener(createCouponClickListener(owner, container));
    }

    /**
     * Shows the tip inviting the user to receive more coupons and names the delayed item from the
     * pay order. Tapping it opens the coupon list. When delivery is ready, the tip is hidden
     * instead. Setting couponTipVisible here lets a later manual pick leave this tip in place.
     */
    final void showCouponReceiveTip(Activity owner, View container) {
        if (PayDispatch.getInstance().isReadyToDeliver()) {
            setCouponTipVisibility(container, View.GONE);
            return;
        }
        LinearLayout tip = setCouponTipVisibility(container, View.VISIBLE);
        couponTipVisible = true;

        tip.setOnClickListener(new CouponListClickListener(this, owner, container));
        tip.setEnabled(true);
        TextView text = container.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_tip"));
        ImageView icon = container.findViewById(Res.id("m4399_ope_pay_success_coupon_iv_tip"));
        text.setText(Res.getString(Res.string("m4399_ope_coupon_more_receiver"),
                PayDispatch.getInstance().getPayTracker().getPayOrder().delayed.name));
        text.setTextColor(Res.getColor(Res.color("m4399_ope_color_ff5b45")));
        Drawable tipDrawable = Res.getDrawable(Res.drawable("m4399_ope_pay_finger_1"));
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
        // minimum dimensions first.
        tipDrawable.setBounds(0, 0, tipDrawable.getMinimumWidth(), tipDrawable.getMinimumHeight());
        text.setCompoundDrawables(tipDrawable, null, null, null);
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * Starting point for coupon refreshes. It does nothing without an order or its origin;
     * otherwise it requests coupons for the original amount. OrderRefreshListener then updates the
     * coupon, redraws and requests pay info.
     */
    final void requestDiscountAndRefresh(final Activity owner, final View container) {
        final PayDispatch pipeline = PayDispatch.getInstance();
        if (getOrder() == null || getOrder().origin == null) {
            return;
        }
        final int money = getOrder().origin.money();
        pipeline.getChannelConfig().requestCoupons(money,
                new OrderRefreshListener(this, owner, container, pipeline, money));
    }

    private View.OnClickListener createCouponClickListener(final Activity owner, final View container) {
        return new CouponSelectorClickListener(this, owner, container);
    }

    // State: 1 coupon with icon title, 2 coupon without icon title, 3 coupons available,
    // 4 no coupon available, 5 coupons disabled.
    private void applyCouponState(int state, Coupon currCoupon, View container, String desc) {
        // Every state sets the description text, and a state outside 1 to 5 changes only the text.
        // Only state 5 disables the entry and hides the arrow. Only state 3 draws the description
        // on a badge background.
        final View couponContainer = container.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_container"));
        final TextView couponIcon = container.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_icon"));
        final TextView couponDesc = container.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_desc"));
        final TextView couponArrow = container.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_arrow"));

        couponDesc.setText(desc);
        switch (state) {
            case 3:
                couponContainer.setEnabled(true);
                couponDesc.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffffff")));
                couponDesc.setBackgroundResource(Res.drawable("m4399_ope_pay_coupon_tip_shape_icon"));
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
                break;
            case 1:
                couponContainer.setEnabled(true);
                couponDesc.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffa92d")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.VISIBLE);
                couponIcon.setText(currCoupon.iconTitle);
                // Icon types 1, 3 and 9 get the regular icon shape; any other type gets the vip
                // shape.
                if (currCoupon.iconType == 1
                        || currCoupon.iconType == 3
                        || currCoupon.iconType == 9) {
                    couponIcon.setBackgroundResource(Res.drawable("m4399_ope_pay_coupon_shape_icon"));
                } else {
                    couponIcon.setBackgroundResource(Res.drawable("m4399_ope_pay_coupon_shape_icon_vip"));
                }
                break;
            case 2:
                couponContainer.setEnabled(true);
                couponDesc.setTextColor(Res.getColor(Res.color("m4399_ope_color_ffa92d")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
                break;
            case 4:
                couponContainer.setEnabled(true);
                couponDesc.setTextColor(Res.getColor(Res.color("m4399_rec_color_disabled")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.VISIBLE);
                couponIcon.setVisibility(View.GONE);
                break;
            case 5:
                couponContainer.setEnabled(false);
                couponDesc.setTextColor(Res.getColor(Res.color("m4399_rec_color_disabled")));
                couponDesc.setBackground(null);
                couponArrow.setVisibility(View.GONE);
                couponIcon.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shared with the listener classes, it returns the tip layout so callers can go on configuring
     * it.
     */
    LinearLayout setCouponTipVisibility(View container, int visibility) {
        final LinearLayout tip = container.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_tip"));
        tip.setVisibility(visibility);
        return tip;
    }

    /**
     * Shows a disabled tip saying the coupon was auto-selected, and clears couponTipVisible. It
     * needs a coupon whose quota is within the original amount, or above it after a manual pick.
     * It only ever makes the tip visible, so when the condition fails, whatever tip was there
     * stays as it was.
     */
    final void showAutoSelectedTip(View container) {
        final OrderModel order = getOrder();
        // noinspection UnnecessaryLocalVariable
        final int preferentialLimit = order.origin.money();
        if (getOrder().hasCoupon() && ((order.getCoupon() != null
                && order.getCoupon().quota <= preferentialLimit) ||
                (order.getCoupon().quota > preferentialLimit && couponChosenByUser))) {
            LinearLayout tip = setCouponTipVisibility(container, View.VISIBLE);
            TextView text = container.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_tip"));
            ImageView icon = container.findViewById(Res.id("m4399_ope_pay_success_coupon_iv_tip"));
            text.setText(Res.getString(Res.string("m4399_ope_coupon_auto_selected")));
            text.setTextColor(Res.getColor(Res.color("m4399_ope_pay_orange_ffa92d")));
            Drawable tipDrawable = Res.getDrawable(Res.drawable("m4399_ope_pay_finger_2"));
            tipDrawable.setBounds(0, 0, tipDrawable.getMinimumWidth(), tipDrawable.getMinimumHeight());
            text.setCompoundDrawables(tipDrawable, null, null, null);
            icon.setVisibility(View.GONE);
            tip.setEnabled(false);
            couponTipVisible = false;
        }
    }

    /**
     * Notifies the state listener first, then redraws everything but the channel list and picks
     * one tip. The tip is hidden in inMtState, the receive tip is shown when a pay url exists, and
     * otherwise the auto-selected tip is shown unless the coupon was picked by hand. Unlike
     * RefreshResultListener, this leaves the tip untouched in that last case.
     */
    private void onChannelSelected(Activity owner, View container, String leaf,
                                   StateListener stateListener) {
        stateListener.onStateChanged(leaf, channelExpanded);
        // Update view states except for the pay-channel list.
        refreshPayViews(owner, container);

        if (getOrder().getChannel().inMtState) {
            setCouponTipVisibility(container, View.GONE);
        } else if (PayDispatch.getInstance().getPayTracker().hasPayUrl()) {
            showCouponReceiveTip(owner, container);
        } else if (!couponChosenByUser) {
            showAutoSelectedTip(container);
        }
    }

    /**
     * Redraws everything except the channel list and the coupon tip. The tip is left to callers:
     * channel changes, coupon picks and coupon refreshes.
     */
    final void refreshPayViews(Activity owner, View container) {
        // Show vip status.
        renderPayInfo(container);

        // Show order info.
        bindOrderInfo(container);

        // Show order amount
        showOrderAmount(container);

        // Show coupon entry layout.
        showCouponEntry(owner, container);
    }

    /**
     * Stores expanded, manually and the callback before drawing, because showChannelList and
     * refreshPayViews read them. Tips are skipped in inMtState. Otherwise the auto-selected tip is
     * shown for non-manual choices, and the receive tip, when a pay url exists, is shown
     * afterwards, overwriting the same text and icon views.
     */
    @Override
    public void bindPage(final AbsActivity owner, final View container, boolean expanded,
                         boolean manually, StateListener stateListener, ResultCallback4 useCouponOrNot) {
        channelExpanded = expanded;
        couponChosenByUser = manually;
        payCallback = useCouponOrNot;
        createNavigation(owner, container)
                .title(Res.string("m4399_ope_pay_action_4399"))
                .toolsLayout(Res.layout("m4399_ope_pay_faq_entry_short"), new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        FaqFragment.open(owner);
                    }
                });

        // Show channel list.
        showChannelList(owner, container, stateListener);

        // Show order info and amount
        refreshPayViews(owner, container);

        if (!getOrder().getChannel().inMtState) {
            if (!manually) {
                showAutoSelectedTip(container);
            }
            if (PayDispatch.getInstance().getPayTracker().hasPayUrl()) {
                showCouponReceiveTip(owner, container);
            }
        }
    }
}
