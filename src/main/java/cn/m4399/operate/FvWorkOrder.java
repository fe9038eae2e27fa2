/*
 * Immutable uid and order number with mutable passthrough text. The passthrough is set fluently
 * and read back as "{}" when unset.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * A face verification work order with optional passthrough data.
 */
public class FvWorkOrder {
    public final String uid;
    public final String orderNo;
    private String passthrough;

    public FvWorkOrder(String uid, String orderNo) {
        this.uid = uid;
        this.orderNo = orderNo;
    }

    public String getPassthrough() {
        // Unset passthrough reads as an empty JSON object, but toString still prints null.
        return passthrough == null ? "{}" : passthrough;
    }

    public FvWorkOrder setPassthrough(String passthrough) {
        this.passthrough = passthrough;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        return "FvWorkOrder{"
                + "uid='" + uid + '\''
                + ", orderNo='" + orderNo + '\''
                + ", passthrough='" + passthrough + '\''
                + '}';
    }
}
