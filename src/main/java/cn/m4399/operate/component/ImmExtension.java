/*
 * Lets page JavaScript open a native input dialog and get the typed text back. onInputStart,
 * called from the WebView, builds an InputDialog on the UI thread from a JSON settings string, and
 * the dialog shows a bottom-anchored edit field with the soft keyboard up. Input length is limited
 * by MaxLengthConstraint. The text is sent back through onInputFinish when the user taps confirm,
 * presses the IME done action, the keyboard is detected as hidden, or any activity in the
 * application pauses. A LocationWatcher polls the field's screen position to detect the keyboard
 * going away, and dismiss stops that polling and removes the lifecycle callback.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.security.Encode;

import org.json.JSONObject;

/**
 * Help the JavaScript invoke the multi-lines input method.
 */
@Keep
public class ImmExtension {
    private final Activity mActivity;
    private final AlWebView mWebView;

    public ImmExtension(Activity activity, AlWebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    /**
     * Sends the final text to the page by calling the JavaScript function onInputFinish with the
     * operation id and the text encoded by Encode.base64. It goes through runOnUiThread so the
     * WebView is only touched on the UI thread; when the caller is already on that thread, the
     * runnable runs at once.
     */
    private void onInputFinish(final String inputId, final CharSequence confirmed) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.invokeJsMethod(
                        "onInputFinish", inputId,
                        Encode.base64(confirmed)
                );
            }
        });
    }

    /**
     * This method is invoked by JavaScript.
     *
     * @param inputId   The id of the operation.
     * @param inputText The text content showing in the edit area.
     * @param extra     The extra info for customization, like: tips, inputType, multiLines.
     *                  - tips: effect tips for the input content;
     *                  - inputType: only "text" and "number" supported;
     *                  - multi_lines: single line if is {@code false} or property is not presence.
     *                  - maxEms: we have set the default value.
     */
    @JavascriptInterface
    public void onInputStart(final String inputId, final String inputText, final String extra) {
        // JavascriptInterface methods are called on a WebView background thread, so dialog
        // creation is moved to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FabController.logger.v(
                            "imm inputId:{0}, inputValue:{1}, extra settings: {2}",
                            inputId, inputText, extra
                    );
                    // new JSONObject(extra) throws for a malformed or missing settings string.
                    // That failure, like any other here, lands in the catch below, which reports
                    // onInputError with the same id instead of showing a dialog.
                    new InputDialog(
                            mActivity, inputId, inputText, new JSONObject(extra)
                    ).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    mWebView.invokeJsMethod("onInputError", inputId);
                }
            }
        });
    }

    /**
     * A {@link Dialog} at the bottom of the screen holding the edit text for the JavaScript input.
     */
    private class InputDialog extends Dialog {
        private final boolean multiLines;
        private final String inputId;
        private final String inputValue;
        private final String tips;
        private final int maxEms;
        private final String inputType;

        /**
         * Assigned in show; stays null before then and when the layout has no edit field, which is
         * why confirm and show check it.
         */
        private ConstraintEditText editText;
        private LocationWatcher watcher;
        private ActivityLifecycle lifecycle;

        /**
         * Each setting falls back to a default when its key is absent: empty tips, single line,
         * 10000 as the length limit, and text input. For example,
         * {"inputType":"number","multi_lines":true} gives a multi-line numeric field with the
         * default limit.
         */
        public InputDialog(@NonNull Activity activity, String inputId, String inputValue, JSONObject extraSettings) {
            super(activity, Res.style("m4399.Operate.ImmAssistDialog.Theme"));

            this.inputId = inputId;
            this.inputValue = inputValue;
            this.tips = extraSettings.optString("tips", "");
            this.multiLines = extraSettings.optBoolean("multi_lines", false);
            this.maxEms = extraSettings.optInt("maxEms", 10000);
            this.inputType = extraSettings.optString("inputType", "text");

            setOwnerActivity(activity);
            // Back and outside touches cannot close the dialog, so it only ends through the paths
            // that report the text.
            setCancelable(false);
        }

        /**
         * Shared end path for the confirm button, the keyboard-hidden watcher and an activity
         * pause. It sends the current text, hides the keyboard using the field's window token,
         * then dismisses. When the layout has no edit field, it only dismisses and the page gets
         * no result.
         */
        private void confirm() {
            if (editText != null) {
                onInputFinish(this.inputId, editText.getText().toString());
                InputMethodManager manager = (InputMethodManager) editText.getContext()
                                                                          .getSystemService(
                                                                                  Context.INPUT_METHOD_SERVICE
                                                                          );
                // hideSoftInputFromWindow only hides the keyboard and never shows it again.
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            dismiss();
        }

        private void setupEditText() {
            // Always show the soft keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Only the exact value "number" changes the input type; any other value keeps the type
            // set by the layout.
            if ("number".equals(inputType)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            // Prefilled text puts the cursor at its end so typing appends to it; a null or empty
            // inputValue leaves the field as laid out.
            if (!TextUtils.isEmpty(inputValue)) {
                editText.setText(inputValue);
                editText.setSelection(inputValue.length());
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The multi-line flag only picks which layout is inflated; the edit field, confirm
            // button and tips views are then looked up from it by id.
            int res = multiLines ? Res.layout("m4399_ope_imm_window_3")
                    : Res.layout("m4399_ope_imm_window");
            setContentView(res);
        }

        @Override
        public void show() {
            // super.show() runs onCreate on the first show, so the content view and its children
            // exist only after this call. The window attributes and view lookups below depend on
            // that order.
            super.show();
            FabController.logger.v("show");
            // Full width at the bottom of the screen.
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
            }

            // The cast requires the layout's edit view to be a ConstraintEditText. If the id is
            // absent, the done action, length limit, keyboard watcher and lifecycle hooks are all
            // skipped.
            editText = (ConstraintEditText) findViewById(Res.id("m4399_ope_imm_id_edittext"));
            if (editText != null) {
                setupEditText();
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done sends the text and dismisses; returning false lets the default
                        // handling of the action run as well.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            onInputFinish(inputId, editText.getText().toString());
                            dismiss();
                        }
                        return false;
                    }
                });
                // The limit is the maxEms setting, counted in characters by MaxLengthConstraint.
                editText.setConstraints(new MaxLengthConstraint(maxEms));

                watcher = new LocationWatcher(editText, getWindow()) {
                    @Override
                    void onKeyboardHidden() {
                        // Keyboard has been hidden, confirm the input.
                        confirm();
                    }
                };
                // Focus is requested before the first watcher run, and post delays that run until
                // the view has been laid out, so its first screen position is meaningful.
                editText.requestFocus();
                editText.post(watcher);

                // Registered on the Application, so it fires for every activity in the process,
                // not just the owner. Any pause confirms and closes the dialog, and a resume
                // restarts position polling from a fresh minY.
                lifecycle = new ActivityLifecycle() {
                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        super.onActivityPaused(activity);
                        confirm();
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        super.onActivityResumed(activity);
                        // Reset the minY and restart to observe the location shifts.
                        watcher.reset();
                        editText.post(watcher);
                    }
                };
                getOwnerActivity().getApplication().registerActivityLifecycleCallbacks(lifecycle);
            }
            // This lookup has no null check, so each of the two layouts must contain the confirm
            // view.
            findViewById(Res.id("m4399_ope_imm_id_textview_confirm"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirm();
                        }
                    });

            TextView tipsView = (TextView) findViewById(Res.id("m4399_ope_imm_id_textview_tips"));
            if (tipsView != null) {
                tipsView.setText(tips);
            }
        }

        @Override
        public void dismiss() {
            // Both fields are nulled after teardown, so a second dismiss skips the unregister and
            // the watcher stop.
            super.dismiss();
            if (lifecycle != null) {
                getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
                lifecycle = null;
            }
            if (watcher != null) {
                editText.removeCallbacks(null);
                watcher.stop();
                watcher = null;
            }
            FabController.logger.v("dismiss");
        }
    }

    /**
     * Length rule for ConstraintEditText through TextFilter.replace. It returns the warning
     * message formatted with maxLength when the current text plus the extra string would exceed
     * maxLength, and an empty string otherwise.
     */
    private static class MaxLengthConstraint extends TextFilter {
        private final int maxLength;

        public MaxLengthConstraint(int maxEms) {
            super();
            this.maxLength = maxEms;
        }

        private int lengthOf(String text) {
            return TextUtils.isEmpty(text) ? 0 : text.length();
        }

        @Override
        protected String replace(Editable old, int keycode, String extra) {
            // Null or empty strings count as 0. Example with maxLength 10: current "abcdefgh" (8)
            // plus extra "xyz" (3) is 11, which is over 10, so the warning is returned; extra "xy"
            // gives exactly 10 and an empty string.
            return lengthOf(String.valueOf(old)) + lengthOf(extra) > maxLength
                    ? Res.getString(Res.string("m4399_ope_uc_imm_warning"), new Object[]{maxLength})
                    : "";
        }
    }

    /**
     * Watching the location of the EditText under the height of the Window.
     */
    abstract static class LocationWatcher implements Runnable {
        /**
         * Largest allowed drop, in screen pixels, of the field below its highest seen position
         * before the keyboard counts as hidden.
         */
        private static final int MAX_GAP = 360;
        private final EditText view;
        /**
         * Smallest screen y seen since the last reset; 0 means not yet seeded.
         */
        private int minY;
        private boolean stopped;

        public LocationWatcher(EditText v, Window window) {
            this.view = v;
        }

        private int getScreenY() {
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            return location[1];
        }

        public void stop() {
            stopped = true;
        }

        /**
         * Polls every 400 ms until stop is called. The first run after a reset only seeds minY.
         * Later runs lower minY as the keyboard lifts the field, and report a hidden keyboard when
         * the field drops more than MAX_GAP below it. Example in portrait with a screen height of
         * 1920: minY seeds at 960, the keyboard lifts the field to y 900 so minY becomes 900, then
         * the keyboard closes and y returns to 1800; 1800 - 900 = 900 > 360 fires
         * onKeyboardHidden.
         */
        @Override
        public void run() {
            int y = getScreenY();
            FabController.logger.v(
                    "Location on screen, y:{0}, minY:{1}, {2}, {3}",
                    y, minY, String.valueOf(hashCode()), Res.screenHeight() >> 1
            );

            // Seeding ignores the current y, so the first comparison happens on the following run.
            if (minY == 0) {
                // Initial minY: half of the screen in portrait, three quarters in landscape.
                minY = (OperateCenter.getInstance().getConfig().isPortrait()
                        ? (Res.screenHeight() >> 1)
                        : (Res.screenHeight() * 3 / 4));
            } else if (y < minY) {
                // Keyboard up.
                minY = y;
                FabController.logger.v("change minY: {0}", y);
            } else if ((y - minY) > MAX_GAP) {
                // There is too much gap, means that keyboard hidden.
                onKeyboardHidden();
                // Reset.
                minY = 0;
            }

            // The stop flag is only checked here, so a run that is already executing still
            // finishes the checks above.
            if (!stopped) {
                view.postDelayed(this, 400);
            }
        }

        /**
         * Invoked on the UI thread from run; the dialog's subclass confirms the input here.
         */
        abstract void onKeyboardHidden();

        /**
         * Zeroing minY makes the next run reseed instead of comparing against a position recorded
         * before a pause.
         */
        void reset() {
            this.minY = 0;
        }
    }
}
