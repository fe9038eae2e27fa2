// Stand-in for the China Unicom one-key sign-in SDK callback com.unicom.online.account.shield.ResultListener:
// the carrier SDK is not served by any registry; this is the callback shape its callers implement.
package com.unicom.online.account.shield;

public interface ResultListener {
    void onResult(String result);
}
