/*
 * Reports success to a listener, and sends event 203, when a host activity stops. An anonymous
 * lifecycle callback is registered on the host's application. Events from other activities are
 * ignored. The first host event, resume or stop, unregisters the callback, so success is reported
 * at most once and only if the host stops before it is resumed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.ActivityLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

class ActivityResultWatcher {

    static void watch(final Activity host, final OpeResultListener listener, final JSONObject params) {
        final ActivityLifecycle lifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                super.onActivityResumed(activity);

                if (host == activity) {
                    host.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Only the host's stop reports success and unregisters the watcher.
                super.onActivityStopped(host);
                if (host != activity) {
                    return;
                }

                listener.onResult(0, "success");
                try {
                    // The caller's params object is changed in place before it is sent as the
                    // extra of event 203; a JSON failure only skips the event.
                    params.put("jumpResult", "success");
                    EventReporter.reportWithExtra(203, params.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (host == activity) {
                    host.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        host.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }
}
