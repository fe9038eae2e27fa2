/*
 * Shows a caller-supplied view full screen inside OperateActivity. show3 parks the binder, view
 * and exit listener in the static pending slot and launches the activity with
 * FullscreenVideoFragment. The fragment registers itself in the static fragment slot when it is
 * constructed, tracks the binder against its activity, and shows a FullscreenDialog whose
 * container holds the pending view. Back, whether in the dialog or in the fragment, only reports
 * OK to the exit listener. Closing happens through dismissFragment, which dismisses the dialog and
 * finishes the activity. onDestroy untracks the binder and clears both statics, so a later show3
 * can launch again.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;

import cn.m4399.operate.WebViewLifecycleBinder;
import cn.m4399.operate.component.FullscreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

public class FullscreenVideo {

    /**
     * Set from fragment construction until its onDestroy. While it is set, show3 ignores new
     * requests.
     */
    @SuppressLint("StaticFieldLeak")
    private static FullscreenVideoFragment fragment;
    /**
     * Carries show3's arguments to the fragment, which reads them in onCreate, showDialog, back
     * handling and onDestroy. Every read checks for null, since the slot is cleared on destroy.
     */
    @SuppressLint("StaticFieldLeak")
    private static PendingFullscreen pending;

    public static void show3(
            @NonNull Activity activity,
            @NonNull WebViewLifecycleBinder operate,
            @NonNull View view,
            @NonNull AlListener<Void> exit) {
        // A call made while a fragment already exists is dropped, together with its view and
        // listener.
        if (fragment == null) {
            pending = new PendingFullscreen(operate, view, exit);
            AbsActivity.Launcher(activity, OperateActivity.class).fragment(FullscreenVideoFragment.class).start();
        }
    }

    public static void dismissFragment() {
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    private static class PendingFullscreen {
        final WebViewLifecycleBinder operate;
        final View view;
        final AlListener<Void> listener;

        public PendingFullscreen(@NonNull WebViewLifecycleBinder operate,
                                 @NonNull View view,
                                 @NonNull AlListener<Void> listener) {
            this.operate = operate;
            this.view = view;
            this.listener = listener;
        }
    }

    public static class FullscreenVideoFragment extends AbsFragment {
        private FullscreenDialog dialog;

        public FullscreenVideoFragment() {
            // Setting the static in the constructor closes show3's guard as soon as the fragment
            // is instantiated, before onCreate runs.
            FullscreenVideo.fragment = this;
        }

        @Override
        protected int getLayoutRes() {
            return Res.layout("m4399_ope_fullscreen_video_fragment");
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (pending != null) {
                // The binder is tracked against the host activity, and onDestroy untracks it
                // against the same activity.
                pending.operate.track(requireActivity());
            }
            // Enable h/w acceleration
            ActivityExt.enableHddAccelerate(getActivity());
        }

        @Override
        protected void initViews() {
            showDialog();
        }

        public void showDialog() {
            dialog = new FullscreenDialog(requireActivity()) {
                @Override
                protected void fillContainer(@NonNull FrameLayout container) {
                    if (pending != null) {
                        // The caller's view becomes the dialog's only added content. With no
                        // pending data the container stays empty.
                        container.addView(pending.view);
                    }
                }

                @Override
                protected void onBackClicked() {
                    if (pending != null) {
                        // Back in the dialog only notifies the exit listener. The screen stays
                        // until dismissFragment is called.
                        pending.listener.onFinished(AlResult.OK);
                    }
                }
            };
            dialog.show();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (pending != null) {
                pending.operate.untrack(requireActivity());
            }
            // Clearing both statics drops the references to the caller's view and listener and
            // lets the next show3 launch a new fragment.
            pending = null;
            fragment = null;
        }

        @Override
        public boolean onBackPressed() {
            if (pending != null) {
                pending.listener.onFinished(AlResult.OK);
            }
            // Returns true in every case, including when pending is already null.
            return true;
        }

        @Override
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
                // Nulling the dialog makes a repeated dismiss skip it while still calling
                // finishActivity.
                dialog = null;
            }
            finishActivity();
        }
    }
}
