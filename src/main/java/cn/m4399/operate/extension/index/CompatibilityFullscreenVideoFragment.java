/*
 * Hosts a full-screen video dialog inside a fragment, playing the address passed under VIDEO_URL.
 * Dismissing the dialog finishes the hosting activity and sends the ACTION_RECOVER_VIDEO_STATE
 * broadcast defined on UserCenterDialog. Fragment pause and resume pause and resume playback.
 */
package cn.m4399.operate.extension.index;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.component.FullscreenVideoDialog;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;

public class CompatibilityFullscreenVideoFragment extends AbsFragment {
    public static final String VIDEO_URL_ARG = "VIDEO_URL";
    private String videoUrl;
    private FullscreenVideoDialog videoDialog;

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected boolean isContentValid() {
        // Content is invalid only when there are no arguments at all; a missing URL key yields an
        // empty string and still counts as valid.
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoUrl = bundle.getString(VIDEO_URL_ARG, "");
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void initViews() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            videoDialog = new FullscreenVideoDialog(activity, videoUrl) {
                @Override
                public void dismiss() {
                    // The activity is finished after the dialog closes, and then the recover
                    // broadcast goes out on the application.
                    super.dismiss();
                    CompatibilityFullscreenVideoFragment.this.finishActivity();
                    activity.getApplication().sendBroadcast(
                            new Intent(UserCenterDialog.ACTION_RECOVER_VIDEO_STATE));
                }
            };
        }
        videoDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks cover lifecycle calls made before initViews has built the dialog.
        if (videoDialog != null) {
            videoDialog.pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoDialog != null) {
            videoDialog.resumeVideo();
        }
    }
}
