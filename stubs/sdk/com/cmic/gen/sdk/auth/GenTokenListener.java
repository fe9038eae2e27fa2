// Stand-in for the China Mobile one-key sign-in SDK callback com.cmic.gen.sdk.auth.GenTokenListener:
// the carrier SDK is not served by any registry; this is the callback shape its callers implement.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int code, JSONObject result);
}
