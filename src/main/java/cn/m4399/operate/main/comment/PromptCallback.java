/*
 * Decides whether fetched comment data should start a countdown, and drops the result when the
 * user is invalid, the request failed, the skip record applies or the daily experience limit is
 * reached.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class PromptCallback implements AlListener<CommentEntity> {
    final CheckCallback check;

    PromptCallback(CheckCallback callback) {
        check = callback;
    }

    @Override
    public void onFinished(AlResult<CommentEntity> status) {
        // user no longer valid, nothing to schedule.
        if (!SdkProvider.getInstance().getUser().isValid()) {
            return;
        }

        if (status.success()) {
            final CommentEntity entity = status.data();
            if (check.manager.shouldSkipPrompt(entity)) {
                return;
            }
            if (check.manager.isExperienceLimited(entity)) {
                return;
            }

            // Stored even while a dialog is showing, so recheckPending has an entity to schedule
            // later.
            check.manager.pendingEntity = entity;
            // No countdown while comment dialog shown
            if (!check.manager.commentShown) {
                check.manager.scheduleCountdown(entity);
            }
        }
    }
}
