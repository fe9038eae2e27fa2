// Stand-in for the China Mobile one-key sign-in SDK auth page com.cmic.gen.sdk.view.GenLoginAuthActivity:
// the carrier service is not present here, so the page is never shown; the class exists to be
// declared in the manifest, and finishes at once if started.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;

public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
