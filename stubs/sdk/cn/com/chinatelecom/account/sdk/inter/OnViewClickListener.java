// Stand-in for the China Telecom one-key sign-in SDK callback
// cn.com.chinatelecom.account.sdk.inter.OnViewClickListener: the carrier SDK is not served by any
// registry; this is the callback shape its callers implement.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
