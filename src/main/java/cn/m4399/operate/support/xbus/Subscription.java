package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;

/**
 * Subscription.
 */
public class Subscription implements Comparable<Subscription> {
    /**
     * Package-private so XBus can set fields directly, as registerSnap does with snap.
     */
    Subscriber subscriber;
    int id;

    int priority;

    boolean active;

    boolean snap;
    ThreadMode threadMode;

    public Subscription(Subscriber subscriber) {
        // -1 is the default priority, and toString leaves it out.
        this.priority = -1;
        this.threadMode = ThreadMode.MAIN;

        this.subscriber = subscriber;
        // Key of this subscription in XBus's subscription map, unique per instance.
        this.id = AddressLocator.allocObjectId();
        // Queued posts are delivered only while this stays true.
        this.active = true;
    }

    @Override
    public int compareTo(Subscription o) {
        // Negated so sorting puts higher priority first. Ties keep registration order because
        // Collections.sort is stable and the id list is in registration order.
        return -Integer.compare(priority, o.priority);
    }

    /**
     * Around which thread this subscription running in. Default in {@link ThreadMode#MAIN}.
     *
     * @param threadMode Thread mode to tell which thread around.
     *
     * @return Self
     */
    public Subscription threadMode(ThreadMode threadMode) {
        this.threadMode = threadMode;
        return this;
    }

    /**
     * Specify subscription priority. If same with other, ordered by register sequence.
     *
     * @param priority Priority
     *
     * @return Self
     */
    public Subscription priority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * A {@code snap} subscription will be auto-unregister once it was receive an event posted to
     * XBus like an listener, then you unregister it manually, otherwise, keep waiting and forever.
     * <p/>
     * Note, it was not the meaning of the posted event can just be listened to once.
     *
     * @param snap whether to be snap subscription or not.
     *
     * @return Self
     */
    public Subscription snap(boolean snap) {
        this.snap = snap;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        String ret = "Subscription{" +
                "subscriber=" + subscriber +
                ", id=" + id;

        // ignore default value.
        if (priority > -1) {
            ret += ", priority=" + priority;
        }
        if (snap) {
            ret += ", snap=" + snap;
        }

        return ret + ", active=" + active +
                ", threadMode=" + threadMode +
                '}';
    }
}
