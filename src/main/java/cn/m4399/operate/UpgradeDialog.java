/*
 * Moves a modal dialog through the download, install and post-install stages of an upgrade
 * package, changing title, progress bar, size text and buttons at each stage. Each stage is an
 * Action that runAction runs at once: DownloadAction sets up the pre-download view and calls
 * startDownload, InstallAction shows the install view and can launch installation, and a
 * package-added receiver runs JumpToBoxAction. Download callbacks reach progressListener, which
 * feeds ProgressHolder and, when the download ends, either runs InstallAction or switches to the
 * retry state. The shared downloading flag, set by InstallAction and cleared by DownloadAction,
 * picks the branches taken in show, resetButtons and the receiver.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.compat.ReceiverCompat;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.xbus.XBus;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This class is use to handle download event of upgrade, like progress updates,
 * retrying, etc...
 */
class UpgradeDialog extends AbsDialog {
    /**
     * Caller-supplied result listener; JumpResultListener reads it to forward failures and handles
     * it being null.
     */
    final AlListener<Void> listener;

    private ProgressBar progressBar;
    private ImageView iconView;
    /**
     * Set true when an InstallAction is constructed and false when DownloadAction runs, so true
     * means the install view was last prepared. Gates resetButtons, show, the initial negative
     * handler and the receiver's switch to JumpToBoxAction.
     */
    private boolean downloading;
    /**
     * Created on the first registerPackageReceiver call, reused after that, and unregistered in
     * dismiss.
     */
    private BroadcastReceiver packageReceiver;

    final String source;
    private final UrlProjection projection;

    /**
     * Built once with this dialog as owner. jumpListener is attached by JumpToBoxAction;
     * retryListener by DownloadAction and by the failed-download branch.
     */
    private final View.OnClickListener jumpListener = new ButtonClickListener(this);
    private final View.OnClickListener retryListener = new DialogButtonListener(this);

