/*
 * Delivers queued posts one after another, with at most one executor task draining at a time. The
 * executing flag, set under the monitor in enqueue, stops a second task from being submitted while
 * one is running. The task keeps taking posts, waiting up to a second for new ones, before it
 * stops.
 */
package cn.m4399.operate.support.xbus;

import cn.m4399.operate.support.AlContext;

final class BackgroundPoster implements Runnable, Poster {

    private final PendingPostQueue queue;
    private volatile boolean executing;

    BackgroundPoster() {
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executing) {
                executing = true;
                XBus.singleton().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            try {
                while (true) {
                    PendingPost pendingPost = queue.poll(1000);
                    if (pendingPost == null) { // 1s timeout
                        // Re-checking under the same lock that enqueue holds means a post added
                        // just as the wait timed out is either taken here or starts a fresh task.
                        synchronized (this) {
                            pendingPost = queue.poll();
                            if (pendingPost == null) {
                                executing = false;
                                return;
                            }
                        }
                    }
                    XBus.singleton().invokePending(pendingPost);
                }
            } catch (InterruptedException e) {
                AlContext.supportLog.v(Thread.currentThread().getName() + " was interrupted", e);
            }
        } finally {
            executing = false;
        }
    }
}
