/*
 * Runnable that checkUpdate posts to the UI thread; it keeps the activity and the caller's
 * listener and starts the version request with a VersionCheckCallback wrapping itself, which is
 * how that callback and the dialog buttons reach both.
 */
package cn.m4399.operate;

import android.app.Activity;

class UpdateCheckTask implements Runnable {
    final Activity activity;
    final OpeResultListener listener;

    UpdateCheckTask(Activity activity, OpeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        UpdateChecker.requestVersion(new VersionCheckCallback(this));
    }
}
