package cn.m4399.operate.support.xbus;

/**
 * Description of event handling exist in which excepted thread.
 */
public enum ThreadMode {

    /** Post in same thread which triggering events. */
    POSTING,
    /** Post in Main thread. Maybe not be posted in orderly, due to time-consuming tasks exist. */
    MAIN,
    /** Serial post in Main thread. It doesn't be recommended while handling heavy tasks. */
    MAIN_ORDERED,
    /** Post in a background thread, or in the posting thread if that is not Main. */
    BACKGROUND,
    /** Post in another background which thread was not trigger events in. */
    ASYNC
}
