/*
 * Sends the user from the permission settings dialog to this app's system details page, where the
 * permission can be granted by hand.
 */
package cn.m4399.operate.video.record.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

class OpenSettingsListener implements View.OnClickListener {
    final PermissionSettingDialog dialog;

    OpenSettingsListener(PermissionSettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + dialog.activity.getPackageName());
        intent.setData(uri);
        // Request code 3 equals REQUEST_APP_SETTINGS, so on return
        // PermissionFragment.onActivityResult checks the microphone permission again.
        dialog.fragment.startActivityForResult(intent, 3);
    }
}
