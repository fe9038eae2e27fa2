/*
 * Dialog that walks the user through an in-app upgrade: checking for a local package, downloading,
 * then installing. Each phase is an UpgradeStep whose execute() rewrites the title, state text and
 * positive button. initViews starts CheckUpdateStep, and its result picks InstallStep or
 * DownloadStep. Downloads and installs run through UpgradeManager, which reports back through
 * downloadProgress and installProgress. User actions send click reports (event 265) and showing
 * sends event 264. A compulsory upgrade cannot be cancelled and needs a quick double back press,
 * which quits the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class UpgradeDialog extends AbsDialog {

    /**
     * Static, so it stays set for later dialogs in the same process. Only the InstallStep
     * constructor sets it, nothing here clears it, and onWindowFocusChanged reads it.
     */
    private static boolean installing;
    /**
     * On a compulsory upgrade, a second back press within this many milliseconds of the first
     * quits the app.
     */
    private static final long BACK_PRESS_INTERVAL_MS = 2000L;

    /**
     * One shared instance holding this dialog. DownloadStep puts it on the positive button, and it
     * calls startDownload.
     */
    final View.OnClickListener downloadClick = new DownloadClickListener(this);
    /**
     * Install button offered after install stage 5 or after a failed install that can still retry.
     * It reports the click, then calls UpgradeManager.install with installProgress.
     */
    private final View.OnClickListener installClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                EventReporter.reportWithExtra(
                        265,
                        new JSONObject()
                                .put("pop_type",
                                        Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                .put("function_state",
                                        Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                                .put("elements_name",
                                        Res.getString(Res.string("m4399_ope_report_udp_element_install_now"))).toString());
            } catch (Throwable err) {
                AlLog.e(err, " exception: %s", err.getMessage());
            }
            UpgradeManager.install(upgradeInfo, installProgress);
        }
    };

    /**
     * Not final: a successful check (code 200) replaces it with the returned model, so later steps
     * and reports read the checked data.
     */
    UpgradeModel upgradeInfo;

    public UpgradeDialog(@NonNull Activity act, UpgradeModel upgradeInfo) {
        // A compulsory upgrade makes the dialog non-cancelable; together with onBackPressed, this
        // keeps the dialog on screen.
        super(act, new Builder().cancelable(!upgradeInfo.isCompel())
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_upgrade_dialog_native")));

        // The owner activity is needed later for the mobile-data warning dialog and the game box
        // launch.
        setOwnerActivity(act);
        this.upgradeInfo = upgradeInfo;
    }

    /**
     * Re-enables the shared positive button and replaces both its text and its listener, so each
     * step fully takes over the button.
     */
    void setPositiveButton(int resId, View.OnClickListener clickListener) {
        final TextView positive = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(resId);
        positive.setOnClickListener(clickListener);
    }

    /**
     * Swaps the positive button for a spinning circle. Turning loading on reapplies
     * CircleProgressController each time; turning it off hides the circle and clears its image.
     */
    final void setLoading(boolean loading) {
        setVisibleOrInvisible(Res.id("m4399_id_tv_positive"), !loading);
        ImageView cpb = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));

        if (loading) {
            CircleProgressController.apply(cpb);
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), false);
            cpb.setImageDrawable(null);
        }
    }

    /**
     * Steps run synchronously on the caller's thread; a step may itself call runStep from a
     * callback to move to the next phase.
     */
    private void runStep(UpgradeStep step) {
        step.execute();
    }

    /**
     * Uses the device's default locale, so decimal separators follow it; for example, 1.5M may
     * appear as 1,5M.
     */
    private String formatText(String fmt, Object... args) {
        return String.format(Locale.getDefault(), fmt, args);
    }

    @Override
    protected void initData() {
        setCanceledOnTouchOutside(false);
        // The positive stub is always inflated. The negative button and divider are added only for
        // optional upgrades, so a compulsory dialog shows one button with the single-button
        // background.
        inflateStub(Res.id("m4399_id_stub_positive_container"));

        if (upgradeInfo.isCompel()) {
            findViewById(Res.id("m4399_id_tv_positive")).setBackgroundResource(
                    Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
        } else {
            inflateStub(Res.id("m4399_id_stub_negative_container"));
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));

            TextView negative = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
            negative.setText(Res.string("m4399_ope_upd_action_next_time"));
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first; the report that follows is best effort and cannot keep the
                    // dialog open.
                    dismiss();
                    try {
                        EventReporter.reportWithExtra(
                                265,
                                new JSONObject()
                                        .put("pop_type",
                                                Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                        .put("function_state",
                                                Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                                        .put("elements_name",
                                                Res.getString(Res.string("m4399_ope_report_udp_element_next_time"))).toString());

                    } catch (Throwable err) {
                        AlLog.e(err, " exception: %s", err.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void initViews() {
        // The game box entry shows only when the model allows it; its listener is attached either
        // way.
        findViewById(Res.id("m4399_ope_id_ll_box_upgrade")).setVisibility(upgradeInfo.gameBoxButtonVisibility() ?
                View.VISIBLE : View.GONE);
        findViewById(Res.id("m4399_ope_id_ll_box_upgrade")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports through UpdateReporter with 1, launches the game box at the game details
                // with a trace string, and then sends the 265 click report.
                UpdateReporter.reportYxhUpdate(1);
                new GameBoxIntentBuilder().setTraceResource(
                        Res.string("m4399_ope_upd_check_external_update_trace"))
                        .withGameDetails().launchOnUiThread(getOwnerActivity());

                try {
                    EventReporter.reportWithExtra(
                            265,
                            new JSONObject()
                                    .put("pop_type",
                                            Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                    .put("function_state",
                                            Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                                    .put("elements_name",
                                            Res.getString(Res.string("m4399_ope_report_udp_element_use_box"))).toString());
                } catch (Throwable err) {
                    AlLog.e(err, " exception: %s", err.getMessage());
                }
            }
        });

        // Show upgrade message
        TextView msg = (TextView) findViewById(Res.id("m4399_ope_upd_tv_message"));
        // CRLF line breaks become <br/> because Html.fromHtml folds raw line breaks into spaces.
        msg.setText(Html.fromHtml(upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")));
        // Show time
        TextView date = (TextView) findViewById(Res.id("m4399_ope_upd_tv_time"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // dateline() is passed to new Date, so it is treated as epoch milliseconds and shown as
        // year-month-day.
        String time = sdf.format(new Date(upgradeInfo.dateline()));
        // The formatted day fills the placeholder of the m4399_ope_upd_time format string.
        date.setText(Res.getString(Res.string("m4399_ope_upd_time"), time));

        // Start upgrade step
        runStep(new CheckUpdateStep());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change. It restarts the circle when it is visible and, once any
        // InstallStep has been created, redraws the downloaded-size state.
        super.onWindowFocusChanged(hasFocus);
        ImageView cpb = (ImageView) findViewById(Res.id("m4399_id_iv_cpb"));

        // Keep the circle rotating while it is visible
        if (cpb != null && cpb.getVisibility() == View.VISIBLE) {
            CircleProgressController.apply(cpb);
        }

        // Show the install state again once the package is ready
        if (installing) {
            int primaryColor = Res.getColor(Res.color("m4399_ope_color_primary"));
            // Converts bytes to megabytes with one decimal, e.g. 15,728,640 / 1,048,576 gives
            // 15.0M.
            String apkSize = formatText("%.1fM", upgradeInfo.upgradeSize() / (1024f * 1024f));
            setText2(Res.id("m4399_ope_upd_tv_state"),
                    AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                            new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                                    new ForegroundColorSpan(primaryColor)}),
                            new Pair<CharSequence, CharacterStyle[]>(
                                    Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                                    new CharacterStyle[]{
                                            new ForegroundColorSpan(primaryColor)})));
        }
    }

    @Override
    public void show() {
        // Sends the view report (event 264) after the dialog is shown; unlike click reports, it
        // has no elements_name.
        super.show();

        try {
            EventReporter.reportWithExtra(
                    264,
                    new JSONObject()
                            .put("pop_type",
                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                            .put("function_state",
                                    Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update"))).toString());
        } catch (Throwable err) {
            AlLog.e(err, " exception: %s", err.getMessage());
        }
    }

    /**
     * Time of the last back press that showed the hint. Starting at 0 means the first press always
     * shows the hint instead of quitting.
     */
    private long lastBackPressTime = 0L;

    @Override
    public void onBackPressed() {
        if (upgradeInfo.isCompel()) {
            long now = System.currentTimeMillis();
            // Example: a press at t shows the hint. A press at t+1500 ms gives 1500 < 2000, so the
            // dialog closes and the SDK activity is force-quit. A press at t+2500 ms would instead
            // show the hint again and restart the timer.
            if (now - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
                dismiss();
                App.forceQuit(SdkProvider.getInstance().getActivity());
            } else {
                ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One phase of the dialog; execute() reconfigures the dialog's views for that phase.
     */
    interface UpgradeStep {
        void execute();
    }

    private class CheckUpdateStep implements UpgradeStep {
        /**
         * Asks UpgradeManager for a local source; onStart shows the spinner and the checking text.
         */
        private void checkUpdate() {
            UpgradeManager.checkLocalSource(new UpgradeProgress<UpgradeInfo>() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinished(int code, String message, UpgradeInfo info) {
                    // Codes 10501 and 610 are only logged as warnings, with no change to the
                    // views.
                    if (code == 10501 || code == 610) {
                        UpgradeManager.LOG.w(message);
                    } else if (code == 200) {
                        upgradeInfo = (UpgradeModel) info;
                        // With a prepared file the dialog skips downloading and offers install
                        // (forceInstall false); otherwise it shows the download sizes.
                        runStep(upgradeInfo.havePreparedFile() ? new InstallStep(false) : new DownloadStep());
                    } else {
                        ActivityExt.toast(message);
                        // Only the label changes. The listener set in execute still calls
                        // checkUpdate, so pressing the button repeats the check.
                        setTextRes(Res.id("m4399_id_tv_positive"), Res.string("m4399_action_retry"));

                        UpgradeDialog.this.setLoading(false);
                    }
                }
            });
        }

        @Override
        public void execute() {
            // Clears the state text and hides the progress area. Nothing is checked until the
            // update-now button is pressed.
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setText2(Res.id("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            UpgradeDialog.this.setPositiveButton(Res.string("m4399_ope_upd_now"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkUpdate();

                            try {
                                EventReporter.reportWithExtra(
                                        265,
                                        new JSONObject()
                                                .put("pop_type",
                                                        Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                                .put("function_state",
                                                        Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                                                .put("elements_name",
                                                        Res.getString(Res.string("m4399_ope_report_udp_element_update_now"))).toString());
                            } catch (Throwable err) {
                                AlLog.e(err, " exception: %s", err.getMessage());
                            }
                        }
                    });
        }
    }

    private class DownloadStep implements UpgradeStep {
        /**
         * With a patch, shows the patch size and the full size struck through (e.g. 12.3M and
         * 80.0M); without one, only the full size. Both sizes use the primary color.
         */
        private CharSequence buildSizeText() {
            // Download sizes come from apkSizeByte and patchSizeByte, while the install state uses
            // upgradeSize.
            String apkSize = formatText("%.1fM", upgradeInfo.apkSizeByte() / (1024f * 1024f));
            int primaryColor = Res.getColor(Res.color("m4399_ope_color_primary"));

            if (upgradeInfo.hasPatch()) {
                String patchSize = formatText("%.1fM", upgradeInfo.patchSizeByte() / (1024f * 1024f));

                return AlText.spanFormat(Res.string("m4399_ope_upd_fmt_patch_size"),
                        new Pair<CharSequence, CharacterStyle[]>(patchSize, new CharacterStyle[]{
                                new ForegroundColorSpan(primaryColor)}),
                        new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                                new ForegroundColorSpan(primaryColor),
                                new StrikethroughSpan()
                        }));
            } else {

                return AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size"),
                        new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                                new ForegroundColorSpan(primaryColor)}));
            }
        }

        @Override
        public void execute() {
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);

            // Update the size of apk or patch
            TextView state = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));
            state.setText(buildSizeText());

            // Stops the spinner left by checkUpdate and hands the button to the shared
            // downloadClick.
            UpgradeDialog.this.setLoading(false);
            UpgradeDialog.this.setPositiveButton(Res.string("m4399_ope_upd_action_download"), downloadClick);
        }
    }

    class InstallStep implements UpgradeStep {
        /**
         * True starts the install automatically after one second; false waits for the install-now
         * button.
         */
        private final boolean forceInstall;

        public InstallStep(boolean forceInstall) {
            this.forceInstall = forceInstall;
            // Just constructing an install step turns on the downloaded-state redraw in
            // onWindowFocusChanged, for this and any later dialog.
            installing = true;
        }

        @Override
        public void execute() {// 已经下载过的安装包
            setTitle(Res.getString(Res.string("m4399_ope_upd_install_title"),
                    upgradeInfo.apkVersionName()));
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), false);
            TextView stateText = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));

            // Show complete state
            String apkSize = formatText("%.1fM", upgradeInfo.upgradeSize() / (1024f * 1024f));
            int primaryColor = Res.getColor(Res.color("m4399_ope_color_primary"));
            stateText.setText(AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size_downloaded"),
                    new Pair<CharSequence, CharacterStyle[]>(apkSize, new CharacterStyle[]{
                            new ForegroundColorSpan(primaryColor)}),
                    new Pair<CharSequence, CharacterStyle[]>(
                            Res.getString(Res.string("m4399_ope_upd_fmt_downloaded")),
                            new CharacterStyle[]{new ForegroundColorSpan(primaryColor)})));

            // Install at once
            if (forceInstall) {
                // The install starts 1000 ms later on the main looper. This branch does not turn
                // loading off or replace the button.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeManager.install(upgradeInfo, installProgress);
                    }
                }, 1000L);
            } else {
                setLoading(false);
                UpgradeDialog.this.setPositiveButton(Res.string("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            EventReporter.reportWithExtra(
                                    265,
                                    new JSONObject()
                                            .put("pop_type",
                                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                                            .put("function_state",
                                                    Res.getString(Res.string(upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                                            .put("elements_name",
                                                    Res.getString(Res.string("m4399_ope_report_udp_element_install_now"))).toString());
                        } catch (Throwable err) {
                            AlLog.e(err, " exception: %s", err.getMessage());
                        }

                        UpgradeManager.install(upgradeInfo, installProgress);
                    }
                });
            }
        }
    }

    /**
     * Shows download speed, done/total megabytes and a percentage. setCurrentSize feeds in bytes,
     * and start() redraws on a timer until currentSize reaches totalSize.
     */
    class DownloadProgressPanel {
        /**
         * The divisor in formatSpeed assumes this interval; changing one means changing the other.
         */
        public static final int REFRESH_INTERVAL_MS = 600;
        private final float totalSize;
        private final TextView speedText;
        private final TextView completedText;
        private final ProgressBar progressBar;
        private long lastSize;
        private long currentSize;

        public DownloadProgressPanel(long downloadedSize, float totalSize) {
            this.totalSize = totalSize;
            speedText = (TextView) findViewById(Res.id("m4399_ope_upd_tv_speed"));
            completedText = (TextView) findViewById(Res.id("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(Res.id("m4399_ope_upd_progress"));
            // Both sizes start at the already-downloaded amount, so the first speed sample counts
            // only newly loaded bytes.
            lastSize = downloadedSize;
            currentSize = downloadedSize;
        }

        private void refresh() {
            speedText.setText(formatSpeed());
            completedText.setText(formatText("%.1fM / %.1fM",
                    currentSize / (1024f * 1024f), totalSize / (1024f * 1024f)));
            // Example: 5,242,880 of 10,485,760 bytes gives 0.5 × 100 = 50.
            progressBar.setProgress((int) (currentSize / totalSize * 100.0F));
        }

        private String formatSpeed() {
            // Bytes loaded during one refresh interval, as KB per second
            float speed = (currentSize - lastSize) / 614.4F;
            // 614.4 is 1024 bytes × 0.6 s. For example, 307,200 bytes gives 500.0 KB/S, while
            // 1,228,800 bytes gives 2000 KB/s, which is 1024 or more and so shows as 2.0 M/S.
            if (speed < 1024.0F) {
                return formatText("%.1f KB/S", speed);
            } else {
                return formatText("%.1f M/S", speed / 1024.0F);
            }
        }

        void start() {
            // The first refresh is posted with no delay, then the runnable reposts itself every
            // interval. Calling start twice would run two loops that both reset lastSize and halve
            // the shown speed.
            speedText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                    // Resetting lastSize after each draw makes the next speed cover one interval.
                    lastSize = currentSize;
                    // After the last draw, once currentSize reaches totalSize, no further refresh
                    // is posted.
                    if (currentSize < totalSize) {
                        speedText.postDelayed(this, REFRESH_INTERVAL_MS);
                    }
                }
            }, 0L);
        }

        void setCurrentSize(long size) {
            currentSize = size;
        }
    }

    /**
     * Starts UpgradeManager.download with downloadProgress, then shows the progress area and the
     * spinner in place of the button. It is reached directly off mobile data, or through the
     * mobile-data confirmation.
     */
    final void startDownload() {
        UpgradeManager.download(upgradeInfo, downloadProgress);
        setVisibleOrInvisible(Res.id("m4399_ope_upd_ll_container_progress"), true);
        setLoading(true);
    }

    static class RetryCounter {
        private int retryCount;
        private static final int MAX_RETRY = 5;

        public boolean canRetry() {
            // Uses <=, so with MAX_RETRY 5 counts 0 to 5 allow a retry and 6 or more do not.
            return retryCount <= MAX_RETRY;
        }

        public void incrementRetry() {
            ++retryCount;
        }
    }

    /**
     * One per dialog; installProgress reads it, and nothing in this class increments it.
     */
    final RetryCounter retryCounter = new RetryCounter();
    /**
     * Receives the download callbacks passed to UpgradeManager.download in startDownload.
     */
    private final UpgradeProgress<Void> downloadProgress = new UpgradeProgressHandler(this);

    /**
     * Install callbacks. onStart shows the preparing text, onProgress reacts to stage values 4 and
     * 5, and onFinished handles failures.
     */
    private final UpgradeProgress<Void> installProgress = new UpgradeProgress<Void>() {
        @Override
        public void onStart() {
            setTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_install_state_preparing"));
        }

        @Override
        public void onProgress(long... params) {
            // Only params[0] is read, and values other than 4 and 5 are ignored.
            if (params[0] == 4L) {
                setTextRes(Res.id("m4399_ope_upd_tv_state"), Res.string("m4399_ope_upd_state_merge"));
            } else if (params[0] == 5L) {
                setLoading(false);
                setText2(Res.id("m4399_ope_upd_tv_state"), "");
                setPositiveButton(Res.string("m4399_ope_upd_install_now"), installClick);
            }
        }

        @Override
        public void onFinished(int code, String message, Void payload) {
            // Code 0 changes nothing. On failure the message is toasted, and the install button is
            // offered again only while canRetry holds; otherwise the spinner and button stay as
            // they were.
            if (code != 0) {
                ActivityExt.toast(message);

                // Try to merge again or install when failed
                if (retryCounter.canRetry()) {
                    setLoading(false);
                    setPositiveButton(Res.string("m4399_ope_upd_install_now"), installClick);
                }
            }
        }
    };
}
