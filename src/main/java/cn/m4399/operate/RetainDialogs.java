/*
 * Shows a dialog meant to keep a user from leaving a recharge, filled with a coupon, a gift, VIP
 * level content or default text, depending on the current pay state. showRetainDialog reads the
 * VIP status and the recharge order from PayDispatch, builds two buttons that finish the listener
 * with OK or BAD, and passes the data to RetainActionDialog. RetainActionDialog picks the content
 * in initViews. The VIP link opens a full-screen web dialog through showCouponDialog. Gift
 * exposure and gift button clicks are reported with gift details through sendStat; other cases
 * send plain event codes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.recharge.coupon.CouponBaseDialog;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class RetainDialogs {

    /**
     * Passes each page-load progress value to WindowHelper so that the close control of the owning
     * dialog follows the loading.
     */
    private static class ProgressChromeClient extends AlWebView.BaseWebChromeClient {

        private final Dialog dialog;

        public ProgressChromeClient(Dialog ownerDialog, AlWebView webView) {
            super(webView);
            this.dialog = ownerDialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WindowHelper.updateCloseVisibility(dialog, newProgress);
        }
    }

    /**
     * Holds the values computed in showRetainDialog so that initViews can choose content once the
     * layout is set; hostActivity is used to open the link's web dialog.
     */
    static class RetainActionDialog extends ActionDialog {
        final RetainDialogs dialogs;
        final boolean hasCoupon;
        final OrderModel order;
        final PayStatusModel.VipStatus vip;
        final int vipLevel;
        final Activity hostActivity;

        RetainActionDialog(RetainDialogs dialogs, Activity ownerActivity,
                AbsDialog.Builder builder,
                boolean hasCoupon, OrderModel order,
                PayStatusModel.VipStatus vip, int vipLevel, Activity hostActivity) {
            super(ownerActivity, builder);
            this.dialogs = dialogs;
            this.hasCoupon = hasCoupon;
            this.order = order;
            this.vip = vip;
            this.vipLevel = vipLevel;
            this.hostActivity = hostActivity;
        }

        @Override
        protected void initViews() {
            // Content is chosen in a fixed order: coupon first, then gift, then VIP level content,
            // then default text.
            boolean showVipLevelContent = new PayViewRenderer().isVipLevel();

            final LinearLayout contentLinerLayout = findViewById(
                    Res.id("m4399_ope_pay_retain_content_ll"));
            if (hasCoupon) {
                Coupon coupon = order.getCoupon();
                // The title shows the smaller of the coupon quota and the order's original money;
                // with a quota of 10 and money of 6 it shows 6.
                setText2(Res.id("m4399_id_tv_dialog_title"), Html.fromHtml(
                        String.format(vip.titleCoupon, Math.min(coupon.quota, order.origin.money()))));
                // Add coupon item.
                ViewGroup couponItemView = (ViewGroup) AlContext.inflate(
                        Res.layout("m4399_ope_pay_retain_coupon_content"));
                contentLinerLayout.addView(couponItemView);
                new PayViewRenderer().bindCoupon(couponItemView, coupon);
            } else if (PayDispatch.getInstance().getPayTracker().payData.gift.hasGift) {
                // Add gift item.
                dialogs.addGiftView(contentLinerLayout);
            } else if (showVipLevelContent && vipLevel != vip.levels.length()) {
                dialogs.addContentView(contentLinerLayout, vip);
                setVisibleOrInvisible(Res.id("m4399_ope_pay_retain_know"), true);
                setVisibleOrInvisible(Res.id("m4399_ope_pay_retain_know_arrow"), true);
                setText2(Res.id("m4399_ope_pay_retain_know"), vip.linkName);
                setOnClick(Res.id("m4399_ope_pay_retain_know"), new KnowClickListener(this));
            } else {
                // Show the default content text.
                setVisibleOrInvisible(Res.id("m4399_ope_pay_retain_content_none"), true);
                setText2(Res.id("m4399_ope_pay_retain_content_none"), vip.contentNone);
                setText2(Res.id("m4399_id_tv_dialog_title"), vip.titleNone);
            }

            // Coupon dialogs send 136, and the VIP and default cases send 135. The gift case sends
            // nothing here because addGiftView already sent its own exposure stat.
            if (hasCoupon) {
                EventReporter.report(136);
            } else if (!PayDispatch.getInstance().getPayTracker().payData.gift.hasGift) {
                EventReporter.report(135);
            }
        }

        static class KnowClickListener implements View.OnClickListener {

            final RetainActionDialog dialog;

            KnowClickListener(RetainActionDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                dialog.dialogs.showCouponDialog(dialog.hostActivity, dialog.vip.linkUrl);
                EventReporter.report(139);
            }
        }

    }

    /**
     * A VIP status without interrupt detail shows the plain interrupt text; with detail, a VIP
     * card is rendered instead.
     */
    private void addContentView(LinearLayout parent, PayStatusModel.VipStatus vip) {
        if (vip.interruptDetail == null) {
            View contentView = AlContext.inflate(
                    Res.layout("m4399_ope_pay_retain_dialog_content"));
            parent.addView(contentView);

            TextView tvContent = contentView.findViewById(Res.id("m4399_ope_pay_retain_content"));
            tvContent.setText(vip.interruptContent);
        } else {
            ViewGroup vipView = (ViewGroup) AlContext.inflate(Res.layout("m4399_ope_pay_vip_card"));
            parent.addView(vipView);

            PayViewRenderer renderer = new PayViewRenderer();
            renderer.bindVipCard(vipView, vip.interruptDetail, false);
        }
    }

    final void addGiftView(LinearLayout parent) {
        PayStatusModel.GiftInfo giftInfo = PayDispatch.getInstance().getPayTracker().payData.gift;

        View giftView = AlContext.inflate(
                Res.layout("m4399_ope_pay_retain_dialog_gift"));
        parent.addView(giftView);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) giftView.getLayoutParams();
        // Only the bottom margin changes, to 13 dp converted to pixels; the other margins come
        // from the inflated layout.
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, DensityUtils.dpToPx(13));

        TextView tvTitle = giftView.findViewById(Res.id("m4399_ope_pay_retain_gift_title"));
        tvTitle.setText(giftInfo.name);

        TextView tvContent = giftView.findViewById(Res.id("m4399_ope_pay_retain_gift_content"));
        tvContent.setText(giftInfo.intro);

        sendStat(233, "exposure_retain_recharge_gift");
    }

    /**
     * Returns without showing anything when the link is empty. The dialog is full width (-1) and
     * cancelable. Its web view gets a JS interface named opeNativeApi and the progress client that
     * drives the close control.
     */
    private void showCouponDialog(Activity activity, String linkUrl) {
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                .width(-1)
                .cancelable(true)
                .theme(Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"));
        CouponBaseDialog dialog = new CouponBaseDialog(activity, linkUrl,
                2, builder) {
            @Override
            protected void initViews() {
                super.initViews();

                setFullScreen(true);

                webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(),
                        webView, this, ""), "opeNativeApi");
                webView.setWebChromeClient(new ProgressChromeClient(this, webView));

                ImageView customLoading = findViewById(Res.id("m4399_ope_id_iv_cpb"));
                CircleProgressController.apply(customLoading,
                        Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
            }
        };
        dialog.show();
    }

    /**
     * Sends the gift id and name and the activity fields together with the extra label; if
     * building the JSON fails, the stack trace is printed and nothing is sent.
     */
    private void sendStat(int reportCode, String extra) {
        try {
            JSONObject params = new JSONObject()
                    .put("extra", extra)
                    .put("gift_id", PayDispatch.getInstance().getPayTracker().payData.gift.id)
                    .put("gift_name", PayDispatch.getInstance().getPayTracker().payData.gift.name)
                    .put("activity_id",
                            PayDispatch.getInstance().getPayTracker().payData.gift.activityId)
                    .put("activity_name",
                            PayDispatch.getInstance().getPayTracker().payData.gift.activityName)
                    .put("activity_type",
                            PayDispatch.getInstance().getPayTracker().payData.gift.activityTypeName);
            EventReporter.reportWithExtra(reportCode, params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show retaining dialog to prevent user dropping from recharging.
     * <p/>
     * Finishes with OK at once if there is no VIP status or it is interrupted.
     *
     * @param ownerActivity calling Activity.
     * @param listener      the callback to observe the dialog status.
     */
    public void showRetainDialog(final Activity ownerActivity, final AlListener<Void> listener) {
        // A null or interrupted VIP status finishes with OK without showing anything.
        final PayStatusModel.VipStatus vip = PayDispatch.getInstance().getPayTracker().payDetail;
        if (vip == null || vip.interrupted) {
            listener.onFinished(AlResult.OK);
            return;
        }

        final OrderModel order = PayDispatch.getInstance().getRechargeOrder();
        final boolean hasCoupon = order.hasCoupon();

        // Parse the VIP level, defaulting to 0.
        int vipLevel = 0;
        // An empty string or the literal "null" keeps level 0, and a value that fails to parse
        // also leaves 0.
        if (!TextUtils.isEmpty(vip.vipLevel) && !vip.vipLevel.equals("null")) {
            try {
                vipLevel = Integer.parseInt(vip.vipLevel);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        final Activity hostActivity = ownerActivity;

        // The negative button dismisses and finishes with OK, and the positive one with BAD. Each
        // then reports by the same coupon, gift or other choice used for the content, with the
        // gift cases going through sendStat.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Html.fromHtml(vip.interruptTitle))
                .width(Res.dimen("m4399_dialog_width_304"))
                .negativeButton(vip.firstButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onFinished(AlResult.OK);
                                if (hasCoupon) {
                                    EventReporter.report(137);
                                } else if (PayDispatch.getInstance()
                                        .getPayTracker().payData.gift.hasGift) {
                                    sendStat(234,
                                            "retain_recharge_gift_later");
                                } else {
                                    EventReporter.report(112);
                                }
                            }
                        })
                .positiveButton(vip.secondButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                listener.onFinished(AlResult.BAD);
                                if (hasCoupon) {
                                    EventReporter.report(138);
                                } else if (PayDispatch.getInstance()
                                        .getPayTracker().payData.gift.hasGift) {
                                    sendStat(235,
                                            "retain_recharge_gift_continue");
                                } else {
                                    EventReporter.report(113);
                                }
                            }
                        })
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .layout(Res.layout("m4399_ope_pay_retain_dialog"));
        ActionDialog dialog = new RetainActionDialog(this,
                ownerActivity, builder, hasCoupon, order, vip, vipLevel, hostActivity);
        dialog.show();
    }
}
