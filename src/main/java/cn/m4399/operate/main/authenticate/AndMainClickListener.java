package cn.m4399.operate.main.authenticate;

import android.view.View;

/**
 * When user click the main button to run the first step to authenticate.
 */
class AndMainClickListener implements View.OnClickListener {
    /**
     * Holds the dialog so the step listeners can reach its config and finish it.
     */
    final AuthDialogFactory.AndDialog dialog;

    AndMainClickListener(AuthDialogFactory.AndDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.runFirstStep(dialog.config.primaryBtn.firstLink, new AndFirstStepListener(this));
    }
}
