/*
 * Reusable node holding one subscription-event pair, chained through next by the queue. obtain
 * takes the most recently released node from a shared pool or creates a new one. release clears
 * the fields so the pool keeps no references to events or subscribers.
 */
package cn.m4399.operate.support.xbus;

import java.util.ArrayList;
import java.util.List;

final class PendingPost {

    private final static List<PendingPost> pool = new ArrayList<>();

    XEvent event;
    Subscription subscription;
    PendingPost next;

    private PendingPost(XEvent event, Subscription subscription) {
        this.event = event;
        this.subscription = subscription;
    }

    static PendingPost obtain(Subscription subscription, XEvent event) {
        synchronized (pool) {
            int size = pool.size();
            if (size > 0) {
                // Removing from the end keeps ArrayList removal free of element shifting.
                PendingPost pendingPost = pool.remove(size - 1);
                pendingPost.event = event;
                pendingPost.subscription = subscription;
                pendingPost.next = null;
                return pendingPost;
            }
        }
        return new PendingPost(event, subscription);
    }

    static void release(PendingPost pendingPost) {
        pendingPost.event = null;
        pendingPost.subscription = null;
        pendingPost.next = null;
        synchronized (pool) {
            // Don't let the pool grow indefinitely
            if (pool.size() < 10000) {
                pool.add(pendingPost);
            }
        }
    }
}
