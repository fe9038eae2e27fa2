/*
 * Chooses and drives the screen shown after a recharge, based on the recharge status code held by
 * the shared pay dispatch. create reads that code once and returns one presenter; the caller then
 * uses show to bind the inflated fragment view and setupNavigation to add toolbar entries. A
 * presenter calls action.onComplete when the screen should move on, for example after an inquiry
 * ends or a follow-up arrives. The success presenters build on each other: the complex screen runs
 * the basic screen's binding first, then adds coupon grids, per-coupon reports, an activity
 * promotion and a recommended banner. The abnormal presenters share order, tips and contact
 * binding. CouponItemHolder binds one coupon cell in either grid.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.ActionCallback2;
import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.HelpTelephone;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayViewRenderer;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PayStatus {
    /**
     * Singleton shared by every presenter; the status code, the follow-up tracker, the executor's
     * tips and the broken-state flag are all read through it.
     */
    private final static PayDispatch dispatch = PayDispatch.getInstance();
    /**
     * Set each time the complex screen binds its coupon section. It is weak, so this static field
     * does not keep a finished activity from being collected.
     */
    static WeakReference<AbsActivity> activityRef;

    /**
     * The provideFAQ argument is ignored. A paid order (0) is delivered on the sketch screen, an
     * order the game server took (41) gets a success screen, the complex one once its follow-up
     * has something to show; a recharge status code of 2 selects the inquiring screen, and any
     * other value selects the FAQ screen.
     */
    static PayStatusPresenter create(boolean provideFAQ) {
        // The code is read only here, so a presenter never changes screens by itself. A new status
        // needs a new create call.
        int code = dispatch.getRechargeStatus().code;
        if (code == 0) {
            return new SuccessDirectlyStatus();
        } else if (code == 41) {
            // The complex screen is used only when the tracker already has follow-up data;
            // otherwise the basic screen requests that data itself.
            return dispatch.getStatusTracker().hasValidStatus()
                    ? new SuccessComplexStatus() : new SuccessBasicStatus();
        }
        return code == 2
                ? new InquiringStatus() : new FaqStatus();
    }

    private static class SuccessBasicStatus extends PayStatusPresenter {
        public SuccessBasicStatus() {
            // statusCode is given a layout resource id here; subclasses replace it in their own
            // constructors.
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_basic");
        }

        @Override
        void show(AbsActivity activity, View fragmentView, final ActionCallback2 action) {
            super.show(activity, fragmentView, action);
            new VipNoticeManager().checkNotice(activity);
            fillDetails(fragmentView);
            // The follow-up of the order (VIP points, coupons) is asked for once; when it has
            // something to show the page is built again, as the complex screen.
            if (!dispatch.getStatusTracker().hasValidStatus()) {
                // The result passed to the callback is not read; the tracker is asked again
                // instead.
                dispatch.getStatusTracker().requestFollowUp(new AlListener<RechargeStatus>() {
                    @Override
                    public void onFinished(AlResult<RechargeStatus> result) {
                        // If the follow-up ended with nothing valid, the basic page stays as it is
                        // and nothing more is requested from here.
                        if (dispatch.getStatusTracker().hasValidStatus()) {
                            action.onComplete();
                        }
                    }
                });
            }
        }

        /**
         * Success screens add no toolbar entry.
         */
        @Override
        void setupNavigation(AbsActivity activity, Navigation navigation) {
        }
    }

    /**
     * Chosen for status code 2. It uses the shared abnormal layout and adds an order-history
     * entry; inquire is started by the caller, not by show.
     */
    static class InquiringStatus extends AbnormalStatus {
        /**
         * True while a status check is in flight; it is cleared only in the checker's callback.
         */
        private boolean inquiring;

        @Override
        void setupNavigation(final AbsActivity activity, Navigation navigation) {
            navigation.toolsLayout(Res.layout("m4399_ope_pay_hitory_entry"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.replaceFragment(new HistoryFragment(), true);
                }
            });
        }

        /**
         * The dialog is dismissed and the flag cleared in the same callback, so one inquiry at a
         * time owns the progress dialog.
         */
        void inquire(Activity activity, final ActionCallback2 action) {
            // A second call while a check is running, or after the dispatch reports a broken
            // state, does nothing.
            if (inquiring || dispatch.isStateBroken())
                return;

            // Set before the check starts, so a repeated tap during the request returns at the
            // guard above.
            inquiring = true;
            final ProgressDialog dialog = ProgressDialog.show(activity,
                    Res.string("m4399_ope_pay_inquiring"));
            new RechargeStatusHelper.ProcessingStatusChecker()
                    .handle(new OpeResultListener() {
                        @Override
                        public void onResult(int stateCode, @Nullable String finalStatusTips) {
                            inquiring = false;
                            dialog.dismiss();
                            // Example: if the code is still 2, the inquiring screen stays; if it
                            // became 0, onComplete lets the caller build the next screen.
                            if (dispatch.getRechargeStatus().code != 2)
                                action.onComplete();
                        }
                    });
        }
    }

    /**
     * Used for every code other than 0, 41 and 2.
     */
    private static class FaqStatus extends AbnormalStatus {
        @Override
        void show(AbsActivity activity, final View fragmentView, ActionCallback2 action) {
            super.show(activity, fragmentView, action);
            // The abnormal binding has already filled the tips; a later successful query
            // (stateCode 0) binds them again so newer tip text replaces the old.
            new RechargeStatusHelper.StatusQuerier().handle(new OpeResultListener() {
                @Override
                public void onResult(int stateCode, @Nullable String tips) {
                    if (stateCode == 0)
                        bindTips(fragmentView);
                }
            });
        }

        @Override
        void setupNavigation(final AbsActivity activity, Navigation navigation) {
            navigation.toolsLayout(Res.layout("m4399_ope_pay_faq_entry_long"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });
        }
    }

    /**
     * Base for the inquiring and FAQ screens: one layout holding order details, status tips and
     * customer-service contacts.
     */
    private abstract static class AbnormalStatus extends PayStatusPresenter {
        public AbnormalStatus() {
            statusCode = Res.layout("m4399_ope_pay_status_abnormal_fragment");
        }

        /**
         * If there is no order, the order views keep their inflated content. An empty pay id hides
         * the whole pay-id row instead of showing a blank value.
         */
        private void bindOrder(View fragmentView) {
            OrderModel order = getUser();
            if (order == null)
                return;

            String pId = order.getPayId();
            TextView txtViewPid = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_order_pid"));
            if (!TextUtils.isEmpty(pId)) {
                txtViewPid.setText(pId);
            } else {
                fragmentView.findViewById(Res.id("m4399_ope_pay_pid_container")).setVisibility(View.GONE);
            }

            TextView txtViewBuyProduct = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_order_commodity"));
            // The commodity line comes from the order's pay item, not from a raw order field.
            txtViewBuyProduct.setText(order.buildPayItem().displayText());
        }

        /**
         * Each of the four contact views is hidden on its own when its config entry is null, so
         * the QQ pair and the phone pair can appear independently.
         */
        private void bindContact(final AbsActivity activity, View fragmentView) {
            TextView txtViewQQTitle = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_contact_qq_title"));
            if (SdkProvider.getInstance().getConfig().customer.qqPay != null) {
                txtViewQQTitle.setText(SdkProvider.getInstance().getConfig().customer.qqPay.title);
            } else {
                txtViewQQTitle.setVisibility(View.GONE);
            }

            final TextView txtViewQQNumber = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_contact_qq"));
            if (SdkProvider.getInstance().getConfig().customer.qqPay != null) {
                txtViewQQNumber.setText(SdkProvider.getInstance().getConfig().customer.qqPay.name);
                // Tapping the number copies the shown text to the clipboard and confirms with a
                // toast.
                txtViewQQNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlText.writeClipboard(txtViewQQNumber.getText().toString());
                        ActivityExt.toast(Res.string("m4399_ope_copy_qq_success"));
                    }
                });
            } else {
                txtViewQQNumber.setVisibility(View.GONE);
            }

            TextView txtViewTelTitle = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_contact_tel_title"));
            if (SdkProvider.getInstance().getConfig().customer.telPay != null) {
                txtViewTelTitle.setText(SdkProvider.getInstance().getConfig().customer.telPay.title);
            } else {
                txtViewTelTitle.setVisibility(View.GONE);
            }

            TextView txtViewTel = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_contact_tel"));
            if (SdkProvider.getInstance().getConfig().customer.telPay != null) {
                // The config entry only decides visibility; the phone text and the dialing both
                // come from HelpTelephone.
                txtViewTel.setText(HelpTelephone.getHelpTelText());
                txtViewTel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelpTelephone.dialHelpTel(activity);
                    }
                });
            } else {
                txtViewTel.setVisibility(View.GONE);
            }
        }

        @Override
        void show(AbsActivity activity, final View fragmentView, ActionCallback2 action) {
            // The base binding runs first, then details, order, tips and contacts, each writing to
            // its own views.
            super.show(activity, fragmentView, action);
            fillDetails(fragmentView);
            bindOrder(fragmentView);
            bindTips(fragmentView);
            bindContact(activity, fragmentView);
        }

        /**
         * Tip priority: the pay executor's tips, rendered as HTML, then the current status tip as
         * plain text; if both are empty, the tips container is hidden. Example: empty executor
         * tips and a status tip of "processing" shows "processing".
         */
        protected void bindTips(View fragmentView) {
            String secondStatusTips = currentStatus().tip;

            String finalStatusTips;
            // The value is assigned inside the condition so the same string is formatted in the
            // branch below.
            if (!TextUtils.isEmpty(finalStatusTips = dispatch.getPayExecutor().getTipsText())) {
                TextView txtViewStatusTips = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_tips"));
                txtViewStatusTips.setText(AlText.htmlFormat(finalStatusTips));
            } else if (!TextUtils.isEmpty(secondStatusTips)) {
                TextView txtViewStatusTips = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_status_tips"));
                txtViewStatusTips.setText(secondStatusTips);
            } else {
                fragmentView.findViewById(Res.id("m4399_ope_pay_status_tips_container")).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used for status code 0. It does not call the base show; it fills only the header, starts a
     * progress circle and waits for the direct result handler.
     */
    private static class SuccessDirectlyStatus extends PayStatusPresenter {
        public SuccessDirectlyStatus() {
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void show(AbsActivity activity, View fragmentView, final ActionCallback2 action) {
            fillHeader(fragmentView);
            new VipNoticeManager().checkNotice(activity);

            // The progress circle is drawn on the image view in the configured progress colour.
            CircleProgressController.apply((ImageView) fragmentView
                    .findViewById(Res.id("m4399_progress_circle")), Res.getColor(Res.color("m4399_color_progress")), 0);

            new RechargeStatusHelper.DirectResultHandler()
                    .handle(new OpeResultListener() {
                        @Override
                        public void onResult(int stateCode, @Nullable String finalStatusTips) {
                            // onComplete is called whatever stateCode the handler reports.
                            action.onComplete();
                        }
                    });
        }

        @Override
        void setupNavigation(AbsActivity activity, Navigation navigation) {
            // nothing
        }
    }

    /**
     * Used only when the tracker already has follow-up data, so the inherited show skips its own
     * follow-up request. It then binds the coupon section, VIP info and the recommended banner.
     */
    private static class SuccessComplexStatus extends SuccessBasicStatus {
        public SuccessComplexStatus() {
            // The basic constructor runs first and sets its layout; this assignment replaces it.
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_complex");
        }

        private void bindCouponSection(final AbsActivity activity, View fragmentView) {
            // All coupon views below read this one status snapshot taken from the tracker.
            final RechargeStatus status = dispatch.getStatusTracker().getStatus();

            TextView txtViewTitleObtained = (TextView) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_tv_title_obtained"));
            LinearLayout lLayoutFirstProgress = (LinearLayout) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_ll_progress"));
            LinearLayout lLayoutTitleObtainContainer = (LinearLayout) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            LinearLayout lLayoutTitleContinueContainer = (LinearLayout) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_ll_continue_title_container"));

            // The activity is stored before the coupon views are bound.
            activityRef = new WeakReference<AbsActivity>(activity);
            bindObtained(fragmentView, status, lLayoutTitleObtainContainer, txtViewTitleObtained);
            bindContinue(fragmentView, lLayoutFirstProgress, lLayoutTitleContinueContainer, status);
            reportCoupons(status);
            adjustMargins(status, lLayoutFirstProgress, lLayoutTitleContinueContainer);
            // This must run after bindObtained: when both coupon lists are empty it writes the
            // activity title into the same obtained-title views.
            bindObtainAction(activity, fragmentView, lLayoutTitleObtainContainer, status, txtViewTitleObtained);

            View lLayoutCouponParent = fragmentView.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_parent"));
            // The whole coupon block is shown only when the status reports content, whatever the
            // individual parts set above.
            lLayoutCouponParent.setVisibility(status.hasContent() ? View.VISIBLE : View.GONE);
        }

        // 礼券上报
        private void reportCoupons(RechargeStatus status) {
            // Every coupon in both lists is sent as its own report, obtained coupons first.
            ArrayList<RechargeStatus.CouponInfo> obtainedCoupons = status.firstCoupons;
            ArrayList<RechargeStatus.CouponInfo> continuedCoupons = status.secondCoupons;

            if (obtainedCoupons.isEmpty() && continuedCoupons.isEmpty())
                return;

            for (RechargeStatus.CouponInfo obtainedCoupon : obtainedCoupons) {
                reportCoupon(obtainedCoupon);
            }

            for (RechargeStatus.CouponInfo continuedCoupon : continuedCoupons) {
                reportCoupon(continuedCoupon);
            }
        }

        // 单张礼券上报
        private void reportCoupon(RechargeStatus.CouponInfo continuedCoupon) {
            // Coupon type 1 maps to the single label, 2 to the limited label and any other value
            // to the universal label. The event is built as JSON and sent as event 181; on a
            // JSONException the trace is printed and nothing is sent.
            try {
                String couponType;
                int ruleType = continuedCoupon.type;

                if (ruleType == 1) {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_single"));
                } else if (ruleType == 2) {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_limited"));
                } else {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_universal"));
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("coupon_id", continuedCoupon.id);
                jsonObject.put("coupon_name", continuedCoupon.name);
                jsonObject.put("coupon_type", couponType);
                jsonObject.put("btn_type", continuedCoupon.button.name);
                jsonObject.put("gamekey", SdkProvider.getInstance().getConfig().gameKey);
                jsonObject.put("sdk_version", SdkProvider.getVersionName());
                jsonObject.put("orderid", PayDispatch.getInstance().getRechargeOrder().getPayId());
                EventReporter.reportWithExtra(181, String.valueOf(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 根据奖励个数来布局边距
        private void adjustMargins(RechargeStatus status, final LinearLayout layout, final LinearLayout title) {
            // The progress strip shows only when both lists have coupons. Example: 2 obtained and
            // 0 continued hides it; 2 and 1 shows it.
            layout.setVisibility(status.firstCoupons.isEmpty()
                    || status.secondCoupons.isEmpty() ? View.GONE : View.VISIBLE);
            // The params object is taken now and changed inside the posted runnable; requestLayout
            // then applies the change.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Posted so the title has been measured. The bottom margin is the title height minus
            // 14dp; at density 2 a 40px title gives 40 − 28 = 12px, and a title shorter than 14dp
            // gives a negative margin.
            title.post(new Runnable() {
                @Override
                public void run() {
                    int topMargin = DensityUtils.dpToPx(6);
                    int rightMargin = DensityUtils.dpToPx(12);
                    params.setMargins(0, topMargin, rightMargin,
                            title.getMeasuredHeight() - DensityUtils.dpToPx(14));
                    layout.requestLayout();
                }
            });
        }

        // 绑定已获取的礼券
        private void bindObtained(View fragmentView,
                                  RechargeStatus status,
                                  final LinearLayout lLayoutTitleObtainContainer,
                                  TextView txtViewTitleObtained) {
            // The title is parsed as HTML, and its container is hidden when the raw title is
            // empty.
            txtViewTitleObtained.setText(Html.fromHtml(status.firstTitle));
            lLayoutTitleObtainContainer.setVisibility(TextUtils.isEmpty(status.firstTitle)
                    ? View.GONE : View.VISIBLE);

            final GridView gridViewObtained = (GridView) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_gv_obtained"));
            // Each obtained coupon becomes one grid cell inflated from the coupon item layout and
            // bound by CouponItemHolder.
            AlAdapter adapterObtained = new AlAdapter<>(gridViewObtained,
                    status.firstCoupons, CouponItemHolder.class,
                    Res.layout("m4399_ope_pay_status_success_coupon_item"));
            gridViewObtained.setAdapter(adapterObtained);

            // 无数据不显示
            gridViewObtained.setVisibility(status.firstCoupons.isEmpty()
                    ? View.GONE : View.VISIBLE);
            // 设置 padding
            int topPadding = TextUtils.isEmpty(status.firstTitle) ? 0 : DensityUtils.dpToPx(12);
            // A 12dp top gap appears only under a title; a 16dp bottom gap appears only when a
            // continue grid follows.
            int bottomPadding = status.secondCoupons.isEmpty() ? 0 : DensityUtils.dpToPx(16);
            gridViewObtained.setPadding(0, topPadding, 0, bottomPadding);
        }

        // 绑定待领取的礼券
        private void bindContinue(View fragmentView,
                                  LinearLayout lLayoutProgress,
                                  LinearLayout lLayoutTitleContinueContainer,
                                  RechargeStatus status) {
            final TextView txtViewTitleContinue = (TextView) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_tv_title_continue"));
            // Same title handling as the obtained section, here for the coupons still to be
            // claimed.
            txtViewTitleContinue.setText(Html.fromHtml(status.secondTitle));
            lLayoutTitleContinueContainer.setVisibility(TextUtils.isEmpty(status.secondTitle)
                    ? View.GONE : View.VISIBLE);

            GridView gridViewContinue = (GridView) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_gv_continue"));
            AlAdapter adapterContinue = new AlAdapter<>(gridViewContinue,
                    status.secondCoupons, CouponItemHolder.class,
                    Res.layout("m4399_ope_pay_status_success_coupon_item"));

            // 对于待领取礼券需要动态设置与已获得礼券之间的边距
            int left = lLayoutProgress.getVisibility() == View.VISIBLE ? DensityUtils.dpToPx(20) : 0;
            int top = txtViewTitleContinue.getVisibility() == View.VISIBLE ? DensityUtils.dpToPx(12) : 0;
            gridViewContinue.setPadding(left, top, 0, 0);
            gridViewContinue.setAdapter(adapterContinue);

            // 无数据不显示
            gridViewContinue.setVisibility(status.secondCoupons.isEmpty()
                    ? View.GONE : View.VISIBLE);
        }

        // 绑定待领取的活动信息
        private void bindObtainAction(final AbsActivity activity,
                                      View fragmentView,
                                      LinearLayout lLayoutTitleObtainContainer,
                                      RechargeStatus status,
                                      TextView txtViewTitleObtained) {
            RelativeLayout obtainArea = (RelativeLayout) fragmentView
                    .findViewById(Res.id("m4399_ope_pay_success_coupon_rl_obtain"));

            // 已有礼券时不展示领取活动
            if (!status.firstCoupons.isEmpty() || !status.secondCoupons.isEmpty()) {
                obtainArea.setVisibility(View.GONE);
                return;
            }

            RechargeStatus.ActivityInfo2 activityInfo2 = status.activity;
            // 没有活动内容时，不显示
            if (TextUtils.isEmpty(activityInfo2.buttonName)) {
                obtainArea.setVisibility(View.GONE);
                return;
            }

            // Replaces the obtained title set earlier with the activity's title; an empty title
            // hides the container.
            txtViewTitleObtained.setText(Html.fromHtml(activityInfo2.title));
            lLayoutTitleObtainContainer.setVisibility(TextUtils.isEmpty(activityInfo2.title)
                    ? View.GONE : View.VISIBLE);

            TextView txtViewMoney = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_money"));
            TextView txtViewMinRecharge = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            TextView txtViewObtain = (TextView) fragmentView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_obtain"));

            txtViewMoney.setText(activityInfo2.quota);

            if (!TextUtils.isEmpty(activityInfo2.minRecharge)) {
                // A minimum of "0" shows the no-threshold text; any other value is formatted into
                // the condition string. An empty value leaves the view's existing text.
                txtViewMinRecharge.setText("0".equals(activityInfo2.minRecharge) ?
                        Res.getString(Res.string("m4399_ope_pay_retain_coupon_no_threshold")) :
                        Res.getString(Res.string("m4399_ope_message_pay_success_condition"), activityInfo2.minRecharge));
            }

            txtViewObtain.setText(activityInfo2.buttonName);
            obtainArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping launches the game box with a trace of two string segments and an
                    // empty coupon argument.
                    new GameBoxIntentBuilder()
                            .setTrace(new UrlBuilder()
                                    .appendSegment(Res.getString(Res.string("m4399_ope_pay_success_complex_trace")))
                                    .appendSegment(Res.getString(Res.string("m4399_ope_coupon_use_trace"))))
                            .withCoupon("")
                            .launchOnUiThread(activity);
                }
            });
        }

        private void bindVip(View view) {
            PayViewRenderer payViewRenderer = new PayViewRenderer();
            // VIP info is bound over the whole fragment view, which must be a ViewGroup for this
            // cast.
            payViewRenderer.bindVipInfo((ViewGroup) view);
        }

        private void bindRecommend(final AbsActivity activity, final View fragmentView) {
            final RechargeStatus.CouponBoxInfo box = dispatch.getStatusTracker().getStatus().couponBox;
            // When the box is missing, the recommend layout keeps its inflated visibility.
            if (box.missing)
                return;

            LinearLayout layout = (LinearLayout) fragmentView.findViewById(Res.id("m4399_ope_pay_recommend_activities_ll"));
            layout.setVisibility(View.VISIBLE);

            RadioButton title = (RadioButton) fragmentView.findViewById(Res.id("m4399_ope_pay_recommend_activities_title"));
            title.setText(Html.fromHtml(box.title));

            final NetworkImageView imageView = (NetworkImageView) fragmentView.findViewById(Res.id("m4399_ope_pay_recommend_activities_iv"));
            // A tap parses the box's enter data into an action, launches it, then reports event
            // 111.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionHelper.ActionModel item2 = new ActionHelper.ActionModel();
                    item2.parse(box.enter);
                    ActionHelper.launchAction(activity, item2);

                    EventReporter.report(111);
                }
            });

            // The banner is loaded from the box URL and rounded before display: 4dp corners in
            // portrait and 8dp in landscape, with anti-aliasing and dithering.
            NetworkImageLoader
                    .defaultLoader()
                    .url(box.url)
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable origin) {
                            Bitmap bitmap = origin.getBitmap();
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);

                            float radius;
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                radius = DensityUtils.dpToPx(4);
                            } else {
                                radius = DensityUtils.dpToPx(8);
                            }

                            drawable.setCornerRadius(radius);
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);
                            return drawable;
                        }
                    })
                    .into(imageView);
        }

        @Override
        void show(AbsActivity activity, View fragmentView, ActionCallback2 action) {
            // The inherited basic show runs first (VIP notice, details), then the complex-only
            // sections are bound.
            super.show(activity, fragmentView, action);
            new VipNoticeManager().checkNotice(activity);
            bindCouponSection(activity, fragmentView);
            bindVip(fragmentView);
            bindRecommend(activity, fragmentView);
        }
    }

    /**
     * Binds one coupon cell: onBindView looks up the cell's views, and onBindData casts the item
     * to CouponInfo and fills them.
     */
    static class CouponItemHolder extends AlViewHolder {
        /**
         * Not private, unlike the other views, so other classes in the package can reach it.
         */
        TextView operationView;
        private TextView moneyView, minRechargeView,
                iconView, nameView, periodView, rangeView;

        private CouponItemHolder() {
        }

        /**
         * 初始化礼券条目中的控件
         */
        @Override
        protected void onBindView(View convertView) {
            iconView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_icon"));
            moneyView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_money"));
            minRechargeView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            nameView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_name"));
            operationView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_operation"));
            periodView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_period"));
            rangeView = (TextView) convertView.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_range"));
        }

        /**
         * 给礼券的操作按钮（领/用）绑定点击事件
         */
        private void bindOperation(final RechargeStatus.CouponInfo couponInfo) {
            String commandText = couponInfo.button.name;
            operationView.setText(commandText);
            operationView.setVisibility(TextUtils.isEmpty(commandText) ? View.GONE : View.VISIBLE);

            // The default style gives white text on the obtain background; otherwise orange text
            // on the use background.
            boolean obtain = couponInfo.button.isDefaultStyle;
            operationView.setTextColor(Res.getColor(obtain
                    ? Res.color("m4399_ope_color_ffffff") : Res.color("m4399_ope_pay_orange_ffa92d")));
            operationView.setBackgroundResource(obtain
                    ? Res.drawable("m4399_ope_ripple_pay_success_coupon_obtain")
                    : Res.drawable("m4399_ope_ripple_pay_success_coupon_use"));
            // The click is passed to ActionClickListener along with this holder and the coupon.
            operationView.setOnClickListener(new ActionClickListener(this, couponInfo));
        }

        // 礼券按钮点击上报
        final void reportCoupon(RechargeStatus.CouponInfo couponInfo) {
            try {
                String couponType;//优惠券类型 1：单次，2：有限，其他：通用
                int ruleType = couponInfo.type;
                if (ruleType == 1) {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_single"));
                } else if (ruleType == 2) {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_limited"));
                } else {
                    couponType = Res.getString(Res.string("m4399_ope_coupon_accumulated_report_universal"));
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("coupon_id", couponInfo.id);//获取优惠券活动标识
                jsonObject.put("coupon_name", couponInfo.name);
                jsonObject.put("coupon_type", couponType);
                jsonObject.put("coupon_action_func", couponInfo.button.func);//点击按钮异动
                jsonObject.put("btn_type", couponInfo.button.name);//优惠券按钮类型
                jsonObject.put("gamekey", SdkProvider.getInstance().getConfig().gameKey);
                jsonObject.put("sdk_version", SdkProvider.getVersionName());
                jsonObject.put("orderid", PayDispatch.getInstance().getRechargeOrder().getPayId());
                EventReporter.reportWithExtra(110, String.valueOf(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void bindData(int position, final RechargeStatus.CouponInfo couponInfo) {
            int couponIconType = couponInfo.iconType;
            // Icon type 0 hides the icon. Types 1, 3 and 9 use the exclusive background and any
            // other type uses the VIP one; for example, type 2 gets the VIP background.
            iconView.setVisibility(couponIconType == 0 ? View.GONE : View.VISIBLE);
            iconView.setText(couponInfo.iconTitle);
            iconView.setBackgroundResource(couponIconType == 1 || couponIconType == 3 || couponIconType == 9
                    ? Res.drawable("m4399_ope_coupon_shape_icon_available_exclusive")
                    : Res.drawable("m4399_ope_coupon_shape_icon_available_vip"));
            moneyView.setText(couponInfo.quota);

            // Same threshold rule as the activity promotion: "0" gives the no-threshold text, and
            // an empty value leaves the view untouched.
            if (!TextUtils.isEmpty(couponInfo.minRecharge)) {
                minRechargeView.setText("0".equals(couponInfo.minRecharge) ?
                        Res.getString(Res.string("m4399_ope_pay_retain_coupon_no_threshold")) :
                        Res.getString(Res.string("m4399_ope_message_pay_success_condition"), couponInfo.minRecharge));
            }

            // An empty name uses INVISIBLE, so the name row keeps its space, while the period and
            // range rows below use GONE.
            if (TextUtils.isEmpty(couponInfo.name)) {
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(Html.fromHtml(couponInfo.name));
            }
            bindOperation(couponInfo);

            if (TextUtils.isEmpty(couponInfo.expireTime)) {
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                // The expiry text is formatted into the period string only when it is present.
                periodView.setText(Res.getString(Res.string("m4399_ope_message_coupon_period"), couponInfo.expireTime));
            }

            if (TextUtils.isEmpty(couponInfo.limitGames)) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setVisibility(View.VISIBLE);
                rangeView.setText(Res.getString(Res.string("m4399_ope_message_coupon_range"), couponInfo.limitGames));
            }
        }

        @Override
        protected void onBindData(int position, Object userData) {
            // Items come from the CouponInfo lists given to AlAdapter, so the cast holds for both
            // grids.
            bindData(position, (RechargeStatus.CouponInfo) userData);
        }
    }
}
