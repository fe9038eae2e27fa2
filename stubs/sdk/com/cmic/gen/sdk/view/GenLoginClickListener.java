// Stand-in for the China Mobile one-key sign-in SDK callback
// com.cmic.gen.sdk.view.GenLoginClickListener: the carrier SDK is not served by any registry; this is
// the callback shape its callers implement.
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {
    void onLoginClickStart(Context context, JSONObject result);

    void onLoginClickComplete(Context context, JSONObject result);
}
