/*
 * Forwards pause and resume to a single web view, but only for activities that have been tracked.
 * The callbacks fire only between register and unregister on the application, and track and
 * untrack choose which activities count. The other lifecycle callbacks do nothing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewLifecycleBinder implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final AlWebView webView;
    private final Set<Activity> activities;

    public WebViewLifecycleBinder(@NonNull Application application, @NonNull AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // Backed by a WeakHashMap, so the set does not keep tracked activities alive; an activity
        // that is collected drops out without untrack.
        activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void register() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    public void track(@NonNull Activity target) {
        activities.add(target);
    }

    public void untrack(@NonNull Activity target) {
        activities.remove(target);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Activities that were never tracked are ignored, so other screens in the app do not
        // resume or pause this web view.
        if (activities.contains(activity)) {
            webView.onResume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activities.contains(activity)) {
            webView.onPause();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
