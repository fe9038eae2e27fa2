/*
 * Runs when the URL handling started by BubbleResultListener ends, whatever its result, and opens
 * the bubble announcement's link through DialogController.openGameBoxOrWeb.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class BubbleClosedListener implements AlListener<Void> {

    final BubbleResultListener outer;

    BubbleClosedListener(BubbleResultListener listener) {
        this.outer = listener;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        outer.controller.openGameBoxOrWeb(outer.activity, outer.announcement.link);
    }
}
