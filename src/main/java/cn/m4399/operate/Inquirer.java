package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;

/**
 * Contract for a query that can be started, cancelled, or started with a given callback.
 */
public interface Inquirer {

    /**
     * 开始查询.
     */
    void begin();

    /**
     * 取消查询.
     */
    void cancel();

    /**
     * 使用指定的回调开始查询.
     *
     * @param callback 查询结果回调
     */
    void beginWith(AlListener<Void> callback);
}
