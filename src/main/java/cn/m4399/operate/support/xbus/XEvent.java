/*
 * Base for bus events. Each event has an id built from a class segment plus an offset, a tag that
 * carries stickiness, and optional attributes set through fluent setters that return the same
 * event. A subclass calls one of the two constructors, and the bus routes by id and reads the
 * tag's sticky flag.
 */
package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public abstract class XEvent {

    public final XEventTag tag;
    public final int id;
    protected int what;
    String target;
    String source;
    protected int priority;
    protected long when;
    protected Object data;

    // Linked event, used to carry more data than the built-in params.
    XEvent next;

    /**
     * The tag is built from the runtime subclass, so each subclass gets its own segment; if it is
     * the first class to take a segment, offset 5 gives id 1100 + 5 = 1105.
     */
    public XEvent(int offsetId) {
        this.what = -1;
        this.priority = -1;

        this.tag = new XEventTag(getClass(), offsetId);
        this.id = tag.segmentId + tag.offsetId;
    }

    /**
     * Events built from one tag instance share it, so changing sticky on one event changes it for
     * all of them.
     */
    public XEvent(XEventTag tag) {
        this.what = -1;
        this.priority = -1;
        this.tag = tag;
        this.id = tag.segmentId + tag.offsetId;
    }

    /*************** Attribute ***************/

    public int what() {
        return what;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    public String target() {
        return target;
    }

    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public String source() {
        return source;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    public int priority() {
        return priority;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public long when() {
        return when;
    }

    public XEvent when(long when) {
        this.when = when;
        return this;
    }

    public boolean sticky() {
        return tag.sticky;
    }

    public XEvent sticky(boolean sticky) {
        this.tag.sticky = sticky;
        return this;
    }

    public Object data() {
        return data;
    }

    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    public XEvent next() {
        return next;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        String ret = "XEvent{id=" + id;

        // Ignore the default values!
        if (what > -1) {
            ret += ", what=" + what;
        }
        if (!TextUtils.isEmpty(target)) {
            ret += ", target='" + target + '\'';
        }
        if (!TextUtils.isEmpty(source)) {
            ret += ", source='" + source + '\'';
        }
        if (priority > -1) {
            ret += ", priority=" + priority;
        }
        // when is shown only when positive, since 0 is its unset value.
        if (when > 0) {
            ret += ", when=" + when;
        }
        if (tag.sticky) {
            ret += ", sticky=" + tag.sticky;
        }
        if (data != null) {
            ret += ", data=" + data;
        }
        if (next != null) {
            // Only the linked event's id is printed, so a long chain does not expand into this
            // string.
            ret += ", next=" + next.id;
        }

        return ret + '}';
    }
}
