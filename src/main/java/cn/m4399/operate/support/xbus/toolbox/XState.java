/*
 * Keeps one UI's place in a queue, stored in a static map keyed by the UI class name, so all
 * instances of that class compete. enqueue shows the state at once on an empty queue, preempts the
 * head when its own priority is strictly higher, and otherwise waits. release removes a waiting
 * state, or pops the head and tells the next one to show. Each transition sets the state field and
 * posts an event under this tag, carrying the new state as what.
 */
package cn.m4399.operate.support.xbus.toolbox;

import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class XState implements Comparable<XState> {
    static final int STATE_IDLE = 0;
    static final int STATE_SHOWING = 1;
    static final int STATE_DISMISSED = 2;

    private final Class<? extends StatefulUI> uiClass;
    private final int priority;
    final XEventTag tag;
    int state;
    long timestamp;

    private static class StateEvent extends XEvent {
        public StateEvent(XEventTag tag) {
            super(tag);
        }
    }

    public XState(Class<? extends StatefulUI> uiClass, int id, int priority) {
        tag = new XEventTag(uiClass, id);
        this.uiClass = uiClass;
        this.priority = priority;

        String className = uiClass.getName();
        // Building any instance creates its class's queue, so queue() never returns null for a
        // constructed XState.
        if (!queuesByName.containsKey(className)) {
            queuesByName.put(className, new PriorityQueue<XState>());
        }
    }

    private void postShowing() {
        state = STATE_SHOWING;
        XBus.singleton().post(createEvent());
    }

    private void postDismissed() {
        state = STATE_DISMISSED;
        XBus.singleton().post(createEvent());
    }

    private XEvent createEvent() {
        XEvent event = new StateEvent(tag);
        event.what(state);
        return event;
    }

    private Queue<XState> queue() {
        return queuesByName.get(uiClass.getName());
    }

    public int id() {
        return tag.id();
    }

    // Higher priority first, then the earlier timestamp
    @Override
    public int compareTo(XState another) {
        // Example: this priority 5 and another 3 gives -2, so this sorts first; with equal
        // priorities and timestamps 100 versus 200, Long.compare(200, 100) is 1, negated to -1, so
        // the earlier one leads.
        int compareToPriority = another.priority - priority;
        return 0 != compareToPriority ? compareToPriority : -Long.compare(another.timestamp, timestamp);
    }

    void enqueue() {
        state = STATE_IDLE;
        // Refreshed on every enqueue, so among equal priorities the earliest caller is served
        // first.
        timestamp = System.currentTimeMillis();

        Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            queue.offer(this);
            postShowing();
            return;
        }

        XState head = queue.peek();
        // A second enqueue with the head's id is ignored rather than queued twice.
        if (null == head || id() == head.id()) {
            return;
        }

        // Only a strictly higher priority displaces the head; the displaced state leaves the queue
        // and receives a dismissed event, and an equal priority waits behind it.
        if (priority > head.priority) {
            XState discarded = queue.poll();
            if (null != discarded) {
                discarded.postDismissed();
            }
            queue.offer(this);
            postShowing();
        } else {
            queue.offer(this);
        }
    }

    /**
     * A waiting state is only removed from the queue; when the head releases, the next head, if
     * any, is told to show.
     */
    void release() {
        Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            return;
        }

        XState head = queue.peek();
        // A waiting state is removed by object identity, because XState does not override equals.
        if (null == head || head.id() != id()) {
            queue.remove(this);
            return;
        }

        if (null == queue.poll()) {
            return;
        }
        head = queue.peek();
        if (null == head) {
            return;
        }
        // The new head is the highest priority, then the earliest timestamp, among the states
        // still waiting.
        head.postShowing();
    }

    void clearQueue() {
        Queue<XState> queue = queue();
        if (queue.isEmpty()) {
            return;
        }

        // Clears every state of this class without posting any event, so no queued UI is told it
        // was dismissed.
        queue.clear();
    }

    // {Class<? extends StatefulUI>#className: queue<XState>}
    private static final Map<String, Queue<XState>> queuesByName = new HashMap<>();
}
