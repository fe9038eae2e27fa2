/*
 * Opens the system Settings screen through the handler's activity; the coupon page stays in its
 * error state until retry is tapped.
 */
package cn.m4399.operate.api;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    final CouponUrlErrorHandler handler;

    SettingsClickListener(CouponUrlErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        handler.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
