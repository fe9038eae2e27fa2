/*
 * Keeps one shared first-in first-out queue of waiting banners; every access is synchronized, so
 * banners can be pushed and taken from different threads.
 */
package cn.m4399.operate;

import java.util.LinkedList;

/**
 * Banners waiting for the one on screen to be dismissed, shown in the order they came.
 */
class TaskQueue {
    private static final TaskQueue instance = new TaskQueue();
    private final LinkedList<BannerWindow> banners = new LinkedList<>();

    static TaskQueue getInstance() {
        return instance;
    }

    synchronized void push(BannerWindow banner) {
        banners.addLast(banner);
    }

    /**
     * @return the oldest waiting banner, or null when none waits
     */
    synchronized BannerWindow dequeue() {
        // pollFirst returns null on an empty queue instead of throwing.
        return banners.pollFirst();
    }

    synchronized void clear() {
        banners.clear();
    }
}
