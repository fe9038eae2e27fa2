/*
 * Runs on the UI thread for launchActionAsync: it loads the enter label, and LaunchListener then
 * starts the saved action.
 */
package cn.m4399.operate;

import android.app.Activity;

// Loads the enter label, then starts the saved action.
class AsyncLaunchTask implements Runnable {
    final Activity activity;

    AsyncLaunchTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LabelIndexLoader.loadEnterLabel(new LaunchListener(this));
    }
}
