/*
 * Synchronized singly linked FIFO of pending posts with head and tail pointers; both are null when
 * the queue is empty and both are set otherwise.
 */
package cn.m4399.operate.support.xbus;

final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            tail = head = pendingPost;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }

        // Wakes any thread blocked in the timed poll.
        notifyAll();
    }

    synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    synchronized PendingPost poll(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            // Waits only once and may wake early or time out, so the following poll can still
            // return null.
            wait(maxMillisToWait);
        }
        return poll();
    }
}
