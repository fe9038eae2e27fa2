/*
 * Narrows DataListener to the SDK's public callback type. The message and data in onFinished may
 * both be null, so implementations must check them.
 */
package cn.m4399.operate.api;

import android.support.annotation.Nullable;

import cn.m4399.operate.support.data.DataListener;

public interface OpeDataListener<Data> extends DataListener<Data> {
    /**
     * 操作结束时的回调
     *
     * @param code    返回码
     * @param message 返回码的对应描述
     * @param data    返回的数据
     */
    @Override
    void onFinished(int code, @Nullable String message, @Nullable Data data);
}
