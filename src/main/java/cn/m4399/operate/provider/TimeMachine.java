/*
 * Runs one Runnable on the main looper, which re-posts itself every interval while running. Each
 * run hands out the whole seconds that have elapsed and compares App.isForeground with the last
 * known state, telling listeners about any change. It then calls onTick on every task with the
 * time since that task was added. Nothing happens until startNow is called, and stop cancels the
 * pending run.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.m4399.operate.support.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A timer on the main thread: every interval it ticks its tasks, and tells its listeners when the
 * app goes to the foreground or the background.
 */
public class TimeMachine {

    /**
     * The name of an action is what is reported.
     */
    public enum Action {
        APP_ENTER_FOREGROUND, APP_ENTER_BACKGROUND
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    /**
     * A task ticked by the machine. threshold is in seconds; activeSecs is for the task to gather
     * the seconds it counts.
     */
    public static abstract class TimedTask {
        protected final long threshold;
        protected long activeSecs;
        /**
         * Set by addTask, so adding a task again restarts its elapsedSecs from zero.
         */
        private long startMillis;

        public TimedTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * @param foreground  Whether the app is in the foreground.
         * @param nowMillis   The current time, in milliseconds.
         * @param elapsedSecs The seconds since the task was added.
         * @param excessSecs  The seconds since the previous tick.
         */
        public abstract void onTick(boolean foreground, long nowMillis, long elapsedSecs,
                                    long excessSecs);
    }

    /**
     * A task whose condition is the time since it was added (elapsedSecs), whether the app is in
     * the foreground or not.
     */
    public static abstract class AbsoluteConditionTask extends TimedTask {
        public AbsoluteConditionTask(long threshold) {
            super(threshold);
        }
    }

    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let a task or listener add or remove entries, itself included, during a
     * tick without breaking the loop.
     */
    private final List<TimedTask> tasks = new CopyOnWriteArrayList<>();
    private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();
    private boolean running;
    /**
     * Starts as true, so the first tick reports only a move to the background; an initial
     * foreground state is never announced.
     */
    private boolean foreground = true;
    private long lastTickMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // For example, a last tick at 10000 ms and now at 12700 ms gives excessSecs 2 and
            // moves the last tick to 12000, so the 700 ms count toward the next tick.
            long excessSecs = (now - lastTickMillis) / 1000;
            // Only whole seconds are handed out; the rest is kept for the next tick.
            lastTickMillis += excessSecs * 1000;

            boolean fg = App.isForeground();
            if (fg != foreground) {
                foreground = fg;
                for (ActionListener listener : listeners) {
                    listener.onAction(fg ? Action.APP_ENTER_FOREGROUND : Action.APP_ENTER_BACKGROUND);
                }
            }

            long nowMillis = System.currentTimeMillis();
            for (TimedTask task : tasks) {
                // elapsedSecs uses the same elapsed-real-time clock as startMillis, so wall-clock
                // changes do not affect it; only nowMillis is wall-clock time.
                task.onTick(fg, nowMillis, (now - task.startMillis) / 1000, excessSecs);
            }

            // Checked again because a listener or task may have called stop during this run.
            if (running) {
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    /**
     * @param intervalSecs The seconds between two ticks, at least one.
     */
    public TimeMachine(long intervalSecs) {
        // For example, 5 gives 5000 ms; 0 or a negative value becomes one second.
        intervalMillis = Math.max(1, intervalSecs) * 1000L;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void addTask(TimedTask task) {
        task.startMillis = SystemClock.elapsedRealtime();
        tasks.add(task);
    }

    public void removeTask(TimedTask task) {
        tasks.remove(task);
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts ticking, the first tick at once. Does nothing while already running.
     */
    public void startNow() {
        if (running) {
            return;
        }
        running = true;
        // Resets the reference, so seconds spent stopped are not handed out as excessSecs.
        lastTickMillis = SystemClock.elapsedRealtime();
        // A post, not a direct call, so the first tick runs on a later turn of the main thread,
        // usually with excessSecs of 0.
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
