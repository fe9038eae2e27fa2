/*
 * Shows CommentDialog for the countdown's entity on the SDK's current activity, but only when the
 * final remote check does not report success.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class ShowDialogCallback implements AlListener<Void> {
    final CountdownTask countdown;

    ShowDialogCallback(CountdownTask task) {
        this.countdown = task;
    }

    @Override
    public void onFinished(AlResult<Void> status) {
        if (!status.success()) {
            new CommentDialog(SdkProvider.getInstance().getActivity(), countdown.entity).show();
        }
    }
}
