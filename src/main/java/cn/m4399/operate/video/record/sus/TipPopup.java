/*
 * Shows a one-time tip bubble as a window added through WindowManager, gated by a per-user
 * preference flag. tryShow consumes the flag, makes the clickable area hide the bubble, fills in
 * the text with the recording duration, then removes any bubble already shown and adds it at a
 * position chosen by orientation. The shown flag keeps hide from removing a view that was never
 * added.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RecorderWindowParams;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.video.record.container.RecordSettings;

class TipPopup {
    private final View bubbleView;
    /**
     * True between addView and removeView; hide does nothing while it is false.
     */
    private boolean shown;

    TipPopup(@NonNull Context context) {
        // Inflate the bubble tip.
        bubbleView = View.inflate(context, Res.layout("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Reads a flag keyed by the user's uid, defaulting to true, and writes false on the first
     * read. Only the first call per uid returns true, even if the bubble is never shown.
     */
    private static boolean consumeFirstEnter() {
        String first_enter_key = "key_first_enter_pop_" + SdkProvider.getInstance().getUser().uid;
        final boolean first_enter = SdkPreference.get(first_enter_key, true);
        if (first_enter) {
            SdkPreference.set(first_enter_key, false);
        }
        return first_enter;
    }

    private Rect measureBounds() {
        // Measure the bubble at its natural size
        bubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int w = bubbleView.getMeasuredWidth();
        final int h = bubbleView.getMeasuredHeight();
        // Portrait places the bubble at (16 dp, 70 dp) and landscape at (50 dp, 50 dp); the
        // rectangle takes the measured size.
        final int fabX = OperateCenter.getInstance().getConfig().isPortrait()
                ? DensityUtils.dpToPx(16f) : DensityUtils.dpToPx(50f);
        final int fabY = OperateCenter.getInstance().getConfig().isPortrait()
                ? DensityUtils.dpToPx(70f) : DensityUtils.dpToPx(50f);
        return new Rect(fabX, fabY, fabX + w, fabY + h);
    }

    void show(@NonNull Rect hostBounds) {
        WindowManager.LayoutParams params = RecorderWindowParams.createParams();
        // Only the rectangle's top-left corner is used to place the window.
        params.x = hostBounds.left;
        params.y = hostBounds.top;
        WindowManager windowManager = (WindowManager) SdkProvider.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(bubbleView, params);
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            // Portrait adds 16 dp of right padding after the view is attached.
            bubbleView.setPadding(bubbleView.getPaddingLeft(), bubbleView.getPaddingTop(),
                    bubbleView.getPaddingRight() + DensityUtils.dpToPx(16f), bubbleView.getPaddingBottom());
        }
        shown = true;
    }

    void hide() {
        if (!shown) {
            return;
        }
        final WindowManager manager = (WindowManager) SdkProvider.getInstance().getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            try {
                // Removal errors are swallowed, and shown is cleared either way.
                manager.removeView(bubbleView);
            } catch (Exception ignored) {
            }
        }
        shown = false;
    }

    void tryShow() {
        // After the first call for a user, the flag is false, so nothing is shown.
        if (!consumeFirstEnter()) {
            return;
        }
        final TextView clickArea = bubbleView.findViewById(Res.id("m4399_record_fab_tip_content_click"));
        final Rect bounds = measureBounds();
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        TextView popContent = bubbleView.findViewById(Res.id("m4399_record_fab_pop_content"));
        popContent.setText(Res.getString(Res.string("m4399_record_suspension_pop_content"),
                RecordSettings.getDuration()));
        // Removes any existing bubble first, so the same view is never added twice.
        hide();
        show(bounds);
    }
}
