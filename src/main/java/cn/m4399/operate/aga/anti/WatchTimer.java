/*
 * Schedules a tick 5 seconds after start() that reports through setLoading whether the app is in
 * the background; stop() cancels pending ticks.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.SdkProvider;

class WatchTimer {
    private static final int WATCH_STEP = 5;

    private final Scheduler scheduler = new Scheduler();
    private final AgaCallback callback;

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            SdkProvider s = SdkProvider.getInstance();
            // Passes `true` when the time machine is not in the foreground, which makes
            // AntiManager skip adding time.
            callback.setLoading(!s.isTimeMachineForeground());
        }
    };

    WatchTimer(AgaCallback callback) {
        this.callback = callback;
    }

    void start() {
        this.scheduler.schedule(tickTask, WATCH_STEP * 1000);
    }

    void stop() {
        scheduler.cancelAll();
    }
}
