/*
 * Runs after the quit button's delay. It tells the listener true, then force-quits the app only
 * when the model's left button func is "kill_process".
 */
package cn.m4399.operate.main;

import cn.m4399.operate.support.App;

class DelayedQuitTask implements Runnable {
    final QuitClickListener clickListener;

    DelayedQuitTask(QuitClickListener click) {
        clickListener = click;
    }

    @Override
    public void run() {
        clickListener.listener.onQuitGame(true);

        if (clickListener.model != null
                && "kill_process".equals(clickListener.model.leftButton.optString("func"))) {
            App.forceQuit(clickListener.activity);
        }
    }
}
