/*
 * Click handler for one coupon's claim button. Only coupons with status 1 react, and a click
 * within 2000 ms of the last accepted one is dropped. Event 169 is then reported with the coupon
 * details and the current button text, and the first coupon id is claimed through ReceiveCallback.
 */
package cn.m4399.operate.coupon;

import android.view.View;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

class ReceiveClickListener implements View.OnClickListener {
    private long lastClickTime;
    final CouponResponse.CouponConfig.CouponItem item;
    final AccumulatedCoupon.CouponItemHolder holder;

    ReceiveClickListener(AccumulatedCoupon.CouponItemHolder holder, CouponResponse.CouponConfig.CouponItem item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.status != 1) {
            return;
        }
        // 防止两次点击的间隔太短
        long clickTime = System.currentTimeMillis();
        // The time is kept per listener, and CouponItemHolder creates a new listener on each bind,
        // so the 2000 ms window starts over after the row is bound again.
        if (clickTime - lastClickTime < 2000) {
            return;
        }
        lastClickTime = clickTime;
        try {
            JSONObject data = new JSONObject()
                    .put("coupon_id", item.couponIds)
                    .put("coupon_name", item.name)
                    .put("coupon_type", Res.getString(AccumulatedCoupon.getReportTitle(item.type)))
                    .put("btn_type", String.valueOf(holder.operationView.getText()));
            EventReporter.reportWithExtra(169, data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first id in couponIds is sent.
        AccumulatedCoupon.requestCoupon(item.couponIds.optString(0), new ReceiveCallback(this));
    }

    private static final int CLICK_INTERVAL_MS = 2000;
}
