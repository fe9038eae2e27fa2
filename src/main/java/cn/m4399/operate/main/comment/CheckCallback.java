/*
 * Starts the automatic prompt flow: when the remote comment check does not report success, it
 * requests comment data with type "2" and passes it to PromptCallback.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class CheckCallback implements AlListener<Void> {
    final CommentManager manager;

    CheckCallback(CommentManager commentManager) {
        manager = commentManager;
    }

    @Override
    public void onFinished(AlResult<Void> status) {
        if (!status.success()) {
            manager.requestComment("2", new PromptCallback(this));
        }
    }
}
