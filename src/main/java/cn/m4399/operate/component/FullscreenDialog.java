/*
 * Shows a black full-screen dialog tied to an activity. onCreate builds a black frame, makes it
 * the window content and then gives it to fillContainer for the subclass's views. The back key
 * goes to onBackClicked, which dismisses the dialog unless a subclass overrides it.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

/**
 * A black dialog over the whole screen whose content a subclass puts into a frame; back goes to
 * onBackClicked.
 */
public abstract class FullscreenDialog extends Dialog {

    public FullscreenDialog(@NonNull Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(getContext());
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);
        // This runs after setContentView, so the frame is already the window content when the
        // subclass fills it.
        fillContainer(container);
    }

    protected abstract void fillContainer(@NonNull FrameLayout container);

    @Override
    public void onBackPressed() {
        onBackClicked();
    }

    protected void onBackClicked() {
        dismiss();
    }
}
