/*
 * A start-up step that loads the xdelta3 native library and only logs a warning when loading
 * fails.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.log.JUL;

/**
 * 加载本地库：增量更新合并补丁（TaskMerge.applyPatch）所用。
 */
public class NativeLoader extends OperateStep {
    private static final String PATCH_LIBRARY = "xdelta3";

    @Override
    public void start(Activity activity) {
        // A missing library only fails the patch merge later, so it does not stop start-up.
        try {
            // UnsatisfiedLinkError is an Error, which is why Throwable is caught.
            System.loadLibrary(PATCH_LIBRARY);
        } catch (Throwable e) {
            JUL.sLog.w("Load native library {0} failed: {1}", PATCH_LIBRARY, e.getMessage());
        }
    }
}
