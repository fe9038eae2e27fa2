/*
 * Identifies an event kind by class segment plus offset, and carries a mutable sticky flag that
 * the bus reads on register and post.
 */
package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;

public class XEventTag {
    public final int segmentId;
    public final int offsetId;

    boolean sticky;

    public XEventTag(Class<?> klass, int offsetId) {
        this.sticky = false;
        // Segments are allocated per class, so tags for the same class share a segment and differ
        // only by offset.
        this.segmentId = AddressLocator.allocClassSegment(klass);
        this.offsetId = offsetId;
    }

    public XEventTag sticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    public int id() {
        return segmentId + offsetId;
    }

    @Override
    @NonNull
    public String toString() {
        return "XEventTag{" +
                "segmentId=" + segmentId +
                ", offsetId=" + offsetId +
                ", sticky=" + sticky +
                '}';
    }
}
