// Stand-in for the Tencent face verification SDK guide page
// com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity: the face service is not present here, so
// the page is never shown; the class exists to be declared in the manifest, and finishes at once
// if started.
package com.tencent.cloud.huiyansdkface.facelight.ui;

import android.app.Activity;
import android.os.Bundle;

public class FaceGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
