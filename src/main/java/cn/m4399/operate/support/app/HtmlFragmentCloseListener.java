/*
 * Close-button click handler that calls closeFragment on the fragment held by the web client,
 * which dismisses or navigates back.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlFragmentCloseListener implements View.OnClickListener {
    final HtmlFragmentWebClient webClient;

    HtmlFragmentCloseListener(HtmlFragmentWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.fragment.closeFragment();
    }
}
