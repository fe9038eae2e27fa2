/*
 * Shows a modal anti-addiction notice built from either an Announcement2 or an AddictionModel,
 * with a title, content, an optional remaining-time block, a detail row and up to two buttons
 * whose labels may carry links. The %before_start% placeholder in the texts is replaced with a
 * formatted duration. When elapsedSeconds is positive, TimeMachine tasks rewrite those labels on
 * every tick. Once a task's threshold is reached, the dialog rechecks the account through the
 * anti-cheat component and, unless login failed, dismisses itself and stops it. Views are filled
 * in initViews and button links in initData, and the deferred dismiss also stops the timer.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.Announcement2;
import cn.m4399.operate.AddictionModel;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Also acts as the link listener for both AlignTextView labels, so a tapped link in the title or
 * content arrives in onFinished as a URL string.
 */
public class AgaDialog extends ActionDialog implements AlListener<String> {
    private final CharSequence negativeText;
    private final CharSequence positiveText;

    public String titleText;
    private final String contentText;
    private final String detailText;
    private final View.OnClickListener detailClickListener;

    /**
     * Seconds fed to formatTime for the first text and used as the countdown task's limit; zero or
     * less means no countdown starts.
     */
    public long elapsedSeconds;
    /**
     * Remaining seconds below which the remaining-time block shows countdownTemplate; the block is
     * filled only when both this and elapsedSeconds are positive.
     */
    public long thresholdSeconds;
    public String remainingTimeText;
    /**
     * Templates may contain %day%, %hour%, %min% and %sec%; timeTemplate serves inline
     * placeholders, countdownTemplate the final countdown in the remaining-time block.
     */
    public String timeTemplate;
    public String countdownTemplate;
    public String reachedText;
    public String pendingText;

    private final float dimAmount;
    /**
     * Created lazily by startCountdown and cleared together with timerTask by cancelTimer.
     */
    private TimeMachine timer;
    private TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * The width is the big dialog size whenever the announcement has tips text, otherwise the
     * normal size; both button listeners come from the caller.
     */
    AgaDialog(
            Activity activity,
            Announcement2 info,
            View.OnClickListener detailListener,
            DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnClickListener confirmListener) {
        super(
                activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_aga_dialog"))
                        .width(
                                TextUtils.isEmpty(info.tips)
                                        ? Res.dimen("m4399_dialog_width_normal")
                                        : Res.dimen("m4399_ope_dialog_width_big"))
                        .negativeButton(info.getFirstButtonText(), cancelListener)
                        .positiveButton(info.getSecondButtonText(), confirmListener));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        negativeText = info.getFirstButtonText();
        positiveText = info.getSecondButtonText();

        titleText = info.content;
        contentText = info.tips;
        // A missing link leaves detailText empty, which keeps the detail row hidden in initViews.
        detailText = info.link == null ? "" : info.link.name;
        detailClickListener = detailListener;

        elapsedSeconds = info.beforeStart;
        thresholdSeconds = info.beforeStartCountdown;
        timeTemplate = info.beforeStartFormat;
        countdownTemplate = info.beforeStartCountdownFormat;
        reachedText = info.beforeStartTitle;
        pendingText = info.beforeStartCountdownTitle;
        remainingTimeText = info.beforeStartText;

        dimAmount = info.transparency;

        // The floating entry is dismissed here at construction, before the dialog is shown, only
        // when both the SDK config and this announcement ask for logout.
        if (SdkProvider.getInstance().getConfig().fcm.doLogout
                && info.logoutOnConfirm) {
            AccountApi.dismissFloating();
        }
    }

    /**
     * Variant built from an AddictionModel: the negative button only cancels the dialog, and the
     * detail row gets a fixed localized label only when the model has a detail URL.
     */
    public AgaDialog(
            Activity activity,
            AddictionModel model,
            String title,
            View.OnClickListener detail,
            DialogInterface.OnClickListener continueOnAdult) {
        super(
                activity,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_aga_dialog"))
                        .width(Res.dimen("m4399_dialog_width_normal"))
                        .negativeButton(
                                Html.fromHtml(model.button1Content),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                })
                        .positiveButton(Html.fromHtml(model.button2Content), continueOnAdult));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(activity);

