/*
 * Adds full-screen behaviour to HtmlFragment. Once the view is created, the host activity is
 * adapted to the display cutout in portrait. setupActivity makes the activity window transparent
 * when a subclass overrides isFullScreen to return false.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page that fills its activity, kept clear of the display cutout; pages that are not full
 * screen let the game show around them.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    protected boolean isFullScreen() {
        return true;
    }

    /**
     * A page that is not full screen gets a transparent window behind it.
     */
    protected void setupActivity(Activity activity) {
        // With isFullScreen left true, or with a null activity, the window background is left as
        // it is.
        if (activity != null && !isFullScreen()) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super, so the fragment's own view setup is done first.
        NotchScreenHelper.applyNotchPort(getActivity());
    }
}
