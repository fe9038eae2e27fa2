/*
 * Coordinates the comment prompt, and every path starts with a server check through checkRemote.
 * openComment shows a loading dialog and hands off to SubmitCallback. checkComment runs only when
 * the config switch is on, and hands off to CheckCallback and then PromptCallback, which may call
 * scheduleCountdown. The countdown shares pendingEntity and commentShown with those callbacks.
 * While a countdown is scheduled, the manager observes user changes so that a user switch stops
 * it.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Manages the comment prompt: remote checks, the countdown before prompting,
 * and showing the comment dialog.
 */
public class CommentManager implements Observer {
    final static private String COMMENT_URL = "https://m.4399api.com/openapiv2/comment.html";
    final static private String COMMENT_CHECK_URL = "https://m.4399api.com/openapiv2/comment-check.html";

    private TimeMachine timer;
    private TimeMachine.AbsoluteConditionTask timerTask;
    CommentEntity pendingEntity;
    boolean commentShown;

    /**
     * Returns true when the stored skip record is dated today, or when its count has reached
     * entity.totalTimes. For example, a record from another day with count 3 skips when totalTimes
     * is 3 but not when it is 4. An empty record never skips.
     */
    final boolean shouldSkipPrompt(CommentEntity entity) {
        // stored as "date,count"
        final String info = SdkPreference.get("key_comment_not_prompt_times", "");
        if (!TextUtils.isEmpty(info)) {
            final String[] items = info.split(",");
            final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            if (items[0].equals(today)) {
                return true;
            }
            return Integer.parseInt(items[1]) >= entity.totalTimes;
        }
        return false;
    }

    /**
     * Unlike shouldSkipPrompt, both conditions must hold: the record must be dated today and its
     * count must reach entity.times. A null entity is never limited.
     */
    boolean isExperienceLimited(CommentEntity entity) {
        if (entity == null) {
            return false;
        }

        final String info = SdkPreference.get("key_comment_experience_again_times", "");

        if (!TextUtils.isEmpty(info)) {
            final String[] items = info.split(",");
            final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            return items[0].equals(today) && Integer.parseInt(items[1]) >= entity.times;
        }

        return false;
    }

    /**
     * The type is "1" from the manual path and "2" from the automatic path; the parsed
     * CommentEntity result is passed through unchanged.
     */
    final void requestComment(String type, final AlListener<CommentEntity> callback) {
        final ChainedMap props = SdkProvider.getInstance().getUidParams();
        props.put("state", SdkProvider.getInstance().getUser().state);
        props.put("type", type);

        Request.post()
                .api(COMMENT_URL)
                .body(props)
                .execute(CommentEntity.class, new AlListener<CommentEntity>() {
                    @Override
                    public void onFinished(AlResult<CommentEntity> status) {
                        callback.onFinished(status);
                    }
                });
    }

    public void openComment(Activity activity) {
        ProgressDialog pd = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));

        checkRemote(new SubmitCallback(this, pd, activity));
    }

    public void checkComment() {
        if (SdkProvider.getInstance().getConfig().operate.commentSwitch) {
            checkRemote(new CheckCallback(this));
        }
    }

    /**
     * Rebuilds the raw JSON response into an AlResult that carries the code, the result flag and
     * the message; a failed request yields AlResult.BAD. Every caller in these files moves on
     * toward the comment only when this result is not successful.
     */
    void checkRemote(final AlListener<Void> callback) {
        final ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post()
                .api(COMMENT_CHECK_URL)
                .body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> status) {
                        if (status.success()) {
                            final JSONObject resp = status.data().json();
                            final int code = resp.optInt("code");
                            final boolean canShow = resp.optBoolean("result");
                            final String message = resp.optString("message");
                            callback.onFinished(new AlResult<>(code, canShow, message));
                        } else {
                            callback.onFinished(AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * If the stored experience limit is reached, the pending entity is not rescheduled. Otherwise
     * a pending entity is checked again, and the countdown restarts on an unsuccessful result.
     * commentShown is cleared on both paths so later prompts can schedule.
     */
    void recheckPending() {
        if (isExperienceLimited(pendingEntity)) {
            commentShown = false;
            return;
        }

        if (pendingEntity != null) {
            checkRemote(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> status) {
                    if (!status.success()) {
                        scheduleCountdown(pendingEntity);
                    }
                }
            });
        }
        commentShown = false;
    }

    /**
     * Always unregisters the user observer; the timer is stopped and released only when both the
     * timer and the task exist.
     */
    void stopTimer() {
        SdkProvider.getInstance().deleteUserObserver(this);
        if (timer != null && timerTask != null) {
            timer.stop();
            timer.removeTask(timerTask);
            timer = null;
            timerTask = null;
        }
    }

    void scheduleCountdown(CommentEntity info) {
        if (info == null) {
            return;
        }

        // The observer is registered after stopTimer, which removes it. Because of that, the
        // countdown keeps an observer after scheduling.
        stopTimer();
        SdkProvider.getInstance().addUserObserver(this);

        // Kept so recheckPending can reschedule it later; CountdownTask clears it once it fires.
        pendingEntity = info;

        timer = new TimeMachine(1L);
        // The task fires once its tick count reaches info.cycle.
        timerTask = new CountdownTask(this, info.cycle, info);
        timer.addTask(timerTask);
        timer.startNow();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only user-model notifications cancel the countdown; other arguments are ignored.
        if (arg instanceof UserModel) {
            stopTimer();
        }
    }
}
