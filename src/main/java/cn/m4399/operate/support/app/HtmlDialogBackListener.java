/*
 * Back-button click handler that moves the dialog's web view one page back in history, reaching
 * the dialog through the web client.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlDialogBackListener implements View.OnClickListener {
    final HtmlDialogWebClient webClient;

    HtmlDialogBackListener(HtmlDialogWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.dialog.webView.goBack();
    }
}
