/*
 * Runs on the UI thread after the page hides its placeholder. It sends the first-open JS callback
 * only for a dialog that is neither resumed nor recovered, then marks the page loaded.
 */
package cn.m4399.operate.extension.index;

class FirstOpenTask implements Runnable {
    final NativeApiBridge bridge;

    FirstOpenTask(NativeApiBridge outer) {
        bridge = outer;
    }

    @Override
    public void run() {
        // 非恢复状态，发送页面初次加载完成通知
        if (!UserCenterDialog.isResumed(bridge.owner) && !bridge.owner.isPageRecovered()) {
            bridge.owner.webView.invokeJsMethod("opeApi.onFirstOpenWindow");
        }
        // This is set after the check because isPageRecovered needs pageLoaded, so the check still
        // sees the state from before this load.
        bridge.owner.setPageLoaded(true);
    }
}
