// Stand-in for the China Telecom one-key sign-in SDK auth page cn.com.chinatelecom.account.sdk.ui.AuthActivity:
// the carrier service is not present here, so the page is never shown; the class exists to be
// declared in the manifest, and finishes at once if started.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
