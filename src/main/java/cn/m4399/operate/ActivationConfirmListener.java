/*
 * Handles the activation dialog's confirm button. It parses the "enter" object of the state's
 * first button into an action and launches that action on the manager's activity.
 */
package cn.m4399.operate;

import android.view.View;

import org.json.JSONObject;

class ActivationConfirmListener implements View.OnClickListener {
    final ActivationDialog dialog;

    ActivationConfirmListener(ActivationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        JSONObject js = dialog.state.getEnter();
        // With no enter object, the click does nothing and the dialog stays open.
        if (js != null) {
            ActionHelper.ActionModel action = new ActionHelper.ActionModel();
            action.parse(js);
            ActionHelper.launchAction(dialog.manager.activity, action);
        }
    }
}
