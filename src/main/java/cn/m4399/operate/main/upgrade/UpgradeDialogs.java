/*
 * Picks one of three upgrade prompts for an UpgradeModel, or an error dialog if none fits, then
 * shows it with the caller's dismiss listener. BoxUpgradeDialog fills its layout through the
 * AbsDialog hooks initData and initViews, and the model's compel flag drives most of its
 * behaviour. A compelled prompt cannot be cancelled, has no "next time" button, and needs a double
 * back press to quit the app. WapUpgradeDialog reuses that layout and replaces only the
 * positive-button action and the report sent on show. Event 264 is reported when a prompt is shown
 * and 265 on button clicks; report failures are only logged.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class UpgradeDialogs {

    static void showUpgradeDialog(UpgradeModel upgradeInfo,
            DialogInterface.OnDismissListener listener) {

        // Log the upgrade info.
        UpgradeManager.LOG.v(
                "[Upgrade] {0}, {1}, {2}, {3}, {4}",
                upgradeInfo.apkUrl(),
                upgradeInfo.patchUrl(),
                upgradeInfo.gameBoxUpgrade(),
                upgradeInfo.gameBoxButtonVisibility(),
                upgradeInfo.wapUrl()
        );

        Dialog dialog;
        // The SDK's current activity owns whichever dialog is built, and the button handlers later
        // read it back through getOwnerActivity().
        Activity activity = SdkProvider.getInstance().getActivity();
        // The checks run in a fixed order, so a model matching several flags gets the first match:
        // normal, then needs-install (wap), then installed-box.
        if (upgradeInfo.isNormalUpgrade()) {
            dialog = new UpgradeDialog(activity, upgradeInfo);
        } else if (upgradeInfo.needsGameBoxInstall()) {
            dialog = new WapUpgradeDialog(activity, upgradeInfo);
        } else if (upgradeInfo.isGameBoxInstalledUpgrade()) {
            dialog = new BoxUpgradeDialog(activity, upgradeInfo);
        } else {
            // Reached only when none of the three flags holds; the user then sees only an error
            // title and a confirm button.
            dialog = createUnknownErrorDialog(activity);
        }

        // The listener is attached before show(), so the caller is told about every dismissal
        // path, including the confirm button and the forced quit.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    private static Dialog createUnknownErrorDialog(Activity activity) {
        return new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_upd_check_error_unknown"))
                .positiveButton(Res.string("m4399_action_confirm"), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing here fires the listener set in showUpgradeDialog.
                        dialog.dismiss();
                    }
                }));
    }

    /**
     * Dialog for upgrade GameBox installed user.
     */
    static class BoxUpgradeDialog extends AbsDialog {
        /**
         * Two back presses in a compelled prompt must fall within this many milliseconds to quit
         * the app.
         */
        private static final long BACK_EXIT_INTERVAL_MS = 2000;
        UpgradeModel upgradeInfo;
        /**
         * Starting at 0 makes the first press's gap far larger than the window, so the first press
         * only shows the hint.
         */
        private long lastBackPressTime = 0;

        public BoxUpgradeDialog(@NonNull Activity activity, UpgradeModel upgradeInfo) {
            super(activity, new Builder()
                    .layout(Res.layout("m4399_ope_upgrade_dialog_redirect"))
                    .width(Res.dimen("m4399_dialog_width_medium"))
                    .cancelable(!upgradeInfo.isCompel())
            );
            this.upgradeInfo = upgradeInfo;
            // Needed so that getOwnerActivity() in the click handlers returns the launching
            // activity.
            setOwnerActivity(activity);
        }

        @Override
        protected void initData() {
            // Cancelability is applied again here as well as in the builder; a compelled prompt
            // ignores cancel requests.
            setCancelable(!upgradeInfo.isCompel());
            // Touching outside never dismisses, even when the prompt is optional.
            setCanceledOnTouchOutside(false);
            // The title format takes the new version name as its argument.
            setTitle(Res.getString(Res.string("m4399_ope_upd_title"), upgradeInfo.apkVersionName()));

            // Negative button and positive button
            inflateStub(Res.id("m4399_id_stub_positive_container"));
            // A compelled upgrade keeps only the positive button; an optional one also inflates
            // the negative button and the divider between the two.
            if (!upgradeInfo.isCompel()) {
                // Set up the alternative button.
                inflateStub(Res.id("m4399_id_stub_negative_container"));
                inflateStub(Res.id("m4399_id_stub_vertical_divider"));
                TextView altButton = ((TextView) findViewById(Res.id("m4399_id_tv_negative")));
                altButton.setText(Res.string("m4399_ope_upd_action_next_time"));
                altButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        // Report: send next-time intent.
                        try {
                            // This handler is shared with WapUpgradeDialog, so pop_type is taken
                            // from the model rather than fixed to the box type.
                            EventReporter.reportWithExtra(265, (new JSONObject())
                                    .put("pop_type", Res.getString(Res.string(upgradeInfo.isGameBoxInstalledUpgrade()
                                            ? "m4399_ope_report_udp_type_box"
                                            : "m4399_ope_report_udp_type_wap")))
                                    .put("function_state", Res.getString(Res.string(upgradeInfo.isCompel()
                                            ? "m4399_ope_report_udp_function_update"
                                            : "m4399_ope_report_udp_function_not_update")))
                                    .put("elements_name",
                                            Res.getString(Res.string("m4399_ope_report_udp_element_next_time")))
                                    .toString()
                            );
                        } catch (Throwable e) {
                            // The dialog is already dismissed, so a failure while building or
                            // sending the report only gets logged.
                            AlLog.e(e, " exception: %s", e.getMessage());
                        }
                    }
                });
            } else {
                // Single positive button: use the single-button background.
                findViewById(Res.id("m4399_id_tv_positive"))
                        .setBackgroundResource(Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
            }

            // Runs last, after the positive button's background has been chosen; subclasses change
            // the action by overriding this hook.
            setupPositiveButton();
        }

        /**
         * Hook for the positive button; WapUpgradeDialog replaces it.
         */
        protected void setupPositiveButton() {
            TextView button = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
            button.setText(Res.string("m4399_ope_upd_check_external_update"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wap subclass reports 2 for the same launch, which keeps the two paths
                    // apart in the stats.
                    UpdateReporter.reportYxhUpdate(0);
                    // Opens the game box on the game's detail page with a trace segment. The
                    // dialog is not dismissed, so a compelled prompt stays up after the launch.
                    new GameBoxIntentBuilder()
                            .withGameDetails()
                            .setTrace(new UrlBuilder().appendSegment(
                                    Res.getString(Res.string("m4399_ope_upd_check_external_update_trace"))))
                            .launchOnUiThread(getOwnerActivity());
                    // Report: send positive intent.
                    try {
                        EventReporter.reportWithExtra(265, (new JSONObject())
                                .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_box")))
                                .put("function_state", Res.getString(Res.string(upgradeInfo.isCompel()
                                        ? "m4399_ope_report_udp_function_update"
                                        : "m4399_ope_report_udp_function_not_update")))
                                .put("elements_name",
                                        Res.getString(Res.string("m4399_ope_report_udp_element_use_box")))
                                .toString()
                        );
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        }

        @Override
        protected void initViews() {
            bindInfo();
            // Converts bytes to MiB; for example 15728640 / 1048576 = 15.0, which is formatted as
            // "15.0M". Despite its name, formattedTime holds this size text.
            float size = upgradeInfo.apkSizeByte() / (1024f * 1024f);
            String formattedTime = String.format(Locale.getDefault(), "%.1fM", size);

            TextView apkInfo = (TextView) findViewById(Res.id("m4399_ope_upd_tv_state"));
            apkInfo.setVisibility(View.VISIBLE);
            // Fills the size into the format string and colours only that text with the primary
            // colour.
            apkInfo.setText(AlText.spanFormat(
                    Res.string("m4399_ope_upd_fmt_apk_size"),
                    new Pair[]{new Pair<>(formattedTime, new CharacterStyle[]{new ForegroundColorSpan(
                            Res.getColor(Res.color("m4399_ope_color_primary")))})}
            ));
        }

        @Override
        public void onBackPressed() {
            // Optional prompts keep the default back behaviour, which cancels the dialog.
            if (!upgradeInfo.isCompel()) {
                super.onBackPressed();
                return;
            }

            // Example: a press at t=10000 shows the hint and records 10000. A press at 11500 (gap
            // 1500 < 2000) quits. A press at 12500 instead (gap 2500) shows the hint again and
            // restarts the window.
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < BACK_EXIT_INTERVAL_MS) {
                dismiss();
                // Force-quits through the SDK's current activity rather than the dialog's owner.
                App.forceQuit(SdkProvider.getInstance().getActivity());
            } else {
                ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));
                lastBackPressTime = now;
            }
        }

        @Override
        public void show() {
            // The dialog is shown first and the report is sent after it.
            super.show();
            // Report: send dialog opened intent.
            if (!upgradeInfo.needsGameBoxInstall()) {
                try {
                    EventReporter.reportWithExtra(264, (new JSONObject())
                            .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_box")))
                            .put("function_state", Res.getString(Res.string(upgradeInfo.isCompel()
                                    ? "m4399_ope_report_udp_function_update"
                                    : "m4399_ope_report_udp_function_not_update")))
                            .toString()
                    );
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }
        }

        protected void bindInfo() {
            ((TextView) findViewById(Res.id("m4399_ope_upd_tv_message")))
                    .setText(Html.fromHtml(
                            upgradeInfo.upgradeMsg().replaceAll("\r\n", "<br/>")
                    ));

            final TextView time = ((TextView) findViewById(Res.id("m4399_ope_upd_tv_time")));
            // The dateline value goes to Date(long) as epoch milliseconds and is shown as a local
            // yyyy-MM-dd date.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(upgradeInfo.dateline()));
            time.setText(Res.getString(Res.string("m4399_ope_upd_time"), date));
        }
    }

    /**
     * Dialog for GameBox not installed user.
     */
    static class WapUpgradeDialog extends BoxUpgradeDialog {
        public WapUpgradeDialog(@NonNull Activity activity, UpgradeModel upgradeInfo) {
            super(activity, upgradeInfo);
        }

        @Override
        protected void setupPositiveButton() {
            final TextView button = ((TextView) findViewById(Res.id("m4399_id_tv_positive")));
            button.setText(Res.string("m4399_ope_upd_check_external_update"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty wap URL falls back to launching the game box, reporting 2.
                    // Otherwise the URL opens in a full-screen HTML page hosted by
                    // OperateActivity, titled with the version name.
                    if (TextUtils.isEmpty(upgradeInfo.wapUrl())) {
                        UpdateReporter.reportYxhUpdate(2);
                        new GameBoxIntentBuilder()
                                .withGameDetails()
                                .setTrace(new UrlBuilder().appendSegment(
                                        Res.getString(Res.string("m4399_ope_upd_check_external_update_trace"))))
                                .launchOnUiThread(getOwnerActivity());
                    } else {
                        UpdateReporter.reportWap();
                        // Upgrade
                        HtmlFragment.Creator()
                                .clazz(HtmlFullScreenFragment.class)
                                .title(Res.getString(Res.string("m4399_ope_upd_title"),
                                        upgradeInfo.apkVersionName()))
                                .url(upgradeInfo.wapUrl())
                                .start(getOwnerActivity(), OperateActivity.class);
                    }
                    // Report: send positive intent.
                    try {
                        // pop_type is always the wap type here, even when the click fell back to
                        // the game box launch.
                        EventReporter.reportWithExtra(265, (new JSONObject())
                                .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_wap")))
                                .put("function_state", Res.getString(Res.string(upgradeInfo.isCompel()
                                        ? "m4399_ope_report_udp_function_update"
                                        : "m4399_ope_report_udp_function_not_update")))
                                .put("elements_name",
                                        Res.getString(Res.string("m4399_ope_report_udp_element_goto_update")))
                                .toString()
                        );
                    } catch (Throwable e) {
                        AlLog.e(e, " exception: %s", e.getMessage());
                    }
                }
            });
        }

        @Override
        public void show() {
            // The parent's open report is skipped for this dialog because needsGameBoxInstall()
            // holds, so only the wap-type report below is sent.
            super.show();
            // Report: send dialog opened intent.
            try {
                EventReporter.reportWithExtra(264, (new JSONObject())
                        .put("pop_type", Res.getString(Res.string("m4399_ope_report_udp_type_wap")))
                        .put("function_state", Res.getString(Res.string(upgradeInfo.isCompel()
                                ? "m4399_ope_report_udp_function_update"
                                : "m4399_ope_report_udp_function_not_update")))
                        .toString()
                );
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }
    }
}
