/*
 * Callback contract whose single method is handed an OpeResultListener.
 */
package cn.m4399.operate;

public interface OpeActionCallback {
    void handle(OpeResultListener listener);
}
