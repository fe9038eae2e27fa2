package cn.m4399.operate.support.xbus;

import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A publisher-subscriber event bus.
 */
public class XBus {
    /**
     * Per-thread delivery state: events posted while this thread is already delivering, plus the
     * current event and subscription that cancelEventDelivery checks.
     */
    static final class PostingThreadState {
        final List<XEvent> events = new ArrayList<>();
        boolean posting;
        boolean mainThread;
        Subscription subscription;
        XEvent event;
        boolean canceled;
    }

    private static final XBus instance = new XBus();

    /**
     * Get the unique bus instance.
     *
     * @return unique bus instance
     */
    public static XBus singleton() {
        return instance;
    }

    /**
     * Sticky events by event id.
     */
    private final Map<Integer, XEvent> stickyEvents;
    /**
     * Unregistering removes entries here only. Ids left in subscriptionIdsByEventId are dropped
     * the next time that event is posted.
     */
    private final Map<Integer, Subscription> subscriptionsById;

    /**
     * Event id to subscription ids, in registration order.
     */
    private final Map<Integer, List<Integer>> subscriptionIdsByEventId;

    /**
     * Max time in milliseconds the main thread poster handles pending posts before it
     * reschedules itself.
     */
    private static final int MAINTAIN_TIME = 10;

    private final Poster mainThreadPoster;
    private final Poster backgroundPoster;
    private final Poster asyncPoster;
    final Executor executor;

    /**
     * For the hint that this events and the status of which subscriptions is being triggered. So
     * we can mark up whether in main thread, and make the {@link ThreadMode#POSTING} works.
     */
    private final ThreadLocal<PostingThreadState> currentPostingThreadState =
            new ThreadLocal<PostingThreadState>() {
                @Override
                protected PostingThreadState initialValue() {
                    return new PostingThreadState();
                }
            };

    private XBus() {
        // pending events/subscription and sticky event support.
        stickyEvents = new ConcurrentHashMap<>();

        subscriptionsById = new ConcurrentHashMap<>();
        subscriptionIdsByEventId = new ConcurrentHashMap<>();

        // Runs the background and async posters' tasks.
        executor = AlContext.executor();

        mainThreadPoster = new HandlerPoster(Looper.getMainLooper(), MAINTAIN_TIME);
        backgroundPoster = new BackgroundPoster();
        asyncPoster = new AsyncPoster();
    }

