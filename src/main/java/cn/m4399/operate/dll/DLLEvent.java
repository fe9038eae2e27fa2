/*
 * Event posted on XBus once the DLL implementation has loaded. tag builds the matching XEventTag
 * from this class and an event id.
 */
package cn.m4399.operate.dll;

import android.support.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

/**
 * 事件：DLL 步骤。
 *
 * @see XEvent
 */
@Keep
public class DLLEvent extends XEvent {
    static final int LOADED = 1;

    public DLLEvent(int eventId) {
        super(eventId);
    }

    public static XEventTag tag(int eventId) {
        return new XEventTag(DLLEvent.class, eventId);
    }

    public static DLLEvent loaded() {
        return new DLLEvent(LOADED);
    }
}
