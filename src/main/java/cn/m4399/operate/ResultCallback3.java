package cn.m4399.operate;

/**
 * Callback that receives the result of an online check.
 */
public interface ResultCallback3 {
    /**
     * 获取联网验证结果。
     *
     * @param code 结果代码
     * @param msg  详细说明
     */
    void onResult(long code, String msg);
}
