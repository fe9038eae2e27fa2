/*
 * Drives the end of a passed check: when the collapse animation starts it hides the verify
 * container and shows the success views, and when it ends it waits 800 ms before
 * VerifyDelayedFinish reports success and closes the activity.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.Res;

class VerifyAnimatorListener implements Animator.AnimatorListener {
    final CheckFragment fragment;
    final RelativeLayout layout;

    VerifyAnimatorListener(final CheckFragment fragment, final RelativeLayout layout) {
        this.fragment = fragment;
        this.layout = layout;
    }

    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.setVisibleOrInvisible(Res.id("m4399_pad_verify_container"), false);
        fragment.setVisibleOrInvisible(Res.id("m4399_pad_success"), true);
        fragment.setVisibleOrInvisible(Res.id("m4399_pad_tv_verify_pass_tip"), true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The delay keeps the success tip on screen before the activity closes.
        layout.postDelayed(new VerifyDelayedFinish(this), 800L);
    }

    public void onAnimationRepeat(Animator animation) {
    }
}
