/*
 * An init step whose only work is to resolve the SDK's main directory through mainDir() and log
 * it.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.log.JUL;

/**
 * 初始化缓存目录。
 */
public class CacheInitializer extends OperateStep {

    @Override
    public void start(Activity activity) {
        // mainDir() resolves the SDK directory and creates it if needed; the log, crash, download
        // and recovery files are kept there.
        JUL.sLog.v("Cache dir: {0}", AlContext.options().mainDir());
    }
}
