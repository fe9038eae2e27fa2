package cn.m4399.operate.dll;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Operate 给 DLL 的功能提供者。
 */
public interface DLLProvider {
    /**
     * Host-side services the DLL impl calls back into.
     */
    void useIntent(Activity hold, JSONObject ext);

    HashMap<String, String> devBody();

    /**
     * 获取登录用户对象
     *
     * @return {@link DLLUser} 用户的基础信息
     */
    DLLUser user();

    /**
     * @return the URL for click statistics.
     */
    String clickStatisticsUrl();

    void destroyAntiController();
}
