// Stand-in for the China Telecom one-key sign-in SDK callback cn.com.chinatelecom.account.sdk.ResultListener:
// the carrier SDK is not served by any registry; this is the callback shape its callers implement.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {
    void onResult(String result);
}
