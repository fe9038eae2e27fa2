/*
 * Callback that signals completion with no result or error arguments.
 */
package cn.m4399.operate;

public interface ActionCallback2 {

    void onComplete();
}
