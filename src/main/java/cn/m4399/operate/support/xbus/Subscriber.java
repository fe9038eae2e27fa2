package cn.m4399.operate.support.xbus;

/**
 * Receives events for one subscription. The calling thread follows that Subscription's ThreadMode.
 */
public interface Subscriber {
    /**
     * Inject to handle every events.
     */
    void onEvent(XEvent event);
}
