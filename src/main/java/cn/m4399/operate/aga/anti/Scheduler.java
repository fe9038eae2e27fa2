/*
 * Wraps a main-looper Handler owned by this instance; each scheduled task gets a self-reposting
 * wrapper kept in a map, so cancel can remove the wrapper along with the task.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks on the main thread, either once (post) or every period (schedule). A scheduled task
 * runs first one period after it is scheduled and then again each period until cancelled; the
 * task itself does not need to post itself again.
 */
class Scheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The repeating wrapper posted for each scheduled task, so cancel can remove it.
    private final Map<Runnable, Runnable> repeating = new HashMap<>();

    void post(Runnable task) {
        handler.post(task);
    }

    /**
     * Scheduling a task that is already scheduled replaces its earlier period.
     */
    void schedule(final Runnable task, final long periodMs) {
        // Cancelling first drops any old wrapper, so a task never runs on two periods at once;
        // with periodMs 1000 the runs come at about 1000, 2000, 3000 ms.
        cancel(task);
        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                // The next run is posted before this one, so the task may cancel itself.
                handler.postDelayed(this, periodMs);
                task.run();
            }
        };
        repeating.put(task, repeat);
        handler.postDelayed(repeat, periodMs);
    }

    void cancel(Runnable task) {
        // Removing the task itself also drops a pending one-shot post of it.
        handler.removeCallbacks(task);
        Runnable repeat = repeating.remove(task);
        if (repeat != null) {
            handler.removeCallbacks(repeat);
        }
    }

    void cancelAll() {
        // A null token clears every callback on this private handler, one-shot posts included.
        handler.removeCallbacksAndMessages(null);
        repeating.clear();
    }
}
