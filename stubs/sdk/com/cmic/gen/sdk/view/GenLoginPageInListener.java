// Stand-in for the China Mobile one-key sign-in SDK callback
// com.cmic.gen.sdk.view.GenLoginPageInListener: the carrier SDK is not served by any registry; this is
// the callback shape its callers implement.
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String code, JSONObject result);
}
