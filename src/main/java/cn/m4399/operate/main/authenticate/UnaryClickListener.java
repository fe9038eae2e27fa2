package cn.m4399.operate.main.authenticate;

import android.view.View;

/**
 * Click to run the authentication when the button mode is UNARY.
 */
class UnaryClickListener implements View.OnClickListener {
    /**
     * Each click builds a fresh step listener, so repeated clicks start independent runs.
     */
    final AuthDialogFactory.UnaryDialog dialog;

    UnaryClickListener(AuthDialogFactory.UnaryDialog realNameDialog) {
        dialog = realNameDialog;
    }

    @Override
    public void onClick(View v) {
        // To handle the first step only.
        dialog.runFirstStep(dialog.config.primaryBtn.firstLink, new UnaryFirstStepListener(this));
    }
}
