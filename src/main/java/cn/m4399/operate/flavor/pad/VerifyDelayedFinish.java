/*
 * Reports success to the listener stored by PadCheckLauncher.launchCheck, then finishes the
 * activity that holds CheckFragment.
 */
package cn.m4399.operate.flavor.pad;

import cn.m4399.operate.support.AlResult;

class VerifyDelayedFinish implements Runnable {
    final VerifyAnimatorListener animatorListener;

    VerifyDelayedFinish(VerifyAnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public void run() {
        PadCheckLauncher.resultListener.onFinished(AlResult.OK);
        animatorListener.fragment.finishActivity();
    }
}
