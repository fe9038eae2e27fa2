/*
 * Builds WindowManager layout params for a floating application window that takes no focus, sits
 * at the top-start corner and is sized to its content. The device brand then picks a string that
 * becomes the window title. For some brands it also adds flags or sets a vendor field by
 * reflection. NotchScreenHelper adjusts the params last.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class RecorderWindowParams {
    public static WindowManager.LayoutParams createParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        String deviceBrand = Build.BRAND;
        // Translucent navigation is added only on API 19 and later, and only for one brand value
        // or one manufacturer value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ("blackshark".equals(deviceBrand) || "HUAWEI".equals(Build.MANUFACTURER))) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Called after the base flags are set, because some brands OR extra flags into the same
        // params.
        String recorderPackage = recorderPackage(params, deviceBrand);
        params.setTitle(recorderPackage);
        NotchScreenHelper.applyToParams(params);
        return params;
    }

    @SuppressLint("WrongConstant")
    private static String recorderPackage(WindowManager.LayoutParams wlp, String brand) {
        String recorderClazz = "";
        // A null brand, or one not listed below, leaves the title empty.
        if (brand == null) {
            return recorderClazz;
        }

        // String matching is case-sensitive, so brand spellings that differ only in case need
        // their own labels.
        switch (brand) {
            case "OPPO":
                recorderClazz = "com.coloros.screenrecorder.FloatView";
                break;
            case "Xiaomi":
            case "blackshark":
            case "xiaomi":
                recorderClazz = "com.miui.screenrecorder";
                wlp.flags |= WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                break;
            case "Meizu":
                setMeizuFlags(wlp, 0x00002000);
                recorderClazz = "SysScreenRecorder";
                break;
            case "HONOR":
            case "HUAWEI":
                recorderClazz = "ScreenRecoderTimer";
                break;
            case "vivo":
                recorderClazz = "screen_record_menu";
                break;
            default:
        }
        return recorderClazz;
    }

    @SuppressWarnings("unused")
    private static void setMeizuFlags(WindowManager.LayoutParams wlp, int flags) {
        // Creates a vendor-specific params object by reflection, writes its flags field and
        // attaches it to the standard params. Where the class or field does not exist, the
        // exception is printed. The params keep their earlier state because attaching is the last
        // step.
        try {
            Class<?> clazz = Class.forName("android.view.MeizuLayoutParams");
            Field field = clazz.getDeclaredField("flags");
            field.setAccessible(true);
            Object meizuLayoutParams = clazz.newInstance();
            field.setInt(meizuLayoutParams, flags);
            wlp.getClass().getField("meizuParams").set(wlp, meizuLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