    /**
     * Click handler for the install view, set on both buttons by setPositiveLabel, so it branches
     * on the clicked id. Positive installs the file when status() returns 8 and otherwise returns
     * to the download view; negative dismisses.
     */
    private final View.OnClickListener installListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Res.id("m4399_id_tv_positive")) {
                if (projection.status() == 8) {
                    App.install(projection.filepath());
                } else {
                    runAction(new DownloadAction());
                }
            } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
                dismiss();
            }

            // Every click is reported. The cast assumes both buttons are TextViews, and a failure
            // building or sending the report is only logged, so the click itself still completes.
            try {
                EventReporter.reportWithExtra(262,
                        new JSONObject().put("source", source)
                                .put("elements_name", ((TextView) v).getText())
                                .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_install")))
                                .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    };

    /**
     * Receives callbacks from the task started in startDownload.
     */
    private final UpgradeProgress<Void> progressListener = new UpgradeProgress<Void>() {
        // Created on the first onProgress call and kept afterwards, so the total given in that
        // first call is used for every later update.
        private ProgressHolder holder;

        @Override
        public void onStart() {
            super.onStart();

            // Initialize sizeView
            TextView sizeView = (TextView) findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            if (sizeView != null) {
                sizeView.setVisibility(View.VISIBLE);
                // A nonzero bar at start means progress was already shown by an earlier run, so
                // the size text shows the request-info message instead of old numbers.
                if (progressBar.getProgress() != 0) {
                    sizeView.setText(Res.string("m4399_ope_box_upgrade_box_request_apk_info"));
                }
            }
        }

        @Override
        public void onProgress(long... progress) {
            // The first call must carry at least two values, completed then total; later calls
            // only read index 0.
            if (holder == null) {
                holder = new ProgressHolder(progress[0], progress[1]);
            }
            holder.updateProgress(progress[0]);
        }

        @Override
        public void onFinished(int finishedResult, String message, Void extra) {
            // Both outcomes leave the single-button download layout and bring back the two-button
            // container.
            findViewById(Res.id("m4399_id_tv_negative_only")).setVisibility(View.GONE);
            setVisibleOrInvisible(Res.id("m4399_id_btn_container"), true);

            // Download completed.
            if (finishedResult == 0 || finishedResult == -1) {
                // Install automatically.
                runAction(new InstallAction(true));
            }
            // Download interrupted
            else {
                // Replace "cancel/start" with retry button immediately.
                setPositiveButton(Res.string("m4399_action_retry"), retryListener);
                // Disabled here; startDownload enables it again when a retry starts a new task.
                iconView.setEnabled(false);

                // no network
                if (Device.noAvailableNetwork()) {
                    setTitle(Res.string("m4399_ope_network_error"));
                } else {
                    // others error
                    ActivityExt.toast(message);
                    setTitle(Res.string("m4399_ope_box_upgrade_download_failed"));
                }

                TextView sizeView = (TextView) findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
                if (sizeView != null) {
                    // If error happened, before any information returned from server,
                    // hide size text view.
                    if (progressBar.getProgress() == 0) {
                        sizeView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Turns the raw completed and total counts into text in M, dividing by 1024 * 1024, and into a
     * percentage. Example: completed 5242880 and total 10485760 give "5.00M / 10.00M" and progress
     * (int) (0.5 * 100) = 50.
     */
    private final class ProgressHolder {
        final UpgradeDialog owner;

        private long completed;
        private final TextView sizeView;
        /**
         * Held as a float so completed / totalSize is a float division; long division would give 0
         * before the * 100.
         */
        private final float totalSize;

        public ProgressHolder(long completed, float totalProgress) {
            owner = UpgradeDialog.this;
            totalSize = totalProgress;
            // The size view must exist in the layout, because updateView uses it without a null
            // check.
            sizeView = (TextView) findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            this.completed = completed;
        }

        private void updateView() {
            sizeView.setText(formatSize(completed / (1024F * 1024F), totalSize / (1024F * 1024F)));
            progressBar.setProgress((int) (completed / totalSize * 100));
        }

        void updateProgress(long completed) {
            this.completed = completed;
            updateView();
        }
    }

    /**
     * Puts the dialog in its post-download state. Texts come from installTip when a GameBoxConfig
     * is available and from string resources otherwise.
     */
    private class InstallAction implements Action {
        final UpgradeDialog owner;

        boolean installOnFinish;

        /**
         * Constructing the action already sets downloading to true and registers the package
         * receiver, before run is ever called.
         */
        public InstallAction(boolean installOnFinish) {
            owner = UpgradeDialog.this;

            downloading = true;
            this.installOnFinish = installOnFinish;

            registerPackageReceiver();
        }

        @Override
        public void run() {
            try {
                EventReporter.reportWithExtra(261,
                        new JSONObject().put("source", source)
                                .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_install")))
                                .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            // Download complete
            setTitle(getUpgradeInfo() != null
                    ? getUpgradeInfo().installTip.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_download_complete")));

            // Set left size text view
            TextView sizeView = (TextView) findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            // The size text is filled only when it is still empty and a total is known. The total
            // is then shown as both the completed and the total value.
            if (sizeView != null
                    && TextUtils.isEmpty(sizeView.getText())
                    && projection.totalSize != 0F) {
                sizeView.setText(formatSize(projection.totalSize, projection.totalSize));
            }

            // Update progress bar. Ensure progress could be 100%.
            progressBar.setProgress(100);

            // Change left button's text
            setText2(Res.id("m4399_id_tv_negative"),
                    getUpgradeInfo() != null
                            ? getUpgradeInfo().installTip.leftButton
                            : Res.getString(Res.string("m4399_ope_game_box_install_action_pause")));
            // Both buttons get installListener, which tells them apart by id.
            setPositiveLabel(getUpgradeInfo() != null
                    ? getUpgradeInfo().installTip.rightButton
                    : Res.getString(Res.string("m4399_ope_upd_install_now")), installListener);

            // Both call sites pass true (a finished download, and initViews when status() is 8),
            // so installation starts at once. The positive button can start it again later.
            if (installOnFinish) {
                App.install(projection.filepath());
            }
        }
    }

    /**
     * Returns the dialog to its pre-download state, then starts the download; on a mobile network
     * it asks for confirmation first.
     */
    private class DownloadAction implements Action {
        final UpgradeDialog owner;

        private DownloadAction() {
            owner = UpgradeDialog.this;
        }

        @Override
        public void run() {
            try {
                EventReporter.reportWithExtra(261,
                        new JSONObject().put("source", source)
                                .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading")))
                                .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            // Not in downloading and not completed, set to default display.
            // Reset downloading flag firstly.
            downloading = false;
            setTitle(getUpgradeInfo() != null
                    ? getUpgradeInfo().downloadTip.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));
            // Reset progress
            progressBar.setProgress(0);

            // Hide upper progress bar area, containing progress bar and texts.
            setVisibleOrInvisible(Res.id("m4399_ope_bd_ll_container_progress"), false);
            // Reset left button
            setText2(Res.id("m4399_id_tv_negative"), getUpgradeInfo().downloadTip.button);
            // Reset right button
            setPositiveButton(Res.string("m4399_action_retry"), retryListener);

            // Prepare next click action.
            TextView button = (TextView) findViewById(Res.id("m4399_id_tv_negative_only"));
            // This single button is the one visible while the task runs. resetButtons cancels the
            // task only while downloading is false; then the dialog is dismissed and the click
            // reported.
            button.setEnabled(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetButtons();
                    dismiss();
                    try {
                        EventReporter.reportWithExtra(262,
                                new JSONObject().put("source", source)
                                        .put("elements_name", ((TextView) v).getText())
                                        .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading")))
                                        .toString());
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });

            // Ask for confirmation on mobile network before downloading.
            if (Device.networkTypeIsMobile()) {
                new ConfirmDialog(UpgradeDialog.this.getOwnerActivity(), new AbsDialog.Builder()
                        .title(Res.string("m4399_ope_warning"))
                        .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                startDownload();
                            }
                        }), Res.string("m4399_ope_box_upgrade_traffic_tip")).show();
            } else {
                startDownload();
            }
        }
    }

    /**
     * Run by the package receiver when the matched package is installed while downloading is true.
     * Each text comes from the update tip in the SDK config, with a string-resource fallback for
     * any empty field.
     */
    private class JumpToBoxAction implements Action {
        final UpgradeDialog owner;

        private JumpToBoxAction() {
            owner = UpgradeDialog.this;
        }

        @Override
        public void run() {
            try {
                EventReporter.reportWithExtra(261,
                        new JSONObject().put("source", source)
                                .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_jump2box")))
                                .toString());
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
            // Requires the config, its update section and its tip to be non-null.
            ConfigModel.UpdateConfig.UpdateTip hint = SdkProvider.getInstance().getConfig().update.tip;
            setTitle(!TextUtils.isEmpty(hint.title)
                    ? hint.title
                    : Res.getString(Res.string("m4399_ope_box_upgrade_jump_to_box")));
            // Set left size text view
            TextView sizeView = (TextView) findViewById(Res.id("m4399_ope_bd_tv_completed_size"));
            if (sizeView != null) {
                sizeView.setText(Res.string("m4399_ope_box_upgrade_box_installed"));
            }

            // Update progress bar. Ensure progress could be 100%.
            progressBar.setProgress(100);

            // Change left button's text
            setText2(Res.id("m4399_id_tv_negative"),
                    !TextUtils.isEmpty(hint.leftButton)
                            ? hint.leftButton
                            : Res.getString(Res.string("m4399_ope_box_upgrade_update_pause")));

            // Change right button's text
            setPositiveLabel(!TextUtils.isEmpty(hint.rightButton)
                    ? hint.rightButton
                    : Res.getString(Res.string("m4399_ope_box_upgrade_jump_to_immediately")), jumpListener);
        }
    }

    /**
     * Starts the task with progressListener as its callback and switches to the single-button
     * progress view. Callers set the download title before calling.
     */
    final void startDownload() {
        iconView.setEnabled(true);
        GameBoxDownloader.startDownloadTask(projection, progressListener);

        // Display progress info UI
        setVisibleOrInvisible(Res.id("m4399_ope_bd_ll_container_progress"), true);
        // Hidden so only the single cancel button remains during the download; onFinished and
        // resetButtons bring the container back.
        findViewById(Res.id("m4399_id_btn_container")).setVisibility(View.GONE);
        setText2(Res.id("m4399_id_tv_negative_only"), getUpgradeInfo() != null
                ? getUpgradeInfo().downloadTip.button
                : Res.getString(Res.string("m4399_ope_game_box_download_action_pause")));
        setVisibleOrInvisible(Res.id("m4399_id_tv_negative_only"), true);
    }

    /**
     * Does nothing while downloading is true, so the install and post-install views keep their
     * buttons. Otherwise it cancels any task and restores the retry label and the two-button
     * layout.
     */
    final void resetButtons() {
        // If not in downloading, we should reset the buttons.
        if (!downloading) {
            // Firstly cancel download.
            GameBoxDownloader.cancelDownload();

            // Reset the retry button.
            setTextRes(Res.id("m4399_id_tv_positive"),
                    Res.string("m4399_action_retry"));
            // Hide the only button and show dual buttons;
            findViewById(Res.id("m4399_id_btn_container")).setVisibility(View.VISIBLE);
            findViewById(Res.id("m4399_id_tv_negative_only")).setVisibility(View.GONE);
        }
    }

    /**
     * projection supplies the task, the file path and the status; source is added to every report.
     */
    public UpgradeDialog(
            @NonNull Activity context,
            UrlProjection projection,
            String source,
            AlListener<Void> listener,
            DialogInterface.OnDismissListener dismissListener) {
        super(context, new Builder()
                .width(Res.dimen("m4399_dialog_width_304"))
                .layout(Res.layout("m4399_ope_box_download_dialog_native")));

        // Stored so ConfirmDialog instances can be built on the owner activity through
        // getOwnerActivity.
        setOwnerActivity(context);
        this.projection = projection;
        this.source = source;
        this.listener = listener;
        setOnDismissListener(dismissListener);
    }

    /**
     * Reads the downloader's config on every call; the result may be null, so most labels have a
     * string-resource fallback.
     */
    final GameBoxConfig getUpgradeInfo() {
        return GameBoxDownloader.getConfig();
    }

    /**
     * Puts one listener on both the positive and negative buttons, so that listener has to branch
     * on the view id. The label is a string resource id.
     */
    private void setPositiveButton(int resId, View.OnClickListener clickListener) {
        TextView positive = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
        positive.setEnabled(true);
        positive.setText(resId);
        positive.setOnClickListener(clickListener);

        TextView negative = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
        negative.setEnabled(true);
        negative.setOnClickListener(clickListener);
    }

    /**
     * Like setPositiveButton, but takes a ready string for the positive label.
     */
    private void setPositiveLabel(String positive, View.OnClickListener clickListener) {
        TextView positiveBtn = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
        positiveBtn.setEnabled(true);
        positiveBtn.setText(positive);
        positiveBtn.setOnClickListener(clickListener);

        TextView negativeBtn = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
        negativeBtn.setEnabled(true);
        negativeBtn.setOnClickListener(clickListener);
    }

    /**
     * Every stage change goes through here and runs immediately on the caller's thread.
     */
    private void runAction(Action action) {
        action.run();
    }

    /**
     * Two decimals, using the default locale's separator. Example: 1.5 and 12 give "1.50M /
     * 12.00M".
     */
    private String formatSize(float completed, float totalSize) {
        return String.format(Locale.getDefault(), "%.2fM / %.2fM", completed, totalSize);
    }

    /**
     * The receiver object is made once, but registration runs on each call, and each InstallAction
     * constructor makes that call.
     */
    public void registerPackageReceiver() {
        if (packageReceiver == null) {
            packageReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Package-added data looks like "package:<name>", so the scheme prefix is
                    // removed before comparing with the expected package name.
                    if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                        String dataString = intent.getDataString();
                        // 监听安装的包名，如果是游戏盒子
                        if (!TextUtils.isEmpty(dataString) && "com.m4399.gamecenter".equals(dataString.replace("package:", ""))) {
                            if (downloading) {
                                runAction(new JumpToBoxAction());
                            }

                            // 安装完成需要删除缓存包
                            SdkFileIO.rmR(new File(projection.filepath().substring(0, projection.filepath().lastIndexOf(File.separator))));
                        }
                    }
                }
            };
        }

        // The package data scheme is needed because package broadcasts carry a package: URI, and a
        // filter without it would not match them.
        IntentFilter dataFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        dataFilter.addDataScheme("package");
        ReceiverCompat.registerReceiver(packageReceiver, dataFilter);
    }

    @Override
    protected void initData() {
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);

        // The button stubs must be inflated before the lookups below, or those lookups would find
        // no buttons.
        inflateStub(Res.id("m4399_id_stub_positive_container"));
        inflateStub(Res.id("m4399_id_stub_negative_container"));
        inflateStub(Res.id("m4399_id_stub_vertical_divider"));

        // Setup layout of buttons.
        TextView negative = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
        negative.setTextColor(Res.getColor(Res.color("m4399_ope_color_66000000")));
        // getUpgradeInfo() must be non-null here; this label has no fallback.
        negative.setText(getUpgradeInfo().downloadInfo.firstButton);
        // Set listener for negative button.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeDialog.this.dismiss();
                if (!downloading) {
                    resetButtons();
                }
            }
        });

        TextView positiveOnly = (TextView) findViewById(Res.id("m4399_id_tv_negative_only"));
        positiveOnly.setTextColor(Res.getColor(Res.color("m4399_ope_color_66000000")));
    }

    @Override
    protected void initViews() {
        Window window = getWindow();
        if (window != null) {
            View rootView = window.getDecorView().getRootView();
            rootView.setBackgroundColor(Res.getColor(Res.color("wbcf_translucent_background")));
        }

        // Both fields must be set before the action below, because every action and progress
        // callback uses them.
        progressBar = (ProgressBar) findViewById(Res.id("m4399_ope_bd_progress"));
        iconView = (ImageView) findViewById(Res.id("m4399_ope_box_download_dialog_iv_rtc"));

        NetworkImageView logo = (NetworkImageView) findViewById(Res.id("m4399_ope_bd_native_dialog_NetIv"));
        NetworkImageLoader.newInstance(3).url(getUpgradeInfo().logoUrl)
                .extraHeaders("referer", "4399")
                .defaultImageResId(Res.drawable("m4399_pad_game_box_logo"))
                .into(logo);

        // The first stage depends on status(): 8 opens the install view and launches installation,
        // while any other value opens the download view.
        runAction(projection.status() == 8
                ? new InstallAction(true)
                : new DownloadAction());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void show() {
        // A true flag means the install view was prepared earlier. Unless status() is 8, the
        // dialog goes back to the download view, which also starts the download again.
        if (downloading) {
            if (projection.status() != 8) {
                runAction(new DownloadAction());
            }
        } else {
            // When the flag is false and the single cancel button is not visible, no task appears
            // to be running, so the download is started, after confirmation on a mobile network.
            TextView cancelDownload = (TextView) findViewById(Res.id("m4399_id_tv_negative_only"));
            if (cancelDownload != null
                    && cancelDownload.getVisibility() != View.VISIBLE) {
                if (Device.networkTypeIsMobile()) {
                    new ConfirmDialog(UpgradeDialog.this.getOwnerActivity(), new AbsDialog.Builder()
                            .title(Res.string("m4399_ope_warning"))
                            .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .positiveButton(Res.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    setTitle(getUpgradeInfo() != null
                                            ? getUpgradeInfo().downloadTip.title
                                            : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));

                                    startDownload();
                                }
                            }), Res.string("m4399_ope_box_upgrade_traffic_tip")).show();
                } else {
                    setTitle(getUpgradeInfo() != null
                            ? getUpgradeInfo().downloadTip.title
                            : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));

                    startDownload();
                }
            }
        }

        // Runs after every branch, so the dialog appears even while a confirm dialog is still
        // waiting for an answer.
        super.show();
    }

    @Override
    public void dismiss() {
        // Cleanup runs after the window closes. The receiver field is not cleared after
        // unregistering, so a later dismiss unregisters it again; that failure is only logged.
        super.dismiss();

        resetButtons();
        XBus.singleton().post(CouponEvent.obtain(3));
        if (packageReceiver != null) {
            try {
                ReceiverCompat.unRegisterReceiver(packageReceiver);
            } catch (Throwable e) {
                AlLog.d("exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The base handling runs first, then this class's dismiss, so its cleanup also runs for
        // the back key.
        super.onBackPressed();

        this.dismiss();
    }

    /**
     * One stage change of the dialog. Implementations update views and listeners, and may start a
     * download or an install.
     */
    private interface Action {
        void run();
    }
}
