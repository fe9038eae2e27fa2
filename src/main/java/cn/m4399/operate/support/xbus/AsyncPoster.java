/*
 * Runs each queued subscription-event pair on the bus executor: every enqueue submits one run, and
 * each run takes one pending post from the queue and hands it to the bus.
 */
package cn.m4399.operate.support.xbus;

import cn.m4399.operate.support.AlContext;

class AsyncPoster implements Runnable, Poster {

    private final PendingPostQueue queue;

    AsyncPoster() {
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, XEvent event) {
        PendingPost pendingPost = PendingPost.obtain(subscription, event);
        queue.enqueue(pendingPost);
        XBus.singleton().executor.execute(this);
    }

    @Override
    public void run() {
        PendingPost pendingPost = queue.poll();
        if (pendingPost == null) {
            AlContext.supportLog.v("No pending post available");
            return;
        }

        XBus.singleton().invokePending(pendingPost);
    }
}
