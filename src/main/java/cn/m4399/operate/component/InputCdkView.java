/*
 * An edit field that, on long press, offers to paste clipboard text accepted by CdkUtils.isCdk.
 * The long press reads the first clipboard item; on a match, a PastePopup adds a tooltip view
 * directly to the WindowManager, centred just above the field. Tapping the tooltip copies the text
 * into the field and removes the tooltip, and a touch outside its bounds also removes it. While
 * the tooltip is shown, a global layout listener re-measures it and moves it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.CdkUtils;
import cn.m4399.operate.support.Res;

public class InputCdkView extends EditText {
    private final PastePopup popup;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new PastePopup(context, this);
    }

    /**
     * super is not called, so EditText's own long-press behaviour is skipped. The press is
     * reported as consumed whether or not a popup appeared.
     */
    @Override
    public boolean performLongClick() {
        pasteFromClipboard();
        return true;
    }

    /**
     * Returns true only when the clipboard text passes CdkUtils.isCdk and the popup was shown for
     * it.
     */
    public boolean pasteFromClipboard() {
        String text = getClipboardText();
        if (CdkUtils.isCdk(text)) {
            popup.showFor(text);
            return true;
        }

        return false;
    }

    /**
     * Returns null when there is no clipboard service, no clip, an empty clip, or a first item
     * without text; only the first item is read.
     */
    @Nullable
    private String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence text = clip.getItemAt(0).getText();
                if (text != null) {
                    return text.toString();
                }
            }
        }

        return null;
    }

    private static class PastePopup {
        /**
         * Screen rectangle of the tooltip. It feeds the window params and the outside-touch test,
         * and is rebuilt on each measure.
         */
        private Rect bounds = new Rect();
        /**
         * Guards hide and refreshLayout so removeView and updateViewLayout run only after show.
         */
        private boolean showing = false;
        private String cdkText = "";

        private final Context context;
        private final EditText editText;
        private final View tipView;
        private final WindowManager.LayoutParams params;
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshLayout();
            }
        };

        public PastePopup(@NonNull Context context, @NonNull EditText editText) {
            this.context = context;
            this.editText = editText;

            tipView = View.inflate(context, Res.layout("m4399_ea_activation_view_paste_cdk_tool_tip"), null);
            params = new WindowManager.LayoutParams();
            params.format = PixelFormat.TRANSLUCENT;
            // Positioned by absolute x and y from the top start.
            params.gravity = Gravity.TOP | Gravity.START;
            // FLAG_LAYOUT_IN_SCREEN lets x and y match the screen coordinates from
            // getLocationOnScreen. FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the window to
            // the listener below, so it can close the tooltip.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            tipView.setOnTouchListener(new OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // If touch outside the view, dismiss it.
                    if (!bounds.contains(Math.round(event.getRawX()), Math.round(event.getRawY()))) {
                        hide();
                    }
                    // Returning false leaves touches inside the tooltip to the click listener.
                    return false;
                }
            });

            tipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Apply.
                    ((TextView) editText).setText(cdkText);
                    // Moves the cursor to the end of the pasted code.
                    editText.setSelection(cdkText.length());
                    hide();
                }
            });
        }

        @SuppressLint("SetTextI18n")
        private void setCdkText(@NonNull String text) {
            // The displayed label is the resource prefix followed by the code itself.
            this.cdkText = text;
            ((TextView) tipView.findViewById(Res.id("m4399_ea_id_paste_cdk_text")))
                    .setText(context.getString(Res.string("m4399_ea_activation_paste_cdk")) + text);
        }

        /**
         * Measures the tooltip at its natural size and centres it horizontally over the field,
         * with its bottom edge on the field's top. Example: field at x 100, y 500, width 600, and
         * a tooltip 200 by 80 give left = 100 + (600 - 200) / 2 = 300 and top = 500 - 80 = 420, so
         * bounds are (300, 420, 500, 500).
         */
        private void measurePosition() {
            int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tipView.measure(specW, specW);
            int width = tipView.getMeasuredWidth();
            int height = tipView.getMeasuredHeight();
            int[] location = new int[2];
            editText.getLocationOnScreen(location);
            int left = location[0] + (editText.getWidth() - width) / 2;
            int top = location[1] - height;

            bounds = new Rect(left, top, left + width, top + height);
        }

        private void applyBounds() {
            params.width = bounds.width();
            params.height = bounds.height();
            params.x = bounds.left;
            params.y = bounds.top;
        }

        /**
         * Runs on every global layout of the tooltip so a size change keeps it centred; window
         * manager failures are ignored.
         */
        private void refreshLayout() {
            if (showing) {
                measurePosition();
                applyBounds();
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .updateViewLayout(tipView, params);
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * The layout listener is attached only after addView returns without throwing.
         */
        private void show() {
            measurePosition();
            applyBounds();
            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .addView(tipView, params);
                tipView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ignore) {
            }
            showing = true;
        }

        private void hide() {
            if (showing) {
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .removeView(tipView);
                    // removeOnGlobalLayoutListener exists only from API 16, so on older versions
                    // the listener stays attached to the tooltip's observer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        tipView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(layoutListener);
                    }
                } catch (Exception ignore) {
                }

                showing = false;
            }
        }

        /**
         * Removing any current tooltip first avoids adding the same view to the window manager
         * twice on repeated long presses.
         */
        public void showFor(@NonNull String text) {
            hide();
            setCdkText(text);
            show();
        }
    }
}
