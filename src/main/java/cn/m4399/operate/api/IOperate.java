/*
 * Callback contract for the quit question: shouldQuitGame takes the current activity and reports
 * the decision later through OnQuitGameListener instead of returning it.
 */
package cn.m4399.operate.api;

import android.app.Activity;

/**
 * SDK 开放的操作接口
 */
public interface IOperate {

    /**
     * 是否需要游戏退出
     *
     * @param activity 当前的游戏Activity
     * @param listener 回调
     */
    void shouldQuitGame(Activity activity, OnQuitGameListener listener);

    interface OnQuitGameListener {
        /**
         * 退出游戏回调接口
         *
         * @param quit 是否需要退出游戏
         */
        void onQuitGame(boolean quit);
    }

}
