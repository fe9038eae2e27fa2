/*
 * Click handler for the quick-login screen buttons. It opens the web login page for its URL, then
 * finishes the clicked view's activity when that context is an Activity, leaving web login in
 * charge.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.view.View;

class OpenWebClickListener implements View.OnClickListener {
    final String url;
    final BannerLoginCallback callback;

    OpenWebClickListener(BannerLoginCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        callback.loginManager.openLoginWeb(callback.activity, url);
        if (v.getContext() instanceof Activity) {
            Activity activity = (Activity) v.getContext();
            activity.finish();
        }
    }
}
