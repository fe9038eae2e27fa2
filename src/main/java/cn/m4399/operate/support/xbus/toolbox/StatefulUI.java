/*
 * Lets a UI wait its turn in a priority queue shared by all instances of the same subclass. show()
 * subscribes to bus events under the state's tag and enqueues the state. A showing event runs the
 * subclass's onActivated, and a dismissed event runs dismiss. dismiss() frees this UI's place so
 * the next one can show, while discard() drops the whole queue for the class.
 */
package cn.m4399.operate.support.xbus.toolbox;

import android.app.Activity;

import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;

public abstract class StatefulUI {
    protected final XState state;
    private final Subscriber subscriber;

    public StatefulUI(int id, int priority, Activity activity) {
        state = new XState(StatefulUI.this.getClass(), id, priority);
        subscriber = new Subscriber() {
            @Override
            public void onEvent(XEvent event) {
                int what = event.what();
                if (what == XState.STATE_SHOWING) {
                    onActivated(activity);
                } else if (what == XState.STATE_DISMISSED) {
                    // Reached when a higher-priority state preempts this one; the preempted state
                    // has already been polled, so release finds it is not the head and only tries
                    // to remove it.
                    dismiss();
                }
            }
        };
    }

    public void show() {
        // Registering before enqueue matters because enqueue posts the showing event at once when
        // the queue is empty.
        XBus.singleton().register(state.tag, subscriber);
        state.enqueue();
    }

    protected abstract void onActivated(Activity activity);

    public void dismiss() {
        XBus.singleton().unregister(subscriber);

        state.release();
    }

    public void discard() {
        XBus.singleton().unregister(subscriber);

        state.clearQueue();
    }
}
