/*
 * Close-button click handler that calls closeDialog on the dialog held by the web client, which
 * dismisses it.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlDialogCloseListener implements View.OnClickListener {
    final HtmlDialogWebClient webClient;

    HtmlDialogCloseListener(HtmlDialogWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.dialog.closeDialog();
    }
}