        // These copies serve only for the emptiness checks in initViews and initData.
        negativeText = Html.fromHtml(model.button1Content);
        positiveText = Html.fromHtml(model.button2Content);

        titleText = title;
        contentText = model.tips;
        detailText =
                TextUtils.isEmpty(model.detailUrl)
                        ? ""
                        : Res.getString(Res.string("m4399_ope_remain_time_check_detail"));
        detailClickListener = detail;

        elapsedSeconds = model.beforeStart;
        thresholdSeconds = model.beforeStartCountdown;
        timeTemplate = model.beforeStartFormat;
        countdownTemplate = model.beforeStartCountdownFormat;
        reachedText = model.beforeStartTitle;
        pendingText = model.beforeStartCountdownTitle;
        remainingTimeText = model.beforeStartText;

        dimAmount = model.transparency;
    }

    /**
     * Does nothing unless both the timer and its task exist, so calling it twice, or before any
     * countdown started, has no effect.
     */
    private void cancelTimer() {
        if (timer != null && timerTask != null) {
            timer.stop();
            timer.removeTask(timerTask);

            timer = null;
            timerTask = null;
        }
    }

    /**
     * Sets how strongly the activity behind the dialog is darkened, through the dialog window's
     * layout attributes.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = amount;
        window.setAttributes(params);
    }

    /**
     * Turns each URLSpan in a button label into a ClickableSpan routed through UrlRouter; labels
     * without URLSpans are left untouched.
     */
    private void linkifyUrls(TextView tv) {
        CharSequence text = tv.getText();
        SpannableStringBuilder linkified = new SpannableStringBuilder(text);
        URLSpan[] urlSpans =
                linkified.getSpans(0, text.length(), URLSpan.class);
        if (urlSpans.length > 0) {
            for (final URLSpan span : urlSpans) {
                replaceSpanWithClick(linkified, span);
            }
            tv.setText(linkified);
            tv.setHighlightColor(Res.getColor(android.R.color.transparent));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // Once a label holds links, its view click listener is removed, and taps reach the
            // spans through LinkMovementMethod.
            tv.setOnClickListener(null);
        }
    }

    /**
     * The replacement span covers the whole text from 0 to its length, not just the original
     * span's range, so a tap anywhere on the label opens that URL. With several URLSpans, the
     * full-width spans overlap. Each one keeps the original flags and draws without an underline.
     */
    private void replaceSpanWithClick(SpannableStringBuilder linkified, final URLSpan span) {
        int flags = linkified.getSpanFlags(span);
        linkified.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        UrlRouter.handleUrl(getOwnerActivity(), this, span.getURL());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                },
                0,
                linkified.length(),
                flags);
        linkified.removeSpan(span);
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and puts them into the %day%, %hour%,
     * %min% and %sec% placeholders, without zero padding. For example, 90061 with "%day%d
     * %hour%:%min%:%sec%" gives "1d 1:1:1". An empty format yields "", and a format with no
     * placeholder is returned unchanged.
     */
    private String formatTime(long time, String format) {
        long oneDay = 86400;
        long oneHour = 3600;
        long oneMinute = 60;
        long days = time / oneDay;
        // Hours and minutes are remainders within the next larger unit, so 90061 formatted as
        // "%hour%h" gives "1h" and the whole day is not shown.
        long hours = time % oneDay / oneHour;
        long minutes = time % oneHour / oneMinute;
        long seconds = time % oneMinute;
        String stringTime = "";
        if (TextUtils.isEmpty(format)) {
            return stringTime;
        }
        if (!format.contains("%day%")
                && !format.contains("%hour%")
                && !format.contains("%min%")
                && !format.contains("%sec%")) {
            return format;
        }
        // stringTime stays empty until the first placeholder is replaced, so each later step
        // continues from the partly replaced string rather than the raw format.
        if (format.contains("%day%")) {
            stringTime = format.replace("%day%", days + "");
        }
        if (format.contains("%hour%")) {
            if (stringTime.isEmpty()) {
                stringTime = format.replace("%hour%", hours + "");
            } else {
                stringTime = stringTime.replace("%hour%", hours + "");
            }
        }
        if (format.contains("%min%")) {
            if (stringTime.isEmpty()) {
                stringTime = format.replace("%min%", minutes + "");
            } else {
                stringTime = stringTime.replace("%min%", minutes + "");
            }
        }
        if (format.contains("%sec%")) {
            if (stringTime.isEmpty()) {
                stringTime = format.replace("%sec%", seconds + "");
            } else {
                stringTime = stringTime.replace("%sec%", seconds + "");
            }
        }
        return stringTime;
    }

    /**
     * Adds one task to the shared TimeMachine, creating it on first use, and starts it at once.
     * The task is built with sit, and each tick computes remaining = threshold - sleepSec. An
     * AlignTextView, or a TextView without tvTitle, gets text with the tag replaced via
     * timeTemplate. A TextView with tvTitle gets countdownTemplate.
     */
    private void startCountdown(
            TextView tvTitle, View labelView, long sit, String text, String tag) {
        if (timer == null) {
            timer = new TimeMachine(1);
        }
        timerTask = new TimeMachine.AbsoluteConditionTask(sit) {
            @Override
            public void onTick(
                    boolean first, long totalElapsedSec, long sleepSec, long intervalSec) {
                AntiManager.LOGGER.d(
                        "AbsoluteConditionTask {0} : Do task when threshold {1} sec reached, now sleepSec: {2} sec",
                        hashCode(), threshold, sleepSec);
                // Once sleepSec reaches the threshold, the timer is stopped and the account
                // recheck begins; the rest of this tick still runs, with remaining clamped to 0
                // for formatting.
                if (sleepSec >= threshold) {
                    cancelTimer();
                    logoutAndDismiss();
                }
                long remainingSecond = threshold - sleepSec;
                if (labelView instanceof AlignTextView) {
                    AlignTextView alignTextView = (AlignTextView) labelView;
                    if (text.contains(tag)) {
                        alignTextView.setDataAndShow(
                                text.replaceAll(tag, formatTime(remainingSecond < 0 ? 0 : remainingSecond, timeTemplate)),
                                Res.color("m4399_ope_color_666666"),
                                4,
                                14);
                    }
                } else if (labelView instanceof TextView) {
                    TextView labelTextView = (TextView) labelView;
                    if (tvTitle != null) {
                        // Example with thresholdSeconds 300: on the tick where remaining equals
                        // 299 the title switches to pendingText, and from then on every tick shows
                        // the countdown; before that the label keeps its first text.
                        if (remainingSecond == (thresholdSeconds - 1)) {
                            tvTitle.setText(pendingText);
                        }
                        if (remainingSecond < thresholdSeconds) {
                            labelTextView.setText(Html.fromHtml(formatTime(remainingSecond < 0 ? 0 : remainingSecond, countdownTemplate)));
                        }
                    } else {
                        if (text.contains(tag)) {
                            labelTextView.setText(
                                    Html.fromHtml(text.replaceAll(tag, formatTime(remainingSecond < 0 ? 0 : remainingSecond, timeTemplate))));
                        }
                    }
                }
            }
        };
        timer.addTask(timerTask);
        timer.startNow();
    }

    /**
     * Rechecks the current user through the anti-cheat component. On a login failure, the message
     * is toasted and the dialog stays open. Otherwise, the login state is reset if the user is
     * still valid, the dialog is dismissed and anti-cheat is stopped.
     */
    private void logoutAndDismiss() {
        SdkProvider.getInstance()
                .getAntiCheat()
                .checkAccount(
                        SdkProvider.getInstance().getUser(),
                        true,
                        false,
                        new AlListener<PopupConfig2>() {
                            @Override
                            public void onFinished(AlResult<PopupConfig2> result) {
                                if (AccountResultChecks.isLoginFailed(result)) {
                                    ActivityExt.toast(result.message());
                                } else {
                                    if (AccountResultChecks.isUserValid(result)) {
                                        AccountResultChecks.resetLoginState();
                                    }
                                    AgaDialog.this.dismiss();
                                    SdkProvider.getInstance().getAntiCheat().stop();
                                }
                            }
                        });
    }

    @Override
    protected void initViews() {
        // With neither button label present, 20 dp of bottom padding is added to the parent
        // layout.
        if (TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(positiveText)) {
            findViewById(Res.id("m4399_ope_id_fll_aga_parent"))
                    .setPadding(0, 0, 0, DensityUtils.dpToPx(20));
        }

        // Title and content first show the tag replaced with elapsedSeconds formatted by
        // timeTemplate; a countdown keeps them updated only when elapsedSeconds is positive and
        // the tag is present.
        String tag = "%before_start%";
        AlignTextView alignTextView = findViewById(Res.id("m4399_ope_id_atv_title"));
        alignTextView.setData(
                !TextUtils.isEmpty(titleText) && titleText.contains(tag)
                        ? titleText.replaceAll(tag, formatTime(elapsedSeconds, timeTemplate))
                        : titleText,
                Res.color("m4399_ope_color_666666"),
                4,
                15);
        if (elapsedSeconds > 0 && !TextUtils.isEmpty(titleText) && titleText.contains(tag)) {
            startCountdown(null, alignTextView, elapsedSeconds, titleText, tag);
        }

        AlignTextView atvContent = findViewById(Res.id("m4399_ope_id_atv_content"));
        atvContent.setData(
                !TextUtils.isEmpty(contentText) && contentText.contains(tag)
                        ? contentText.replaceAll(tag, formatTime(elapsedSeconds, timeTemplate))
                        : contentText,
                Res.color("m4399_ope_color_888888"),
                3,
                12);
        if (elapsedSeconds > 0 && !TextUtils.isEmpty(contentText) && contentText.contains(tag)) {
            startCountdown(null, atvContent, elapsedSeconds, contentText, tag);
        }

        alignTextView.setOnALabelClick(this);
        atvContent.setOnALabelClick(this);

        // With elapsedSeconds 600 and thresholdSeconds 300, reached is true, so the title starts
        // as reachedText and tvTitle is handed to the countdown, which later switches to
        // pendingText and countdownTemplate. With 100 and 300, the title is pendingText and the
        // label uses timeTemplate throughout.
        if (elapsedSeconds > 0 && thresholdSeconds > 0) {
            TextView tvTitle = findViewById(Res.id("m4399_ope_id_tv_remaining_title"));
            TextView tvContent = findViewById(Res.id("m4399_ope_id_tv_remaining_time"));
            boolean reached = elapsedSeconds >= thresholdSeconds;
            String title = reached ? reachedText : pendingText;
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            tvTitle.setText(Html.fromHtml(title));
            tvContent.setVisibility(TextUtils.isEmpty(remainingTimeText) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(remainingTimeText)) {
                String remainingTime = remainingTimeText.contains(tag)
                        ? remainingTimeText.replaceAll(tag, formatTime(elapsedSeconds, timeTemplate))
                        : remainingTimeText;
                tvContent.setText(Html.fromHtml(remainingTime));
                startCountdown(
                        reached ? tvTitle : null, tvContent, elapsedSeconds, remainingTimeText, tag);
            }
            // The whole container is hidden when both its title and time views ended up hidden.
            boolean hiddenTitle = true;
            if (tvTitle.getVisibility() == View.VISIBLE || tvContent.getVisibility() == View.VISIBLE) {
                hiddenTitle = false;
            }
            findViewById(Res.id("m4399_ope_id_ll_remaining"))
                    .setVisibility(hiddenTitle ? View.GONE : View.VISIBLE);
        }

        // Init detail text
        TextView detail = findViewById(Res.id("m4399_ope_id_tv_detail"));
        if (!TextUtils.isEmpty(detailText)) {
            detail.setText(detailText);
            View v = findViewById(Res.id("m4399_ope_id_ll_detail"));
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(detailClickListener);
        }

        // Applies the announcement's transparency as the window's dim amount.
        setDimAmount(dimAmount);

        // Shows the floating button with the ANTI source while the dialog is up.
        SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkProvider.getInstance().getFabController().onFabTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * The timer keeps ticking during the 800 ms delay and is stopped just before the real dismiss;
     * any Throwable from that dismiss is swallowed. Each call posts its own delayed dismiss.
     */
    @Override
    public void dismiss() {
        // Dismiss after 800ms
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                cancelTimer();
                                try {
                                    AgaDialog.super.dismiss();
                                } catch (Throwable ignore) {
                                }
                            }
                        },
                        800);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initData() {
        super.initData();
        if (!TextUtils.isEmpty(negativeText)) {
            linkifyUrls(findViewById(Res.id("m4399_id_tv_negative")));
        }
        if (!TextUtils.isEmpty(positiveText)) {
            linkifyUrls(findViewById(Res.id("m4399_id_tv_positive")));
        }
    }
}
