// Stand-in for the China Telecom one-key sign-in SDK interface cn.com.chinatelecom.account.sdk.inter.UiHandler
// (the auth page's handle given to click listeners): the carrier SDK is not served by any registry;
// this is the shape its callers use.
package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
