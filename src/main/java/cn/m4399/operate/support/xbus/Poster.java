/*
 * The one operation each delivery strategy implements to accept a subscription-event pair.
 */
package cn.m4399.operate.support.xbus;

interface Poster {
    void enqueue(Subscription subscription, XEvent event);
}
