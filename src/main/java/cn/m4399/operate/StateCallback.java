/*
 * Callback for one face verification step, reporting a code, its message and an optional extra
 * string.
 */
package cn.m4399.operate;

/**
 * Result of a face verification step: the code (200 ok, 201 already verified, else an error
 * code), its message, and the order or agreement number when there is one.
 */
public interface StateCallback {
    void onResult(int code, String message, String extra);
}
