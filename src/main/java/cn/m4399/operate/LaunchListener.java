/*
 * Continues an async launch once the enter label has loaded, whatever the result: it starts
 * sActionModel's action on the task's activity with a fresh intent, so sActionModel must still be
 * set then.
 */
package cn.m4399.operate;

import android.content.Intent;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

class LaunchListener implements AlListener<JSONObject> {
    final AsyncLaunchTask task;

    LaunchListener(AsyncLaunchTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        ActionHelper.startAction(task.activity, new Intent(),
                ActionHelper.sActionModel.actionType, ActionHelper.sActionModel.actionArgs);
    }
}
