/*
 * Completes save-and-exit: a successful export publishes the fragment's output path through
 * RecordHelper and finishes editing, and the action lock is released on success and failure alike
 * so the user can retry.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SaveResultListener implements AlListener<Void> {
    final ExitConfirmListener exitListener;

    SaveResultListener(ExitConfirmListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {

        if (result.success()) {
            RecordHelper.setOutputPath(exitListener.fragment.outputPath);
            exitListener.fragment.finishEditing();
        }

        exitListener.fragment.unlockAction();
    }
}
