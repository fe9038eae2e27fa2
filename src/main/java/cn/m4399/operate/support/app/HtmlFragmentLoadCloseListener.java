/*
 * Close-button click handler for the load-reporting client that calls closeFragment, which
 * dismisses or navigates back.
 */
package cn.m4399.operate.support.app;

import android.view.View;

class HtmlFragmentLoadCloseListener implements View.OnClickListener {
    final HtmlFragmentLoadWebClient webClient;

    HtmlFragmentLoadCloseListener(HtmlFragmentLoadWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(View view) {
        webClient.fragment.closeFragment();
    }
}
