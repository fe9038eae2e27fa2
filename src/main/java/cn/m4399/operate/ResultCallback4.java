/*
 * Single callback reporting success and a message.
 */
package cn.m4399.operate;

public interface ResultCallback4 {

    void onResult(boolean result, String msg);
}
