/*
 * Shows a configurable comment prompt built from a CommentEntity and keeps per-day counters in
 * SdkPreference that limit how often it returns. The close, negative and positive buttons update
 * those counters before dismissing. The top button opens CommentFragment, whose outcome comes back
 * through the logout listener set in the constructor. A user change reported by SdkProvider
 * dismisses the dialog, and dismissing stops the comment timer when the entity's cycle is 0.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends AbsDialog implements AlListener<String>, View.OnClickListener,
        Observer {
    private final CommentEntity entity;

    /**
     * Both keys store the string "yyyy-MM-dd,count", meaning the day last written and a counter
     * read back with Integer.parseInt.
     */
    static final String NOT_PROMPT_TIMES_KEY = "key_comment_not_prompt_times";
    static final String EXPERIENCE_TIMES_KEY = "key_comment_experience_again_times";

    public CommentDialog(@NonNull Activity context, final CommentEntity entity) {
        super(context,
                new AbsDialog.Builder().layout(Res.layout("m4399_ope_comment_dialog")).width(
                        Res.dimen("m4399_dialog_width_304")));
        setOwnerActivity(context);
        this.entity = entity;

        // CommentFragment calls this listener when it finishes. On success, the experience counter
        // is bumped and the dialog closes. In either case, a toast shows the entity's success text
        // or its not-commented text.
        SdkProvider.getInstance().setLogoutListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> data) {
                final boolean success = data.success();
                if (success) {
                    checkExperienceTimes();
                    dismiss();
                }
                ActivityExt.toast(success ? entity.commentSuccess : entity.unComment);
            }
        });
    }

    /**
     * A button with an empty or null name is hidden and gets no click listener; otherwise its name
     * is rendered as HTML.
     */
    private void setupButton(Button button, String name) {
        if (TextUtils.isEmpty(name)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(name));
            button.setOnClickListener(this);
        }
    }

    /**
     * Counts declines at most once per day, up to totalTimes. With another day stored, a count of
     * 2 and totalTimes 3, it writes today,3; on a later day nothing changes, because 3 is not
     * below 3. A same-day call writes nothing, and the very first call writes today,1.
     */
    private void bumpNotPromptTimes() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String now = f.format(new Date());
        String previous = SdkPreference.get(NOT_PROMPT_TIMES_KEY, "");
        if (!TextUtils.isEmpty(previous)) {
            String[] set = previous.split(",");
            final boolean sameDate = set[0].equals(now);
            if (!sameDate && Integer.parseInt(set[1]) < entity.totalTimes) {
                SdkPreference.set(NOT_PROMPT_TIMES_KEY, now + "," + (Integer.parseInt(set[1]) + 1));
            }
        } else {
            SdkPreference.set(NOT_PROMPT_TIMES_KEY, now + "," + 1);
        }
    }

    /**
     * Returns true when today's experience limit is reached. On a new day, or when nothing is
     * stored, the count restarts at 1 and the result is false. On the same day the count rises,
     * and reaching entity.times also bumps the decline counter. With times 2 and today,1 stored,
     * it writes today,2, bumps and returns true; a further call finds 2 >= 2 and returns true
     * without writing.
     */
    private boolean checkExperienceTimes() {
        String previous = SdkPreference.get(EXPERIENCE_TIMES_KEY, "");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String now = f.format(new Date());
        if (!TextUtils.isEmpty(previous)) {
            final String[] set = previous.split(",");
            final boolean sameDate = set[0].equals(now);
            if (sameDate) {
                if (Integer.parseInt(set[1]) >= entity.times) {
                    // Over
                    return true;
                } else {
                    int times = Integer.parseInt(set[1]);
                    SdkPreference.set(EXPERIENCE_TIMES_KEY, now + "," + (times + 1));
                    if (times + 1 >= entity.times) {
                        bumpNotPromptTimes();
                        return true;
                    }
                }
            } else {
                SdkPreference.set(EXPERIENCE_TIMES_KEY, now + "," + 1);
            }
        } else {
            SdkPreference.set(EXPERIENCE_TIMES_KEY, now + "," + 1);
        }

        return false;
    }

    @Override
    protected void initViews() {
        // With a null entity, the broken-state message is toasted and the dialog dismissed before
        // any view is bound or any observer registered.
        if (entity == null) {
            ActivityExt.toast(Res.string("m4399_error_broken_state"));
            dismiss();
            return;
        }

        // Paired with deleteUserObserver in dismiss.
        SdkProvider.getInstance().addUserObserver(this);

        ImageView close = findViewById(Res.id("m4399_ope_id_iv_close"));
        close.setVisibility(entity.closeVisible ? View.VISIBLE : View.GONE);
        close.setOnClickListener(this);

        AlignTextView content = findViewById(Res.id("m4399_ope_id_atv_message"));
        content.setData(entity.content, Res.color("m4399_ope_color_333333"), 3f, 16);
        content.setOnALabelClick(this);

        Button topButton = findViewById(Res.id("m4399_ope_id_btn_top"));
        Button negativeButton = findViewById(Res.id("m4399_ope_id_btn_negative"));
        Button positiveButton = findViewById(Res.id("m4399_ope_id_btn_positive"));
        setupButton(topButton, entity.topButtonEntity.name);
        setupButton(negativeButton, entity.negativeButtonEntity.name);
        setupButton(positiveButton, entity.positiveButtonEntity.name);

        // The divider shows only when both the negative and positive buttons are visible.
        findViewById(Res.id("m4399_ope_id_line")).setVisibility(
                negativeButton.getVisibility() == View.VISIBLE
                        && positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE :
                        View.GONE);
    }

    @Override
    protected void initData() {

    }

    @Override
    public void dismiss() {
        // Only an entity with cycle 0 stops the provider's timer. The null check covers the early
        // dismiss from initViews.
        if (entity != null && entity.cycle == 0) {
            SdkProvider.getInstance().getCommentProvider().stopTimer();
        }

        SdkProvider.getInstance().deleteUserObserver(this);
        super.dismiss();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Link taps in the message text arrive here and are routed by URL through the SDK's
        // current activity.
        UrlRouter.handleUrl(SdkProvider.getInstance().getActivity(), this, result.data());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == Res.id("m4399_ope_id_iv_close")) {
            checkExperienceTimes();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_top")) {
            AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                    .fragment(CommentFragment.class).theme(
                            Res.style("m4399.Operate.Theme.Activity.Translucent")).start();
        } else if (id == Res.id("m4399_ope_id_btn_negative")) {
            bumpNotPromptTimes();
            dismiss();
        } else if (id == Res.id("m4399_ope_id_btn_positive")) {
            // Dismisses first, then schedules a new countdown for this entity unless
            // checkExperienceTimes reports that today's limit is reached.
            dismiss();
            if (checkExperienceTimes()) {
                return;
            }
            SdkProvider.getInstance().getCommentProvider().scheduleCountdown(entity);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Any UserModel update closes the dialog, and anything thrown by dismiss is swallowed.
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    }
}
