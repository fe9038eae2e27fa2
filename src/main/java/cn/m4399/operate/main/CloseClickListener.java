/*
 * Handles the close icon of the empty quit dialog: reports event 124, dismisses it and tells the
 * listener false.
 */
package cn.m4399.operate.main;

import android.view.View;

import cn.m4399.operate.EventReporter;

class CloseClickListener implements View.OnClickListener {
    final QuitDialog dialog;

    CloseClickListener(QuitDialog panel) {
        dialog = panel;
    }

    @Override
    public void onClick(View v) {
        EventReporter.report(124);
        dialog.dismiss();
        dialog.listener.onQuitGame(false);
    }
}
