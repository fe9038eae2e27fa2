/*
 * Retry action for the coupon error view: shows the WebView again, hides the shared error view,
 * and reloads the URL the handler was built with.
 */
package cn.m4399.operate.api;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final CouponUrlErrorHandler handler;

    RetryClickListener(CouponUrlErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        handler.webView.setVisibility(View.VISIBLE);
        handler.provider.errorView.setVisibility(View.GONE);
        handler.webView.reloadUrl(handler.url);
    }
}
