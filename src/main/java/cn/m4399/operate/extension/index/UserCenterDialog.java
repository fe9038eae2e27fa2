/*
 * Hosts the user-center web page in a full-width dialog and relays native events to it by calling
 * opeApi.* JS functions through webView.invokeJsMethod. initViews installs the JS bridge, the
 * chrome client and the touch listener. show registers the user observer, the close and network
 * receivers, the rotation sensor and the video receiver, and dismiss unregisters them. The resumed
 * and pageLoaded flags, together with the recovery record for the entry URL, decide which of show
 * and FirstOpenTask sends the first-open callback.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ApiRequest;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.WebViewLifecycleBinder;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.extension.fab.FabPreferences;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer, SensorEventListener {
    /**
     * The configured game key is appended, so the action name is specific to each game; it is read
     * from OperateCenter's config when the class is first initialized.
     */
    public static final String ACTION_RECOVER_VIDEO_STATE =
            "VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE" +
                    OperateCenter.getInstance().getConfig().getGameKey();
    /**
     * When true, show skips the show-visible and first-open callbacks, and FirstOpenTask reads it
     * through isResumed.
     */
    private boolean resumed;
    private final String entryName;
    /**
     * Set true by FirstOpenTask once the placeholder hides and reset on a URL error;
     * isPageRecovered returns true only while this is set.
     */
    private volatile boolean pageLoaded;
    /**
     * -1 matches no display rotation value (0 to 3), so the first rotation-vector event always
     * reconfigures the notch.
     */
    private int lastRotation = -1;
    /**
     * A null value means no sensor listener is registered; show and dismiss use it as that flag.
     */
    private SensorManager sensorManager;
    private Sensor sensor;
    private BroadcastReceiver userCenterReceiver;
    private VideoActionBroadcastReceiver videoReceiver;
    private final boolean changeScreenOnShow;
    private WebViewLifecycleBinder lifecycle;

    public UserCenterDialog(@NonNull Activity host, String url, String from, boolean resume,
                            boolean showChangeScreenEvent) {
        // The builder makes the dialog full width and cancelable, with user-center layout,
        // animation and theme resources.
        super(host, url, 2, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_uc_dialog")).width(ViewGroup.LayoutParams.MATCH_PARENT)
                .transition(Res.style("m4399.Operate.Anim.New.UserCenterDialog"))
                .theme(Res.style("m4399.Operate.UserCenterDialog.Theme")).cancelable(true));
        // The owner activity is set at once because the receivers, the touch handling and the
        // bridge all go through getOwnerActivity().
        setOwnerActivity(host);

        entryName = from;
        resumed = resume;
        changeScreenOnShow = showChangeScreenEvent;
    }

    /**
     * Fetches the latest complaint info and does nothing if the request fails. Otherwise it reads
     * the id and, if FabPreferences has not marked that id read, asks the page to show the message
     * red dot.
     */
    private void refreshRedDot() {
        new ApiRequest().fetchComplaintInfo(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (!result.success()) {
                    return;
                }
                String newMsg = result.data().json().optString("id");
                FabPreferences preferences = new FabPreferences();
                if (!preferences.isNewMsgRead(newMsg)) {
                    webView.invokeJsMethod("opeApi.onMSGRedDotVisible");
                }
            }
        });
    }

    /**
     * A touch-down in the strip outside the content closes all windows. In portrait that strip is
     * the bottom kHeight pixels; in landscape it is anything left of width minus kRight. For
     * example, with a width of 1000 and kRight 600, a touch at x=300 closes and one at x=500 does
     * not.
     */
    private void bindTouchListener() {
        final int kRight = WindowHelper.getWindowDimension(getWindow(), "right");
        final int kHeight = WindowHelper.getWindowDimension(getWindow(), "height");
        findViewById(Res.id("m4399_native_webview")).setOnTouchListener(
                new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            // 竖屏按底部高度、横屏按右侧宽度判断是否触发关闭
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                if (y > view.getHeight() - kHeight) {
                                    WindowHelper.broadcastCloseAll(getOwnerActivity());
                                }
                            } else {
                                if (x < (view.getWidth() - kRight)) {
                                    WindowHelper.broadcastCloseAll(getOwnerActivity());
                                }
                            }
                        }
                        // Returning false leaves the event unconsumed, so the WebView still
                        // scrolls and clicks normally.
                        return false;
                    }
                });
    }

    /**
     * %b formats the flag as the JS literal true or false, applied to the element with id
     * thread_video.
     */
    private void setVideoMuted(boolean muted) {
        evaluateJs(String.format("{document.getElementById('thread_video').muted = %b;}", muted));
    }

    private void playVideo() {
        evaluateJs("{document.getElementById('thread_video').play();}");
    }

    private void pauseVideo() {
        evaluateJs("{document.getElementById('thread_video').pause();}");
    }

    /**
     * evaluateJavascript is available from KitKat on; older versions run the snippet by loading a
     * javascript: URL. The null callback means any result is dropped.
     */
    private void evaluateJs(@NonNull String jsCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(jsCode, null);
        } else {
            webView.loadUrl("javascript:" + jsCode);
        }
    }

    /**
     * Mutes first, then pauses on mobile data and plays on Wi-Fi; any other network type leaves
     * playback unchanged.
     */
    private void updateVideoByNetwork() {
        setVideoMuted(true);
        String curNetworkType = Device.networkType();
        if (Device.networkTypeIsMobile(curNetworkType)) {
            pauseVideo();
        } else if (Device.networkTypeIsWifi(curNetworkType)) {
            playVideo();
        }
    }

    /**
     * The null check makes repeated show calls register only once. The receiver is registered on
     * the Application context, and from Android 13 the exported flag is required so broadcasts
     * from other apps are delivered.
     */
    private void registerVideoReceiver(Activity owner) {
        if (videoReceiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RECOVER_VIDEO_STATE);
        videoReceiver = new VideoActionBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            owner.getApplication().registerReceiver(videoReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            owner.getApplication().registerReceiver(videoReceiver, intentFilter);
        }
    }

    private void unregisterVideoReceiver(Activity owner) {
        if (videoReceiver != null) {
            // Clearing the field lets the next show register again and turns a second dismiss into
            // a no-op.
            owner.getApplication().unregisterReceiver(videoReceiver);
            videoReceiver = null;
        }

    }

    /**
     * On one device model only, the WebView draws in software for 100 ms and is then switched back
     * to a hardware layer by a posted runnable; other models are untouched.
     */
    private void applyLayerWorkaround() {
        // 该机型先切换为软件绘制，100ms 后恢复硬件绘制
        if ("SM-G9730".equals(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            ((View) webView).postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }, 100L);
        }
    }

    /**
     * Static accessor that lets FirstOpenTask read the private flag.
     */
    static boolean isResumed(UserCenterDialog dialog) {
        return dialog.resumed;
    }

    // 重写的方法

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window host = getWindow();
        // Hardware acceleration is forced on the dialog window, which the hardware layer in
        // applyLayerWorkaround depends on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WindowHelper.applyTransparentBars(host);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // onStart and onStop dereference this binder, and FullscreenVideo receives it, so it has
        // to exist before the dialog starts.
        lifecycle = new WebViewLifecycleBinder(getOwnerActivity().getApplication(), webView);

        webView.setTranslate();
        // The bridge gets this dialog both as its owner and as its container dialog.
        webView.addJsInterface(new NativeApiBridge(
                this, getOwnerActivity(), webView, this, entryName), "opeNativeApi");
        webView.setWebChromeClient(new FullscreenChromeClient(webView));

        // Together with the chrome client, this lets the page start inline and fullscreen video
        // without a tap.
        webView.setMediaPlaybackRequiresUserGesture();

        bindTouchListener();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is always consumed. A recovered page handles it in JS, and otherwise the dialog is
        // cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPageRecovered()) {
                webView.invokeJsMethod("opeApi.onBackPressed");
            } else {
                cancel();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only account switches matter. The page refreshes its user data, and
        // WindowHelper.sendViceClosed is sent through the owner activity.
        if (arg instanceof UserModel) {
            // 切换账号时，若悬浮窗信息弹窗出现，需要及时刷新
            if (webView != null) {
                webView.invokeJsMethod("opeApi.onUserRefresh");
            }
            WindowHelper.sendViceClosed(getOwnerActivity());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Strips every "<uid>-" prefix of the current user from the pay provider's delays string
        // and passes the result to the page's coupon render callback. For example, "42-a,42-b"
        // with uid 42 becomes "a,b".
        String username = SdkProvider.getInstance().getPayProvider().getDelays()
                .toString().replaceAll(SdkProvider.getInstance().getUser().uid + "-", "");
        if (webView != null) {
            webView.invokeJsMethod("opeApi.couponRenderStatus", username);
        }
        // The pending coupon flag is cleared after the callback so the event is delivered only
        // once, whether here or in show.
        if (CouponManager.getInstance().isEnabled()) {
            webView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setEnabled(false);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        super.show();
        applyLayerWorkaround();

        // A resumed dialog does not send the show-visible callback.
        if (!resumed && webView != null) {
            webView.invokeJsMethod("opeApi.onShowVisible");
        }

        // The size is marked dirty before the close buttons are laid out and before the page is
        // told about a screen change.
        WindowHelper.markSizeDirty(true);
        if (changeScreenOnShow && webView != null) {
            webView.invokeJsMethod("opeApi.onChangeScreen");
        }
        WindowHelper.layoutCloseButtons(this);
        // Each registration from here on is paired with an unregistration in dismiss.
        SdkProvider.getInstance().addUserObserver(this);
        userCenterReceiver = WindowHelper.registerCloseReceiver(
                getOwnerActivity(), this, "userCenter");
        NetworkChangeMonitor.register(getOwnerActivity(), new NetworkChangeMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChanged(String nowNetwork) {
                if (webView != null) {
                    webView.invokeJsMethod("opeApi.networkChange", nowNetwork);
                }
            }
        });
        WindowHelper.setupNotch(getWindow(), WindowHelper.getDisplayRotation());
        // This covers the case FirstOpenTask skips: when the page was already loaded from a
        // recovered state, the first-open callback is sent here instead.
        if (!resumed && isPageRecovered() && webView != null) {
            webView.invokeJsMethod("opeApi.onFirstOpenWindow");
        }
        // 注册横竖屏监听器
        if (sensorManager == null) {
            // The enclosing null check prevents a second listener registration when show runs
            // again without dismiss.
            sensorManager = (SensorManager) AlContext.appContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A pending cloud-pay request is forwarded to the page once and the flag is cleared.
        if (PayDispatch.getInstance().isCloudPayEnabled() && webView != null) {
            webView.invokeJsMethod("opeApi.onRecharge");
            PayDispatch.getInstance().setCloudPayEnabled(false);
        }
        if (CouponManager.getInstance().isEnabled() && webView != null) {
            webView.invokeJsMethod("opeApi.onCouponReceive");
            CouponManager.getInstance().setEnabled(false);
        }


        registerVideoReceiver(getOwnerActivity());
    }

    @Override
    public void dismiss() {
        // The observer and close receiver are removed before super.dismiss(); the sensor, network
        // monitor and video receiver are released after it.
        SdkProvider.getInstance().deleteUserObserver(this);
        if (userCenterReceiver != null) {
            WindowHelper.unregisterCloseReceiver(getOwnerActivity(), userCenterReceiver);
            userCenterReceiver = null;
        }
        super.dismiss();
        NetworkChangeMonitor.unregister(getOwnerActivity());
        // 取消注册横竖屏监听器
        if (sensorManager != null) {
            // Setting the manager to null lets the next show register the sensor again.
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }

        unregisterVideoReceiver(getOwnerActivity());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector only serves as a trigger. The orientation itself is read from the
        // display, and the notch is reconfigured only when that value changes, for example from 0
        // to 1 on turning to landscape.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            int curRotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            if (lastRotation != curRotation) {
                lastRotation = curRotation;
                WindowHelper.setupNotch(getWindow(), curRotation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }

    @Override
    protected void onStart() {
        // While started, the binder is registered and tracks the owner activity, and the WebView
        // is resumed; onStop undoes these steps and pauses the WebView.
        super.onStart();
        lifecycle.register();
        lifecycle.track(getOwnerActivity());
        webView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.untrack(getOwnerActivity());
        lifecycle.unregister();
        webView.onPause();
    }

    @Override
    public void onDetachedFromWindow() {
        // The empty body means the superclass detach handling does not run for this dialog.
        return;
    }

    /**
     * 加载 about:blank 空白页
     */
    public void loadBlankPage() {
        if (webView != null) {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public void onUrlError(String url, String description) {
        super.onUrlError(url, description);

        // The error container is shown and the WebView and placeholder are hidden. pageLoaded is
        // reset so isPageRecovered returns false until the page loads again.
        final View container = findViewById(Res.id("m4399_ope_id_container"));
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        WindowHelper.sendViceClosed(getOwnerActivity());
        WindowHelper.setPlaceholderVisibility(this, View.GONE);
        setPageLoaded(false);

        // 设置错误页面的刷新事件
        errorView.findViewById(Res.id("m4399_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry is ignored while there is no network. Otherwise the loading
                        // layout is restored and the entry URL is reloaded.
                        if (!AlChecker.isNetworkValid()) {
                            return;
                        }
                        WindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);

                        webView.reloadUrl(entryUrl);
                    }
                });
    }

    /**
     * 当前入口地址与恢复记录中的地址一致，且页面已加载完成时返回 true
     */
    public boolean isPageRecovered() {
        // A null WebView, as before initViews, counts as not recovered.
        if (webView == null) {
            return false;
        }
        String bkUrl = NetworkContext.recovery().lookup(entryUrl);
        String prevUrl = webView.getEntryUrl();

        AlContext.supportLog.v("******: bkUrl: {0}, prevUrl: {1}", bkUrl, prevUrl);
        // The WebView's entry URL must equal the URL the recovery store holds for this entry, and
        // the page must have finished loading.
        return prevUrl.equals(bkUrl) && pageLoaded;
    }

    public void setPageLoaded(boolean loaded) {
        pageLoaded = loaded;
    }

    public void setResumed(boolean isResumed) {
        resumed = isResumed;
    }

    /**
     * This is an inner class so it can call updateVideoByNetwork on this dialog, and it reacts
     * only to the game-specific action.
     */
    public class VideoActionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RECOVER_VIDEO_STATE.equals(action)) {
                updateVideoByNetwork();
            }
        }
    }

    /**
     * Handles page progress and HTML5 fullscreen video. Each pending flag makes its
     * progress-driven action run once per client instance.
     */
    private class FullscreenChromeClient extends AlWebView.BaseWebChromeClient {
        private boolean layoutPending = true;
        private boolean redDotPending = true;

        public FullscreenChromeClient(AlWebView webView) {
            super(webView);
        }

        /**
         * Declaring the variable with let inside a block keeps it scoped to the snippet, so
         * evaluating it repeatedly does not fail with a redeclaration error.
         */
        private void setVideoMuted(boolean muted) {
            evaluateJs(
                    String.format("{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.muted = %b;\n"
                            + "}\n", muted)
            );
        }

        private void playVideo() {
            evaluateJs(
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.play();\n"
                            + "}"
            );
        }

        private void pauseVideo() {
            evaluateJs(
                    "{\n"
                            + "    let videoEle = document.getElementById('thread_video');\n"
                            + "    videoEle.pause();\n"
                            + "}"
            );
        }

        private void evaluateJs(@NonNull String jsCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UserCenterDialog.this.webView.evaluateJavascript(jsCode, null);
            } else {
                UserCenterDialog.this.webView.loadUrl("javascript:" + jsCode);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A value above 99 means loading has reached 100, and the red dot is then fetched only
            // once.
            if (newProgress > 99 && redDotPending) {
                refreshRedDot();
                redDotPending = false;
            }

            // The placeholder is shown on the first progress event, whatever its value.
            if (layoutPending) {
                WindowHelper.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                layoutPending = false;
            }
        }

        public void onShowCustomView(@NonNull View view,
                                     @NonNull final WebChromeClient.CustomViewCallback callback) {
            // The page's fullscreen view is handed to FullscreenVideo with the lifecycle binder.
            // When FullscreenVideo finishes, the WebView's callback is told the custom view is
            // hidden; the video is then unmuted and played.
            FullscreenVideo.show3(
                    getOwnerActivity(), lifecycle, view, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> result) {
                            callback.onCustomViewHidden();
                        }
                    });
            setVideoMuted(false);
            playVideo();
        }

        @Override
        public void onHideCustomView() {
            // After the fullscreen fragment closes, the inline video goes back to muted,
            // network-based playback: paused on mobile data and playing on Wi-Fi.
            FullscreenVideo.dismissFragment();
            updateVideoByNetwork();
            setVideoMuted(true);
            String networkType = Device.networkType();
            if (Device.networkTypeIsMobile(networkType)) {
                pauseVideo();
            } else if (Device.networkTypeIsWifi(networkType)) {
                playVideo();
            }
        }
    }
}
