/*
 * Web dialog frame for user-center pages, kept immersive and laid out around display cutouts. show
 * sets up the window, a close receiver and a sensor listener, and dismiss releases the receiver
 * and sensor. Sensor events re-run the cutout layout when the display rotation changes. The first
 * two constructors set portraitOnly to true and the one taking navigationOp sets it to false; only
 * that last mode adjusts the notch and closes all windows on touches beyond set bounds.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends HtmlDialog implements SensorEventListener {
    private final boolean portraitOnly;
    private final boolean fullScreen;
    private BroadcastReceiver receiver;
    private Sensor sensor;
    private SensorManager sensorManager;
    /**
     * -1 matches no rotation value, so the first accepted sensor event always runs the layout.
     */
    private int lastRotation = -1;

    public ViceDialog(@NonNull Activity activity, String url, final boolean inFullScreen) {
        // Default builder with navigation option 2, no transition, portrait-only.
        super(activity, url, 2,
                new AbsDialog.Builder().layout(Res.layout("m4399_ope_uc_vice_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .cancelable(true)
                        .theme(Res.style("m4399.Operate.ViceDialog.Theme"))
                        .transition(0));
        setOwnerActivity(activity);
        this.fullScreen = inFullScreen;
        this.portraitOnly = true;
    }

    public ViceDialog(@NonNull Activity activity, String url,
                      AbsDialog.Builder builder, final boolean inFullScreen) {
        super(activity, url, 0, builder.layout(Res.layout("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(Res.style("m4399.Operate.ViceDialog.Theme"))
                .transition(0));
        setOwnerActivity(activity);
        this.fullScreen = inFullScreen;
        this.portraitOnly = true;
    }

    public ViceDialog(@NonNull Activity activity, String url, boolean inFullScreen, int navigationOp,
                      boolean translucentMode) {
        // The only non-portrait constructor: the theme follows translucentMode, a user-center
        // animation is used, and the window size is marked dirty for WindowHelper.
        super(activity, url, navigationOp, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_uc_vice_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .cancelable(true)
                .theme(translucentMode ?
                        Res.style("m4399.Operate.Pay.ViceDialog.Translucent.Theme") :
                        Res.style("m4399.Operate.Pay.ViceDialog.Theme"))
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(activity);
        this.fullScreen = inFullScreen;
        this.portraitOnly = false;
        WindowHelper.markSizeDirty(true);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowHelper.setImmersive(window);

        if (!portraitOnly) {
            WindowHelper.setupNotch(window, WindowHelper.getDisplayRotation());
        }
        // Uses the rotation read at show time; later rotations are handled in onSensorChanged.
        WindowHelper.layoutDialogWithCutout(this, portraitOnly, fullScreen, WindowHelper.getDisplayRotation());
        receiver = WindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        if (null != window) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        // The null check keeps a second show from registering twice; dismiss sets it to null, so
        // the next show registers again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sensorManager == null) {
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(11);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Nulled after unregistering, so a repeated dismiss does not unregister the same receiver
        // again.
        if (receiver != null) {
            WindowHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
            receiver = null;
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Parsed as (portraitOnly and rotation 0) or unchanged rotation. Example: a non-portrait
        // dialog with lastRotation -1 gets rotation 1, lays out and stores 1; a following event
        // still at 1 returns early.
        if (portraitOnly && Surface.ROTATION_0 == rotation || lastRotation == rotation) {
            return;
        }
        lastRotation = rotation;
        WindowHelper.layoutDialogWithCutout(ViceDialog.this, portraitOnly, fullScreen, rotation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only non-portrait dialogs, and only on finger-up. In portrait configuration a Y above
        // heightPadding closes every window; in landscape an X beyond viceWidth does. The event
        // still reaches the superclass.
        if (!portraitOnly && event.getAction() == MotionEvent.ACTION_UP) {
            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                if (event.getY() < WindowHelper.getWindowDimension(this.getWindow(), "heightPadding")) {
                    WindowHelper.broadcastCloseAll(getOwnerActivity());
                }
            } else {
                if (event.getX() > WindowHelper.getWindowDimension(this.getWindow(), "viceWidth")) {
                    WindowHelper.broadcastCloseAll(getOwnerActivity());
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void initViews() {
        super.initViews();

        webView.setTranslate();
        // Page scripts reach UserCenterJsInterface as opeNativeApi and ImmExtension as
        // immExtension.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(),
                webView, this, ""), "opeNativeApi");
        webView.addJsInterface(new ImmExtension(getOwnerActivity(), webView), "immExtension");

        ImageView loading = (ImageView) findViewById(Res.id("m4399_ope_id_placeholder_loading_iv"));
        loading.setBackgroundResource(Res.drawable("m4399_ope_uc_loading_animation_list"));
        AnimationDrawable animationDrawable = (AnimationDrawable) loading.getBackground();
        // Started here and stopped by ProgressChromeClient once progress passes 99.
        animationDrawable.start();
        webView.setWebChromeClient(new ProgressChromeClient(this, webView, animationDrawable));

        View navigationBar = findViewById(Res.id("m4399_navigation_bar"));
        if (navigationBar != null) {
            // An empty listener still makes the bar clickable, so taps on it are consumed there.
            navigationBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    private static class ProgressChromeClient extends AlWebView.BaseWebChromeClient {
        private final Dialog dialog;
        private final AnimationDrawable background;

        public ProgressChromeClient(Dialog dialog, AlWebView webView, AnimationDrawable background) {
            super(webView);
            this.dialog = dialog;
            this.background = background;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WindowHelper.updateCloseVisibility(dialog, newProgress);
            if (newProgress > 99 && background != null) {
                background.stop();
            }
        }
    }
}