    /**
     * Replays the cached sticky event with this id, using the current thread's main-thread status.
     */
    private void deliverSticky(int eventId, Subscription subscription) {
        XEvent sticky = stickyEvents.get(eventId);
        if (sticky != null) {
            postToSubscription(subscription, sticky, isMainThread());
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private void postSingleEvent(XEvent event, PostingThreadState postingState) throws Error {
        if (!postToSubscriptions(event, postingState)) {
            if (event.tag.sticky) {
                AlContext.supportLog.e("Sticky event now mismatch subscriber,  " + event);
            } else {
                AlContext.supportLog.e("No subscribers registered for " + event);
            }
        }
    }

    private boolean postToSubscriptions(XEvent event, PostingThreadState postingState) {
        // No list for this id means nothing is delivered and only a log line follows.
        List<Integer> sIds = subscriptionIdsByEventId.get(event.id);
        if (sIds == null) {
            return false;
        }
        List<Subscription> subscriptions = new ArrayList<>();
        for (int sid : sIds) {
            Subscription s = subscriptionsById.get(sid);
            if (s != null) {
                subscriptions.add(s);
            } else {
                AlContext.supportLog.v("Subscription not exist, but it's id({0}) in SubscriptionsByEid, so remove it", sid);
                // Cast boxes the id so List.remove(Object) removes the value, not an index.
                // Removing while iterating is allowed because the CopyOnWriteArrayList iterator
                // reads a snapshot.
                sIds.remove((Integer) sid);
            }
        }
        boolean delivered = false;
        if (!subscriptions.isEmpty()) {
            Collections.sort(subscriptions);
            for (Subscription subscription : subscriptions) {
                boolean abort = false;
                try {
                    postingState.event = event;
                    postingState.subscription = subscription;

                    // Counts as delivered even when the post was only queued for another thread.
                    postToSubscription(subscription, event, postingState.mainThread);
                    delivered = true;

                    // Copy, only can abort POSTING as below, so canceled is only boolean.
                    abort = postingState.canceled;

                } catch (Exception e) {
                    // A failing subscriber is logged and the remaining subscribers still run.
                    e.printStackTrace();
                } finally {
                    // Cleared after each subscription so a cancel from one handler never stops a
                    // later event.
                    postingState.event = null;
                    postingState.subscription = null;
                    postingState.canceled = false;
                }
                if (abort) {
                    break;
                }
            }
            return delivered;
        }
        return delivered;
    }

    /**
     * POSTING runs here. MAIN runs here only on the main thread. MAIN_ORDERED is always queued,
     * even on main. BACKGROUND is queued only from main. ASYNC is always queued.
     */
    private void postToSubscription(Subscription subscription, XEvent event, boolean isMainThread) {
        switch (subscription.threadMode) {
            case POSTING:
                invokeSubscriber(event, subscription);
                break;
            case MAIN:
                if (isMainThread) {
                    invokeSubscriber(event, subscription);
                } else {
                    mainThreadPoster.enqueue(subscription, event);
                }
                break;
            case MAIN_ORDERED: // Force ordered, may be has background threads running.
                mainThreadPoster.enqueue(subscription, event);
                break;
            case BACKGROUND:
                if (isMainThread) {
                    backgroundPoster.enqueue(subscription, event);
                } else {
                    invokeSubscriber(event, subscription);
                }
                break;
            case ASYNC:
                asyncPoster.enqueue(subscription, event);
                break;
            default:
                AlContext.supportLog.e("Unknown thread mode: " + subscription.threadMode);
        }
    }

    private synchronized void dumpStatus() {
        AlContext.supportLog.v("======");
        AlContext.supportLog.v("Subscription set: {0}", subscriptionsById.keySet());
        AlContext.supportLog.v("SubscriptionByEid: ");
        for (Map.Entry entry : subscriptionIdsByEventId.entrySet()) {
            AlContext.supportLog.v("\t {0}: {1}", entry.getKey(),
                    Arrays.toString(((List) entry.getValue()).toArray()));
        }
        AlContext.supportLog.v("======");
    }

    /*************** Register ***************/

    /**
     * Register the subscriber and make it a {@code snap}, which means it will be {@code unregister}
     * once it was receive an incoming event.
     *
     * @param tag Tag of the interested event.
     * @param subscriber Subscriber to handle the event.
     *
     * @return self.
     *
     * @see #registerSnap(XEventTag, Subscription) for determining which thread to run event in.
     */
    public XBus registerSnap(XEventTag tag, Subscriber subscriber) {
        Subscription subscription = new Subscription(subscriber);
        subscription.snap = true;
        return register(tag, subscription);
    }

    /**
     * The same with {@code #registerSnap(XEventTag, Subscriber)}, but you can pipe in the {@code
     * Subscription}. All the inception transactions are completed oneway on one line:
     * <pre>
     * xbus.registerSnap(tag, new Subscription(subscriber).threadMode(ThreadMode.MAIN));
     * </pre>
     *
     * @param tag The tag of which event was interested.
     * @param subscription Subscription of subscriber and its' wants.
     *
     * @return self.
     */
    public XBus registerSnap(XEventTag tag, Subscription subscription) {
        subscription.snap = true;
        return register(tag, subscription);
    }

    /**
     * Register interest of which event, and handle event with the subscriber.
     *
     * @param tag Tag of the interested event.
     * @param subscriber Subscriber to handle the event.
     *
     * @return self.
     *
     * @see #register(XEventTag, Subscription) for determining which thread to run event in.
     */
    public XBus register(XEventTag tag, Subscriber subscriber) {
        return register(tag, new Subscription(subscriber));
    }

    /**
     * The same with {@code #register(XEventTag, Subscriber)}, but you can pipe in the {@code
     * Subscription}. All the inception transactions are completed oneway on one line:
     *
     * <pre>
     * xbus.register(tag, new Subscription(subscriber).threadMode(ThreadMode.MAIN));
     * </pre>
     *
     * @param tag The tag of which event was interested.
     * @param subscription Subscription of subscriber and its' wants.
     *
     * @return self.
     */
    public XBus register(XEventTag tag, Subscription subscription) {
        int eventId = tag.id();
        int subscriptionId = subscription.id;
        // Lock keeps list creation and insert for one event id from racing another register.
        synchronized (this) {
            subscriptionsById.put(subscriptionId, subscription);
            List<Integer> sids = subscriptionIdsByEventId.get(eventId);
            if (sids != null) {
                sids.add(subscriptionId);
            } else {
                sids = new CopyOnWriteArrayList<>(); // large mount, use multi-readers algorithm.
                // The copy-on-write list lets postToSubscriptions iterate and remove stale ids
                // concurrently.
                sids.add(subscriptionId);
                subscriptionIdsByEventId.put(eventId, sids);
            }

            // Deliver sticky event for pendingEvents.
            if (tag.sticky) {
                // Only a tag whose own sticky flag is set replays the cached event, and it does so
                // inside the lock.
                deliverSticky(eventId, subscription);
            }
        }
        AlContext.supportLog.v("[Register] XEvent{id={0}} {1}, num(XEvent):{2}, num(Subscription): {3}",
                eventId, subscription, subscriptionIdsByEventId.size(), subscriptionsById.size());
        return this;
    }

    /*************** Unregister ***************/

    /**
     * Unregister subscribers won't re-receive events.
     *
     * @param subscribers Subscribers to be unregistered.
     *
     * @return self.
     */
    public synchronized XBus unregister(@NonNull Subscriber... subscribers) {
        if (subscribers.length == 0) {
            return this;
        }
        // Compared by identity. A subscriber with several subscriptions loses all of them.
        // Iterating a ConcurrentHashMap while removing is allowed.
        for (Map.Entry<Integer, Subscription> e : subscriptionsById.entrySet()) {
            Subscription subscription = e.getValue();
            for (Subscriber s : subscribers) {
                if (s == subscription.subscriber) {
                    int sid = subscription.id;
                    // Posts already queued keep their Subscription and are still delivered.
                    subscriptionsById.remove(sid);
                    AlContext.supportLog.v("[Unregister] Remove subscription, id({0}), {1}", sid, s);
                }
            }
        }
        return this;
    }

    /*************** Post ***************/

    /**
     * Post an event to all subscribers.
     *
     * @param event The event can be other type from a global event list.
     */
    public void post(@NonNull XEvent event) {
        AlContext.supportLog.v("[Post] {0}", event);

        PostingThreadState state = currentPostingThreadState.get();
        if (state == null) {
            return;
        }

        List<XEvent> eventQueue = state.events;

        // Always queued first. A handler that posts on this thread adds to the outer loop's queue
        // instead of recursing.
        eventQueue.add(event);

        if (!state.posting) {
            // Main-thread status is computed once for the whole drain loop.
            state.mainThread = isMainThread();
            state.posting = true;
            if (state.canceled) {
                AlContext.supportLog.v("Internal error. Abort state was not reset");
                return;
            }

            try {
                while (!eventQueue.isEmpty()) {
                    // Events are delivered in posting order.
                    postSingleEvent(eventQueue.remove(0), state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reset even after an exception, so the next post on this thread starts a new
                // loop.
                state.posting = false;
                state.mainThread = false;
            }
        }
    }

    /**
     * Abort event delivery of the given event, and denote that it may no longer be delivered to the
     * subscribers. May be called on from it's Subscriber in {@link ThreadMode#POSTING}.
     *
     * @param event The event currently being delivered.
     */
    public void cancelEventDelivery(XEvent event) {
        // Valid only from a POSTING handler on the posting thread, for the event it is handling.
        // Each failed check logs and clears the flag.
        PostingThreadState state = currentPostingThreadState.get();
        if (state == null) {
            AlContext.supportLog.e("currentPostingThreadState not exist");
            return;
        }

        if (!state.posting) {
            AlContext.supportLog.e("This method may only be called from inside event handling methods on the posting thread");
            state.canceled = false;
            return;
        } else if (event == null) {
            AlContext.supportLog.e("Event may not be null");
            state.canceled = false;
            return;
        } else if (state.event != event) {
            AlContext.supportLog.e("Only the currently handled event may be aborted");
            state.canceled = false;
            return;
        } else if (state.subscription.threadMode != ThreadMode.POSTING) {
            AlContext.supportLog.e("Event handlers may only abort the incoming event");
            state.canceled = false;
            return;
        }

        state.canceled = true;
    }

    /**
     * Send the event which will always exist until the same one be removed. Sticky event will be
     * delivered immediately if it exists notifying subscriber who register at that time.
     *
     * @param event Sticky event be posted to deliver.
     */
    public void postStickyEvent(@NonNull XEvent event) {
        // Marks the event's tag, which is shared with every event created from the same tag
        // object.
        event.tag.sticky = true;
        synchronized (stickyEvents) {
            // One sticky event per id. A later post with the same id replaces it.
            stickyEvents.put(event.id, event);
        }
        post(event);
    }

    /**
     * Remove the concrete sticky event.
     *
     * <p/>
     * It will remove the event only in cache of {@link #stickyEvents}, all it's {@code
     * Subscription} won't be purged also, that is there is a LEAK!
     *
     * @param event The concrete sticky event. Event id must be the same with the one which need
     * to be removed.
     */
    public void removeStickyEvent(XEvent event) {
        AlContext.supportLog.v("[Remove sticky event] {0}", event);

        synchronized (this) {
            int eventId = event.id;
            stickyEvents.remove(eventId);
        }
    }

    /*************** Poster ***************/
    void invokePending(PendingPost pendingPost) {
        XEvent pendingEvent = pendingPost.event;
        Subscription pendingSubscription = pendingPost.subscription;
        // Fields are read before release because release clears them.
        PendingPost.release(pendingPost);
        if (pendingSubscription.active) {
            invokeSubscriber(pendingEvent, pendingSubscription);
        }
    }

    void invokeSubscriber(XEvent event, Subscription subscription) {
        AlContext.supportLog.v("[Invoke] {0}, {1}", event, subscription);
        subscription.subscriber.onEvent(event);
        // Unregisters the whole subscriber, all its subscriptions, and only after onEvent returns
        // normally.
        if (subscription.snap) {
            unregister(subscription.subscriber);
        }
    }
}
