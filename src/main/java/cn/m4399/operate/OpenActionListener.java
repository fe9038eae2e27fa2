/*
 * Completes a download action whose args were missing in an async launch: the loaded label's data
 * becomes the download args with clicked false, and then event 48 is reported.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

class OpenActionListener implements AlListener<JSONObject> {
    final OpenActionTask task;

    OpenActionListener(OpenActionTask task) {
        this.task = task;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        ActionHelper.downloadApp(task.activity, result.data(), false);
        EventReporter.report(48);
    }
}
