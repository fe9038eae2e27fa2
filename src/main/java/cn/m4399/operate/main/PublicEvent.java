/*
 * Defines a bus event that carries an int code, with E_CLICK_REPORT as its one declared code.
 * tag() pairs this class with a code in an XEventTag.
 */
package cn.m4399.operate.main;

import android.support.annotation.Keep;

import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

@Keep
public class PublicEvent extends XEvent {

    public static final int E_CLICK_REPORT = 1;

    public PublicEvent(int event) {
        super(event);
    }

    public static XEventTag tag(int event) {
        return new XEventTag(PublicEvent.class, event);
    }

    public static PublicEvent obtain(int event) {
        return new PublicEvent(event);
    }
}
