/*
 * Back-button click handler that moves the fragment's web view one page back in history, reaching
 * the fragment through the web client.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlFragmentBackListener implements View.OnClickListener {
    final HtmlFragmentWebClient webClient;

    HtmlFragmentBackListener(HtmlFragmentWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.fragment.webView.goBack();
    }
}
