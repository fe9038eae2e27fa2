/*
 * Tracks foreground play time for the signed-in user and turns the checker's results into popups,
 * bubbles and page dialogs. init() must run first: it builds the DialogController,
 * HeartbeatManager and WatchTimer that almost every other method uses, and it clears stored
 * counters on the first init of each day. WatchTimer ticks feed setLoading(), which adds `step` to
 * the counters and posts a check through the shared scheduler once `ticks` crosses a multiple of
 * `checker.interval`. Countdown prompts run as CountDownTask on that same scheduler, so
 * startWatch's cancelAll() drops pending checks and countdowns alike.
 */
package cn.m4399.operate.aga.anti;

import android.text.TextUtils;

import cn.m4399.operate.Announcement2;
import cn.m4399.operate.Announcement3;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.Popup;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyPopup;
import cn.m4399.operate.initilize.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiManager implements AgaCallback {
    static JULLogger LOGGER = JUL.getLogger("Aga");
    /**
     * Seconds that CountDownTask subtracts per run, and also the width of the window findStep
     * matches moments against.
     */
    private static final int STEP = 5;

    private final Scheduler scheduler = new Scheduler();
    private DialogController dialogController;
    private HeartbeatManager checker;
    /**
     * Posted through `scheduler` so a check can be queued from tick callbacks; a pending post is
     * dropped by scheduler.cancelAll() in startWatch.
     */
    private final Runnable delayedCheck = new Runnable() {
        @Override
        public void run() {
            checker.checkNow();
        }
    };

    /**
     * Foreground counter reported by getState(); destroy, pause and onResume set it to -1, so the
     * next foreground tick yields step - 1 (4 with the default step).
     */
    private int tickCount = 1;
    /**
     * Counter used only to decide when to post a check; onPause sets it back to 1 without touching
     * tickCount.
     */
    private int ticks = 1;
    private boolean inBackground;
    private int step = STEP;
    private CountDownTask countDownTask;
    private WatchTimer watchTimer;

    private void stopChecker() {
        checker.dismissDialog();
    }

    /**
     * Does nothing unless the checker reports a user change; otherwise it starts the tick timer,
     * drops queued work and restarts both counters at 1.
     */
    private void startWatch(boolean checkNow) {
        if (!checker.isUserChanged()) {
            return;
        }
        LOGGER.d("start watch");
        watchTimer.start();
        scheduler.cancelAll();
        tickCount = 1;
        ticks = 1;
        if (checkNow) {
            scheduler.post(delayedCheck);
        }
    }

    public void init() {
        // Today's date is the preference key; a missing value (read as 0) marks the first init of
        // the day, so all stored counters, including per-uid totals, are wiped before the marker
        // is written.
        String last = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA).format(new Date());
        int lastDate = AntiPreferences.readInt(last);
        if (lastDate == 0) {
            AntiPreferences.clearAll();
            AntiPreferences.saveInt(last, 1);
        }

        dialogController = new DialogController(this);
        checker = new HeartbeatManager(this);
        watchTimer = new WatchTimer(this);
    }

    /**
     * Changes both the per-tick increment and the threshold in setLoading's modulo test, so the
     * two always stay in step.
     */
    public void setStep(int step) {
        this.step = step;
    }

    public void stop() {
        if (dialogController != null) {
            dialogController.release();
        }
        setWatching(false);
        stopChecker();
    }

    /**
     * 检查帐号
     *
     * @param user     账号信息
     * @param listener 结果回调
     */
    public void checkAccount(final UserModel user, boolean enter, boolean online,
                             final AlListener<PopupConfig2> listener) {
        // The caller's listener only runs after a successful login has finished SDK initialization
        // with the user's validity and data.
        checker.check(user, enter, online, new AlListener<PopupConfig2>() {
            @Override
            public void onFinished(AlResult<PopupConfig2> r) {
                if (AccountResultChecks.isLoginSuccess(r)) {
                    OperateInitializer.finishInitialize(user.isValid(), user.toUser());
                }
                listener.onFinished(r);
            }
        });
    }

    public void verify(UserModel user, AlListener<PopupConfig2> listener) {
        checker.checkAndNotify(user, listener);
    }

    /**
     * destroy() runs before startWatch so the timer, popups and checker state are reset before the
     * watch can start again.
     */
    public void restart(boolean checkNow) {
        destroy();
        startWatch(checkNow);
    }

    public boolean isWatching() {
        return checker.watching;
    }

    public void setWatching(boolean watching) {
        this.checker.watching = watching;
    }

    public void setShowPopup(boolean showPopup) {
        dialogController.setShowPopup(showPopup);
    }

    public int getCheckStatus() {
        return checker.resultCode;
    }

    public boolean isRestricted() {
        return checker.restricted;
    }

    public void destroy() {
        LOGGER.d("anti destroy");
        if (watchTimer == null) {
            return;
        }
        watchTimer.stop();
        stop();
        hideLoading();
        // -1 rather than 1, so after the next tick the counters equal step - 1 and that tick posts
        // a check.
        tickCount = -1;
        ticks = -1;
        checker.reset();
    }

    public void pause() {
        if (watchTimer == null) {
            return;
        }
        watchTimer.stop();
        hideLoading();
        tickCount = -1;
        ticks = -1;
        checker.reset();
    }

    /**
     * Receives `true` while the app is in the background; only foreground ticks add time, and the
     * flag also pauses CountDownTask runs.
     */
    @Override
    public void setLoading(boolean loading) {
        inBackground = loading;
        // 不在后台才计时
        if (!inBackground) {
            tickCount += step;
            ticks += step;
            // The per-uid total grows by `step` each foreground tick and is only reset by init's
            // daily clear.
            AntiPreferences.addInt(checker.getLastUid(), step);
            // Posts a check on the tick where `ticks` passes a multiple of the interval. With step
            // 5 and interval 60, ticks goes 1, 6, …, 56, 61, and 61 % 60 = 1 < 5 posts one. After
            // a reset to -1, ticks becomes 4, and 4 < 5 posts one at once.
            if ((ticks % checker.interval) < step) {
                scheduler.post(delayedCheck);
            }
        }
    }

    @Override
    public void onAccountResult(Announcement3 dialog, Map<String, Object> p) {
        LOGGER.d("onBubbleShow->={0}", dialog);
        // Bubbles with empty content are dropped here rather than passed to the controller.
        if (TextUtils.isEmpty(dialog.content)) {
            return;
        }
        dialogController.showBubble(dialog, p);
    }

    @Override
    public void onDialogResult(Announcement2 dialog, Map<String, Object> p) {
        boolean show = true;
        // For onlyFirst dialogs a per-uid flag is written on every call, so only the first call
        // per user shows; later calls find `shown` true and skip.
        if (dialog.onlyFirst) {
            SdkProvider s = SdkProvider.getInstance();
            String key = s.getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            SdkPreference.set(key, true);
            show = !shown;
        }
        LOGGER.d("onDialogShow->show={0},dialog={1}", show, dialog);
        if (show) {
            dialogController.showPopup(dialog, p);
        }
    }

    @Override
    public void onLoginResult(UiConfig dialog, Map<String, Object> p) {
        boolean show = true;
        if (dialog.onlyFirst) {
            SdkProvider s = SdkProvider.getInstance();
            String key = s.getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            SdkPreference.set(key, true);
            show = !shown;
        }
        LOGGER.d("onAntiAuthDialogShow->show={0},dialog={1}", show, dialog);
        if (show) {
            dialogController.showPageDialog(dialog, p, null);
        }
    }

    @Override
    public void onOrderResult(UiConfig dialog, Map<String, Object> p) {
        boolean show = true;

        if (dialog.onlyFirst) {
            SdkProvider s = SdkProvider.getInstance();
            String key = s.getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            SdkPreference.set(key, true);
            show = !shown;
        }

        LOGGER.d("onManualCheckDialogShow->show={0},dialog={1}", show, dialog);
        if (show) {
            dialogController.showGuideDialog(dialog, p, null);
        }
    }

    @Override
    public void onUserResult(Popup dialog, Map<String, Object> p) {
        dialogController.showNotice(dialog, p);
    }

    @Override
    public void dismissAll() {
        dialogController.dismissTip();
    }

    @Override
    public void onPromptResult(final Announcement2 dialog, final Map<String, Object> p, PopupConfig2.CountdownConfig listener, int step) {
        // Only one countdown runs at a time; a new prompt cancels the previous task before
        // scheduling its own first run 5 seconds later.
        if (countDownTask != null) {
            countDownTask.cancel();
        }
        countDownTask = new CountDownTask(dialog, p, listener, step);
        scheduler.schedule(countDownTask, 5 * 1000);
    }

    @Override
    public void hideLoading() {
        if (countDownTask != null) {
            countDownTask.cancel();
        }
    }

    @Override
    public void onDataResult(Map<String, Object> p) {
        checker.dispatchPending(p);
    }

    @Override
    public void onResume() {
        hideLoading();
        tickCount = -1;
        ticks = -1;
        checker.reset();
    }

    @Override
    public void onPause() {
        ticks = 1;
    }

    @Override
    public void onPayReward(FaceVerifyInfo info, Map<String, Object> p) {
        boolean show = true;
        if (info.onlyFirst) {
            SdkProvider s = SdkProvider.getInstance();
            String key = s.getUser().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            boolean shown = SdkPreference.get(key, false);
            SdkPreference.set(key, true);
            show = !shown;
        }
        LOGGER.d("onFVStatusDialogShow->show={0},dialog={1}", show, info);
        if (show) {
            dialogController.showFvPopup(info, p);
        }
    }

    @Override
    public void onPrizeReward(FaceVerifyPopup dialog, Map<String, Object> p) {
        LOGGER.d("onBubbleShow->={0}", dialog);
        if (TextUtils.isEmpty(dialog.content)) {
            return;
        }
        dialogController.showFvBubble(dialog, p);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        dialogController.setFromLogin(cancelable);
    }

    @Override
    public boolean isVisible() {
        return dialogController.isDialogShowing();
    }

    @Override
    public int getState() {
        return tickCount;
    }

    private class CountDownTask implements Runnable {
        private final PopupConfig2.CountdownConfig listener;
        private final Announcement2 dialog;
        private int remain;
        private boolean cancelled;
        private final Map<String, Object> params;

        private CountDownTask(Announcement2 dialog, Map<String, Object> params,
                              PopupConfig2.CountdownConfig listener, int remain) {
            this.listener = listener;
            this.dialog = dialog;
            this.remain = remain;
            this.params = params;
        }

        /**
         * Sets remain to 0 as well as the flag, and removes the task from the scheduler so a
         * queued run is dropped.
         */
        private void cancel() {
            cancelled = true;
            remain = 0;
            scheduler.cancel(this);
        }

        /**
         * Returns 0 once time is up, the first moment whose 5-second window (moment - 5, moment]
         * holds `now`, or -1 for no match. With now 10 and moments [10, 20], 10 > 5 and 10 <= 10
         * give 10.
         */
        private int findStep(int now, List<Integer> sorted) {
            if (now <= 0)
                return 0;
            for (Integer moment : sorted) {
                if (now > (moment - STEP) && now <= moment) {
                    return moment;
                }
            }
            return -1;
        }

        @Override
        public void run() {
            // Nothing is subtracted while cancelled or in the background, so background time does
            // not shorten the countdown.
            if (cancelled || inBackground) {
                return;
            }
            remain -= STEP;
            LOGGER.d("count down remain ={0}", remain);
            int step = findStep(remain, this.listener.moments);
            // A positive result shows the bubble for that moment if one is configured; 0 turns
            // watching on, shows the final popup and cancels the task; -1 does nothing.
            if (step > 0) {
                Announcement3 bubbleDialog = this.listener.popupsByMoment.get(step);
                if (bubbleDialog != null) {
                    dialogController.showBubble(bubbleDialog, params);
                }
            } else if (step == 0) {
                setWatching(true);
                dialogController.showPopup(this.dialog, params);
                cancelled = true;
            }
        }
    }
}
