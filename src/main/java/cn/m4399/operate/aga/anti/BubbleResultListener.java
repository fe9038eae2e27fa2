/*
 * Receives the finish result of the bubble built in showBubble and passes its string data to
 * UrlRouter, together with the controller's current bubble. When routing completes,
 * BubbleClosedListener opens the announcement's link. That is why the fields are package-private.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.Announcement3;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BubbleResultListener implements AlListener<String> {

    final Activity activity;
    final Announcement3 announcement;
    final DialogController controller;

    BubbleResultListener(DialogController controller, Activity activity, Announcement3 message) {
        this.controller = controller;
        this.activity = activity;
        this.announcement = message;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // controller.bubble is read when the result arrives, so it is whichever bubble is current
        // at that moment.
        UrlRouter.handleUrlWithCallback(activity, controller.bubble, result.data(),
                new BubbleClosedListener(this));
    }
}
