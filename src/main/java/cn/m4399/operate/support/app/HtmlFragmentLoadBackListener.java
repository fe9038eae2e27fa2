/*
 * Back-button click handler for the load-reporting client that moves the fragment's web view one
 * page back in history.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlFragmentLoadBackListener implements View.OnClickListener {
    final HtmlFragmentLoadWebClient webClient;

    HtmlFragmentLoadBackListener(HtmlFragmentLoadWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.fragment.webView.goBack();
    }
}
