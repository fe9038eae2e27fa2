/*
 * Delivers queued posts on the given Looper's thread through Handler messages. enqueue sends a
 * message only when none is pending, and handleMessage then drains the queue. Once a pass has run
 * for maxTimeInLoop milliseconds, it sends a fresh message and returns so other work on that
 * looper can run. handlerScheduled is the flag both sides share.
 */
package cn.m4399.operate.support.xbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.m4399.operate.support.AlContext;

class HandlerPoster extends Handler implements Poster {
    private final PendingPostQueue queue;

    /**
     * Time budget per message in milliseconds; it is checked only after each delivery, so one slow
     * subscriber can run past it.
     */
    private final int maxTimeInLoop;
    private boolean handlerScheduled;

    public HandlerPoster(Looper looper, int maxTimeInLoop) {
        super(looper);
        this.maxTimeInLoop = maxTimeInLoop;
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!handlerScheduled) {
                handlerScheduled = true;
                boolean ret = sendMessage(obtainMessage());
                if (!ret) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Stays scheduled only when the loop hands over to a new message.
        boolean rescheduled = false;
        try {
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    // As in enqueue, the empty check is repeated under the lock, so a concurrent
                    // enqueue either lands in this pass or sees the flag cleared and schedules a
                    // new message.
                    synchronized (this) {
                        pendingPost = queue.poll();
                        if (pendingPost == null) {
                            handlerScheduled = false;
                            return;
                        }
                    }
                }
                XBus.singleton().invokePending(pendingPost);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                if (timeInMethod >= maxTimeInLoop) {
                    boolean ret = sendMessage(obtainMessage());
                    if (!ret) {
                        AlContext.supportLog.e("X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            handlerScheduled = rescheduled;
        }
    }
}
