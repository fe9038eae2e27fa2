/*
 * Offers two ways to hide the floating button, the sensor (flip) option or hiding it until the
 * next game start, and keeps the choice in SdkPreference under two keys. requestHideSetting() is
 * the entry point: without sensor support it hides the button directly, otherwise it opens the
 * dialog unless one is already open. initViews() builds the option rows, a WebView animation and
 * preview images. Tapping a row changes the in-dialog selection held in startGameOption, and the
 * positive button persists it and informs the FabController. The static fields link the dialog to
 * the static queries, so their values live for the process, not for one dialog.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkPreference;

class FabHideDialog extends ActionDialog {
    private final static String hideSensorSetKey = "key_fab_hide_sensor_set";
    private final static String hideStartGameKey = "key_fab_hide_start_game";
    /**
     * Selection shown in the dialog: true for the start-game row, false for the sensor row. It is
     * seeded from the stored preference in initViews().
     */
    private static boolean startGameOption;
    /**
     * True while a dialog is open. It is set in initViews() and cleared by either button or on
     * detach, which keeps requestHideSetting() from stacking dialogs.
     */
    private static boolean settingHandled;
    /**
     * Held in memory only, so it starts false in each new process; shouldHideFab() combines it
     * with the stored start-game flag.
     */
    private static boolean startGameHidden;
    private CheckBox startGameCheck, sensorCheck;
    private RelativeLayout startGameLayout;
    private LinearLayout sensorLayout;
    private NetworkImageView previewImage;

    FabHideDialog(@NonNull Activity context, Builder builder) {
        super(context, builder
                .layout(Res.layout("m4399_ope_fab_hide_dialog_layout"))
                .width(Res.dimen("m4399_ope_dialog_width_304")));
    }

    static boolean isHideOnStartGame() {
        return readHideOnStartGame();
    }

    /**
     * Used outside the dialog: marks the sensor choice as made, stores checked both in memory and
     * in preferences, then asks the controller to hide the button.
     */
    static void saveHideSettings(boolean checked) {
        SdkPreference.set(hideSensorSetKey, true);
        startGameHidden = checked;
        SdkPreference.set(hideStartGameKey, startGameHidden);
        SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.CENTER_SET_HIDE);
    }

    static boolean isSensorSet() {
        return SdkPreference.get(hideSensorSetKey, false);
    }

    // 显示隐藏辅助按钮的对话框
    static void requestHideSetting(Context context) {
        // Without a usable sensor no choice is offered: the button is hidden with a message that
        // it returns on next startup.
        if (!SensorChecker.isSupported()) {
            ActivityExt.toast(Res.string("m4399_ope_fab_hide_display_next_startup"));
            SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.ASSIST_HIDE_DIALOG);
            return;
        }

        // 对话框已在显示中，不再重复弹出
        if (settingHandled) {
            return;
        }

        showDialog(context);
    }

    /**
     * If no sensor choice is stored the result is true whatever else is set. Once one is stored,
     * the button is hidden only if this process confirmed the dialog and the stored start-game
     * flag is true. After a restart startGameHidden is false, so only the first case can apply.
     */
    static boolean shouldHideFab() {
        // 未设置过重力感应时返回 true
        return (startGameHidden && readHideOnStartGame()) || !isSensorSet();
    }

    private static boolean readHideOnStartGame() {
        return SdkPreference.get(hideStartGameKey, false);
    }

    private static void showDialog(Context context) {
        // The context is cast to Activity, so callers of requestHideSetting() must pass an
        // Activity.
        AbsDialog dialog = new FabHideDialog((Activity) context,
                new Builder()
                        .positiveButton(Res.string("m4399_ope_fab_hide_positive"),
                                (dialog1, which) -> {
                                    startGameHidden = true;
                                    settingHandled = false;
                                    dialog1.dismiss();
                                    EventReporter.report(158);
                                    // Persists the in-dialog selection. It must be written before
                                    // setFabText() below, which reads it back through
                                    // readHideOnStartGame().
                                    SdkPreference.set(hideStartGameKey, startGameOption);
                                    SdkPreference.set(hideSensorSetKey, true);
                                    SdkProvider.getInstance()
                                            .getFabController().setFabText(readHideOnStartGame(), "",
                                            "");
                                    // The message depends on the chosen option; for the sensor
                                    // option it also tells whether the device supports it.
                                    if (startGameOption) {
                                        ActivityExt.toast(Res.string("m4399_ope_fab_hide_display_next_startup"));
                                        EventReporter.report(157);
                                    } else {
                                        ActivityExt.toast(SensorChecker.isSupported() ? Res.string("m4399_ope_fab_hide_flip_device_redisplay") : Res.string("m4399_ope_fab_hide_device_not_support"));
                                    }
                                })
                        .negativeButton(Res.string("m4399_action_cancel"),
                                (dialog1, which) -> {
                                    // The cancel handler writes no preference; it clears the
                                    // in-memory hide flag and shows the button again.
                                    startGameHidden = false;
                                    settingHandled = false;
                                    SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ASSIST_HIDE_DIALOG);
                                    dialog1.dismiss();
                                    EventReporter.report(159);
                                }));
        dialog.show();
    }

    /**
     * Loads the bundled GIF through a small HTML page, hides the wrapper's progress bar and makes
     * the inner WebView non-focusable and non-clickable.
     */
    private void initWebView() {
        // 用 WebView 播放 GIF 动画
        AlWebView webView = findViewById(Res.id("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        webView.setTranslate();
        webView.findViewById(Res.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        WebView realWebView = webView.findViewById(Res.id("m4399_native_webview"));
        String htmlData = buildHtml("file:///android_asset/m4399_ope_fab_hide_animation.gif");
        realWebView.loadDataWithBaseURL(null, htmlData, null, null,
                null);
        realWebView.setFocusable(false);
        realWebView.setClickable(false);
        realWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the animation picks the sensor option. Returning false leaves the event
                // to the WebView.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    selectSensorOption();
                }
                return false;
            }
        });
    }

    /**
     * Unlike selectStartGameOption(), this also stores the sensor-set flag right away, before
     * either button is pressed.
     */
    private void selectSensorOption() {
        startGameOption = false;
        sensorCheck.setChecked(true);
        startGameCheck.setChecked(false);
        NetworkImageLoader.defaultLoader().url(SdkProvider.getInstance().getConfig().assist.gray).into(previewImage);
        sensorLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_outline_green")));
        startGameLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_gray")));
        SdkPreference.set(hideSensorSetKey, true);
    }

    private void selectStartGameOption() {
        sensorCheck.setChecked(false);
        startGameCheck.setChecked(true);
        NetworkImageLoader.defaultLoader().url(SdkProvider.getInstance().getConfig().assist.light).into(previewImage);
        startGameLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_outline_green")));
        sensorLayout.setBackground(Res.getDrawable(Res.drawable("m4399_ope_shape_r10_gray")));
        startGameOption = true;
    }

    /**
     * The image is sized to 100% of the page width and height.
     */
    private String buildHtml(String img) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + img + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }

    @Override
    protected void initViews() {
        final FiniteLayout layout = findViewById(Res.id("m4399_ope_fab_id_finite_ll"));
        layout.setCustomHeight(Res.dimen("m4399_ope_fab_dialog_height"));
        // Starts from the stored start-game flag, so pressing the positive button without tapping
        // a row writes back the stored choice.
        startGameOption = SdkPreference.get(hideStartGameKey, false);
        // 标记对话框正在显示
        settingHandled = true;
        startGameLayout = findViewById(Res.id("m4399_ope_id_content_set_two_rl"));
        sensorLayout = findViewById(Res.id("m4399_ope_id_content_set_one_ll"));
        previewImage = findViewById(Res.id("m4399_fab_hide_iv_text_desc"));
        EventReporter.report(156);
        // The scroll reset is posted to the main thread to run 100 ms later rather than right
        // away.
        final Handler handler = new Handler(Looper.getMainLooper());
        // 滚动到顶部
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScrollView scroll = findViewById(Res.id("m4399_ope_id_fab_hide_dialog_scroll"));
                scroll.scrollTo(0, 0);
            }
        }, 100);

        // 获取选项组件
        startGameCheck = findViewById(Res.id("m4399_fab_hide_start_game"));
        sensorCheck = findViewById(Res.id("m4399_fab_hide_sensor"));
        // 初始勾选框状态
        final boolean sensorSetOption = !(readHideOnStartGame() && isSensorSet());
        sensorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorOption();
            }
        });
        sensorCheck.setChecked(sensorSetOption);
        startGameCheck.setChecked(!sensorSetOption);
        sensorLayout.setBackground(Res.getDrawable(sensorSetOption ? Res.drawable("m4399_ope_shape_r10_outline_green") : Res.drawable("m4399_ope_shape_r10_gray")));
        startGameLayout.setBackground(Res.getDrawable(sensorSetOption ? Res.drawable("m4399_ope_shape_r10_gray") : Res.drawable("m4399_ope_shape_r10_outline_green")));
        startGameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameOption();
            }
        });

        initWebView();

        AlignTextView setOne = findViewById(Res.id("m4399_fab_hide_text_set_one"));
        // Both step texts come from the SDK config, and tapping one selects the same option as
        // tapping its row.
        setOne.setData(SdkProvider.getInstance().getConfig().assist.step1, Res.color("m4399_ope_color_bind_skip"), 2, 14);
        setOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSensorOption();
            }
        });
        AlignTextView setTwo = findViewById(Res.id("m4399_fab_hide_text_set_two"));
        setTwo.setData(SdkProvider.getInstance().getConfig().assist.step2, Res.color("m4399_ope_color_bind_skip"), 2, 14);
        setTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStartGameOption();
            }
        });

        previewImage = findViewById(Res.id("m4399_fab_hide_iv_text_desc"));
        NetworkImageLoader.defaultLoader().url(sensorSetOption ? SdkProvider.getInstance().getConfig().assist.light : SdkProvider.getInstance().getConfig().assist.gray).into(previewImage);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Each time the dialog regains focus, the start-game box is set from the stored flags
            // again rather than from startGameOption, and sensorCheck is left as it is.
            startGameCheck.setChecked(readHideOnStartGame() && isSensorSet());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        // Also runs when the activity goes with the dialog still shown, not only on dismiss.
        settingHandled = false;
        // Clearing the flag here lets a later requestHideSetting() open the dialog again.
        super.onDetachedFromWindow();
    }
}
