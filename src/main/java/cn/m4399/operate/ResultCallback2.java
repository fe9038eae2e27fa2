/*
 * Callback receiving a numeric uid, a login account string and a ChannelSnapshot.
 */
package cn.m4399.operate;

public interface ResultCallback2 {
    void onResult(long uid, String loginAcc, ChannelSnapshot session);
}
