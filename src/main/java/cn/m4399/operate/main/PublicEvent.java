package cn.m4399.operate.main;

import android.support.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

/**
 * Bus event type; instances are told apart by the int event code.
 */
@Keep
public class PublicEvent extends XEvent {

    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int _event) {
        super(_event);
    }

    /**
     * Tag pairing this class with an event code.
     */
    public static XEventTag tag(int _event) {
        return new XEventTag(PublicEvent.class, _event);
    }

    public static PublicEvent obtain(int _event) {
        return new PublicEvent(_event);
    }
}
