/*
 * Runs as a startup step on SDK levels above 27. It uses reflection to get the current
 * ActivityThread and sets its mHiddenApiWarningShown flag to true, which marks the hidden API
 * warning as already shown. Any failure, such as a missing class, method or field, is swallowed so
 * that app start continues.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.support.Device;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 允许App启动时，申请使用被隐藏的反射API
 */
public class HiddenApiBypass extends OperateStep {
    private static final int ANDROID_P_SDK = 27;

    @SuppressLint("PrivateApi")
    @Override
    public void start(Activity activity) {
        try {
            // 高版本系统限制了非公开 API 的使用
            if (Device.SDK_INT > ANDROID_P_SDK) {

                Class cls = Class.forName("android.content.pm.PackageParser$Package");
                // 取消反射限制
                cls.getDeclaredConstructor(String.class).setAccessible(true);

                Class forNameCls = Class.forName("android.app.ActivityThread");
                Method m = forNameCls.getDeclaredMethod("currentActivityThread");
                m.setAccessible(true);

                // currentActivityThread is static, so null is passed as the receiver.
                Object currentActivityThread = m.invoke(null);
                // 标记隐藏 API 的警告已显示过
                Field mHiddenApiWarningShown = forNameCls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(currentActivityThread, true);
            }
        } catch (Throwable ignored) {
        }
    }
}
