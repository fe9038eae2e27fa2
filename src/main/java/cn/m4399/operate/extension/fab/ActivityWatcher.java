/*
 * Watches one Activity for the floating-button code and turns its lifecycle events and its content
 * view's layout changes into calls on an ActivityStateCallback. Nothing reaches the callback until
 * register() supplies it. The registered flag makes repeated register() or unregister() calls do
 * nothing. When the watched Activity stops, the button is hidden and a stopped flag is kept, and
 * the next resume of a different Activity shows it again. Destroying the watched Activity reports
 * onDestroyed and then unregisters everything.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.WindowHelper;

class ActivityWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    private ActivityStateCallback callback;
    /**
     * Set when the watched Activity stops and cleared only by the first later resume of another
     * Activity.
     */
    private boolean wasStopped;
    private boolean registered;

    ActivityWatcher(Activity target) {
        activity = target;
        contentView = target.findViewById(android.R.id.content);
        // The listener is attached here already, but onLayoutChange returns early while callback
        // is null, that is, until register() runs.
        contentView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback != null && activity == this.activity) {
            callback.onStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only resumes of other Activities count. After the watched screen stops, the button
        // returns once another screen of the application resumes, and clearing the flag makes this
        // fire once per stop.
        if (wasStopped && callback != null && activity != this.activity) {
            wasStopped = false;
            callback.setFabVisible(true, true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback != null && activity == this.activity) {
            // The button is hidden before onStopped runs, and wasStopped lets onActivityResumed
            // undo it later.
            callback.setFabVisible(false, true);
            wasStopped = true;
            callback.onStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (callback != null && activity == this.activity) {
            callback.onDestroyed(activity);
            // Drops the callback and both listeners, so no further events are delivered for this
            // Activity.
            unregister();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {

        if (callback == null || activity.isFinishing()) {
            return;
        }

        // With a non-zero display rotation the raw right and bottom edges are passed, otherwise
        // width and height; for example, left 10 and right 1090 give 1080 instead of 1090.
        if (WindowHelper.getDisplayRotation() != 0) {
            callback.onSizeChanged(right, bottom);
        } else {
            callback.onSizeChanged(right - left, bottom - top);
        }
    }

    void register(ActivityStateCallback callback) {
        // A second register() is ignored even when it passes a different callback, so unregister()
        // must run first to replace it.
        if (registered) {
            return;
        }
        this.callback = callback;
        registered = true;

        // 监听 Activity 可视窗口大小的变化
        contentView.addOnLayoutChangeListener(this);

        // 监听 Activity 生命周期，以此控制辅助按钮是否显示
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void unregister() {
        if (registered) {
            registered = false;
            callback = null;

            contentView.removeOnLayoutChangeListener(this);

            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    interface SizeChangeCallback {
        void onSizeChanged(int screenRight, int screenBottom);
    }

    interface ActivityStateCallback extends SizeChangeCallback {
        void onStarted(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);

        void setFabVisible(boolean shown, boolean flagBackground);
    }
}
