/*
 * Timer task that counts ticks for a scheduled prompt. Once the threshold is reached, it stops the
 * timer, checks the server again through ShowDialogCallback, and consumes the manager's pending
 * entity.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.SdkProvider;

class CountdownTask extends TimeMachine.AbsoluteConditionTask {
    final CommentEntity entity;
    final CommentManager manager;

    CountdownTask(CommentManager commentManager, long tickThreshold, CommentEntity info) {
        super(tickThreshold);
        manager = commentManager;
        this.entity = info;
    }

    @Override
    public void onTick(boolean running, long tick, long ticked, long ticking) {

        // logged out, cancel the schedule.
        if (!SdkProvider.getInstance().getUser().isValid()) {
            manager.stopTimer();
        }

        if (ticked < threshold) {
            return;
        }

        manager.stopTimer();

        // check remotely again before showing the dialog.
        manager.checkRemote(new ShowDialogCallback(this));

        // consume the pending.
        manager.pendingEntity = null;
    }
}
