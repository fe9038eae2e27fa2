/*
 * Shows a non-cancelable dialog asking the user to download or upgrade the game box, with title,
 * button labels and body text taken from GameBoxDownloader's config, upgradeInfo when alt is set
 * and downloadInfo otherwise. The trace-based constructor starts the download itself and reports
 * numeric trace events; the source-based one reports button clicks and goes through tryDownload,
 * which opens an UpgradeDialog, after a traffic warning on mobile networks. A third constructor
 * takes a caller-built builder and text. initViews fills the body and an optional card, and label
 * clicks come back through onFinished to UrlRouter.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.coupon.CouponEvent;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.xbus.XBus;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadDialog extends ActionDialog implements AlListener<String> {

    /**
     * Fixed at construction; initViews falls back to downloadInfo.tips when this is null or empty.
     */
    private final String contentText;

    /**
     * Trace-based variant: the download button calls projection.download() directly, and clicks
     * are reported as event 197 for the first button, and 196 or 198 for the second, each carrying
     * the trace.
     */
    DownloadDialog(final Activity parentActivity,
                   final UrlProjection projection,
                   final boolean alt,
                   final String trace) {
        // When alt is false and the projection's status is 4, the second button shows the continue
        // text instead of the configured label.
        super(parentActivity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_box_download_dialog_layout"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .title(alt ? GameBoxDownloader.getConfig().upgradeInfo.title
                        : GameBoxDownloader.getConfig().downloadInfo.title)
                .negativeButton(
                        alt ? GameBoxDownloader.getConfig().upgradeInfo.firstButton
                                : GameBoxDownloader.getConfig().downloadInfo.firstButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                reportTrace(197, trace);
                                // The cancel path posts the same coupon event as the download
                                // path.
                                XBus.singleton().post(CouponEvent.obtain(3));
                            }
                        })
                .positiveButton(
                        alt ? GameBoxDownloader.getConfig().upgradeInfo.secondButton :
                                (projection.status() == 4 ? Res.getString(Res
                                        .string("m4399_ope_game_box_download_action_continue")) : GameBoxDownloader
                                        .getConfig().downloadInfo.secondButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Download the game.
                                if (projection != null) {
                                    // The download and its running toast happen only when a
                                    // projection was supplied.
                                    projection.download();
                                    ActivityExt.toast(Res.string("m4399_download_toast_running"));
                                }
                                // Reports 198 for the upgrade variant and 196 otherwise, whether
                                // or not a projection existed.
                                reportTrace(alt ? 198 : 196, trace);
                                XBus.singleton().post(CouponEvent.obtain(3));
                            }
                        }));

        // config() is an instance method, so the super() arguments read
        // GameBoxDownloader.getConfig() directly and the tips are picked here afterwards.
        contentText = alt ? config().upgradeInfo.tips : config().downloadInfo.tips;

        // onFinished passes getOwnerActivity() to UrlRouter, so the owner must be set here.
        setOwnerActivity(parentActivity);
    }

    /**
     * Source-based variant: clicks are reported through reportDownloadClick with the button text
     * as elements_name, and the download goes through tryDownload, which receives listener and
     * dismissListener.
     */
    DownloadDialog(final Activity parentActivity,
                   final UrlProjection projection,
                   final boolean alt,
                   final String source,
                   final AlListener<Void> listener,
                   final DialogInterface.OnDismissListener dismissListener) {
        // Here both status 4 and status 8 switch the non-alt second button to the continue text.
        super(parentActivity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_box_download_dialog_layout"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .title(alt ? GameBoxDownloader.getConfig().upgradeInfo.title
                        : GameBoxDownloader.getConfig().downloadInfo.title)
                .negativeButton(
                        alt ? GameBoxDownloader.getConfig().upgradeInfo.firstButton :
                                GameBoxDownloader.getConfig().downloadInfo.firstButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The caller's dismissListener is called here directly, since this
                                // path never hands it on to tryDownload.
                                dismissListener.onDismiss(dialog);
                                dialog.dismiss();
                                reportDownloadClick(source, alt ? GameBoxDownloader.getConfig().upgradeInfo
                                        .firstButton : GameBoxDownloader.getConfig().downloadInfo.firstButton);
                                XBus.singleton().post(CouponEvent.obtain(3));
                            }
                        })
                .positiveButton(
                        alt ? GameBoxDownloader.getConfig().upgradeInfo.secondButton :
                                (projection.status() == 4
                                        || projection.status() == 8 ? Res.getString(
                                        Res.string("m4399_ope_game_box_download_action_continue")) : GameBoxDownloader
                                        .getConfig().downloadInfo.secondButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Recomputes the same expression used for the label, so the
                                // reported elements_name matches the shown text, e.g. the continue
                                // string when status is 4 or 8.
                                reportDownloadClick(source, alt ? GameBoxDownloader.getConfig().upgradeInfo.secondButton :
                                        (projection.status() == 4
                                                || projection.status() == 8 ? Res.getString(
                                                Res.string("m4399_ope_game_box_download_action_continue")) : GameBoxDownloader
                                                .getConfig().downloadInfo.secondButton));
                                // On a mobile network the download waits behind a traffic warning;
                                // the return keeps the direct attempt below from running, so
                                // nothing starts unless the user continues.
                                if (Device.networkTypeIsMobile()) {
                                    AbsDialog dialog1 = new ConfirmDialog(parentActivity,
                                            new AbsDialog.Builder()
                                                    .title(Res.string("m4399_ope_warning"))
                                                    .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface
                                                            .OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Cancelling the warning leaves the download dialog
                                                            // open.
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .positiveButton(Res.string("m4399_action_goon"),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface confirmDialog, int which) {
                                                                    confirmDialog.dismiss();
                                                                    // dialog is the outer onClick's parameter, the
                                                                    // download dialog, while confirmDialog is the
                                                                    // warning; the download dialog closes only when
                                                                    // tryDownload returns true.
                                                                    if (tryDownload(parentActivity,
                                                                            projection,
                                                                            source,
                                                                            listener,
                                                                            dismissListener)) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }
                                                            }),
                                            Res.string("m4399_ope_box_upgrade_traffic_tip"));

                                    dialog1.show();
                                    return;
                                }

                                // Without the warning, the dialog stays open when tryDownload
                                // returns false, which happens with no network and a status other
                                // than 8.
                                if (tryDownload(parentActivity, projection, source, listener, dismissListener)) {
                                    dialog.dismiss();
                                }
                            }
                        }));

        contentText = alt ? config().upgradeInfo.tips : config().downloadInfo.tips;
        setOwnerActivity(parentActivity);
    }

    /**
     * The caller supplies title, buttons and body text; only the layout, width and non-cancelable
     * flag are forced onto its builder, and this variant reports no events itself.
     */
    public DownloadDialog(final Activity parentActivity,
                          final AbsDialog.Builder domain,
                          final String content) {
        super(parentActivity, domain
                .layout(Res.layout("m4399_ope_box_download_dialog_layout"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .cancelable(false));

        contentText = content;
        setOwnerActivity(parentActivity);
    }

    /**
     * Returns false only when the projection exists, its status is not 8 and no network is
     * available, after a toast; otherwise it shows an UpgradeDialog (or, for a null projection, an
     * invalid-parameter toast) and returns true so callers dismiss their dialog.
     */
    public static boolean tryDownload(
            final Activity activity,
            final UrlProjection projection,
            final String source,
            final AlListener<Void> listener,
            final DialogInterface.OnDismissListener dismissListener) {
        if (projection != null) {
            // Status 8 skips the network check: e.g. status 8 while offline still shows the
            // install tip and opens the UpgradeDialog.
            if (projection.status() != 8 && Device.noAvailableNetwork()) {
                ActivityExt.toast(Res.string("m4399_ope_game_box_net_error_tip2"));
                return false;
            }

            // Already downloaded: remind the user to install it.
            if (projection.status() == 8) {
                ActivityExt.toast(Res.string("m4399_ope_box_upgrade_download_please_install_tip"));
            }
            new UpgradeDialog(activity,
                    projection,
                    source,
                    listener,
                    dismissListener).show();
            return true;
        }

        // A null projection still returns true, so the calling dialog is dismissed after the
        // toast.
        ActivityExt.toast(Res.string("m4399_ope_game_box_upgrade_invalid_parameter"));
        return true;
    }

    /**
     * Sends the trace as a one-key JSON string extra; a JSONException is only printed, so the
     * click handler never sees it.
     */
    public static void reportTrace(final int event, final String trace) {
        try {
            EventReporter.reportWithExtra(event, new JSONObject().put("intent_external_trace", trace).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Event 262 carries the source, the clicked label and a fixed localized function_state; any
     * Throwable, including one from resource lookup, is logged and swallowed.
     */
    private static void reportDownloadClick(final String source, final String elementsName) {
        try {
            EventReporter.reportWithExtra(262, new
                    JSONObject().put("source", source).put("elements_name", elementsName).put
                    ("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_download_did_not"))).toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    private GameBoxConfig config() {
        return GameBoxDownloader.getConfig();
    }

    @Override
    protected void initViews() {
        // The translucent root background is applied only when the dialog has a window.
        if (null != getWindow()) {
            View root = getWindow().getDecorView().getRootView();
            root.setBackgroundColor(Res.getColor(Res.color("wbcf_translucent_background")));
        }

        final AlignTextView view = (AlignTextView) findViewById(Res.id("m4399_ope_box_download_dialog_content"));
        final String text = TextUtils.isEmpty(contentText) ? config().downloadInfo.tips : contentText;
        view.setData(text,
                Res.color("m4399_ope_color_de000000"),
                2F,
                14);
        // Label clicks in the body text arrive at onFinished as strings.
        view.setOnALabelClick(this);
        // Card section, shown only when both the logo and the card text are configured
        if (AlText.nonEmpty(config().logoUrl, config().cardUrl)) {
            setVisibleOrInvisible(Res.id("m4399_ope_box_download_dialog_card_ll"), true);
            NetworkImageView mImage = (NetworkImageView) findViewById(Res.id("m4399_ope_box_download_dialog_NetIv"));
            mImage.setImageUrl(config().logoUrl);

            AlignTextView alignTextView = (AlignTextView) findViewById(
                    Res.id("m4399_ope_box_download_dialog_card_content"));
            // The cardUrl value is rendered as the card's text, not loaded as an image.
            alignTextView.setData(config().cardUrl,
                    Res.color("m4399_ope_color_bind_skip"),
                    2F,
                    11);
            alignTextView.setOnALabelClick(this);
        }
        // Posted each time the views are initialised.
        XBus.singleton().post(CouponEvent.obtain(4));
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Routes a clicked label's data using the owner activity set in the constructor and this
        // dialog.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
