/*
 * Restricts what can be typed or pasted by running each insertion through a set of TextFilter
 * checks. Text committed by the input method goes through ConstraintInputConnection, and
 * context-menu paste goes through onTextContextMenuItem; both call checkConstraints, which toasts
 * the first rejection reason and blocks the insertion. The wrapper is installed in
 * onCreateInputConnection only when constraints are already set, so setConstraints must be called
 * before the input connection is created.
 */
package cn.m4399.operate.component;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * Filters applied in order; null means no restriction.
     */
    private TextFilter[] constraints;
    /**
     * Length limit that callers set and read through setConstraintLength and getConstraintLength.
     */
    private int maxLength;

    private class ConstraintInputConnection extends InputConnectionWrapper implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        /**
         * Returning false without delegating drops the committed text.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return checkConstraints(text) && super.commitText(text, newCursorPosition);
        }
    }

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEditorActionListener(this);
    }

    /**
     * A filter that doesn't accept the edit is skipped; for one that does, a non-empty string from
     * replace is shown as a toast and rejects the insert, ending the loop. Filters get the current
     * text and the selection start as the insert position.
     */
    private boolean checkConstraints(CharSequence text) {
        if (constraints == null) {
            return true;
        }

        Editable edit = getText();
        int editStart = getSelectionStart();

        for (TextFilter filter : constraints) {
            if (!filter.accept(edit, editStart, text.toString())) {
                continue;
            }

            final String reason = filter.replace(edit, editStart, text.toString());
            if (!TextUtils.isEmpty(reason)) {
                ActivityExt.toast(reason);
                return false;
            }
        }

        return true;
    }

    @Nullable
    private String getCopied() {
        ClipboardManager clip = (ClipboardManager) AlContext
                .appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip == null || clip.getPrimaryClip() == null) {
            return null;
        }

        // Only the first clip item is read; an item with no text yields null.
        CharSequence copied = clip.getPrimaryClip().getItemAt(0).getText();
        return copied == null ? null : copied.toString();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        if (constraints != null && constraints.length > 0) {
            return new ConstraintInputConnection(inputConnection, true);
        }

        return inputConnection;
    }

    public void setConstraints(TextFilter... constraints) {
        this.constraints = constraints;
    }

    public void setConstraintLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getConstraintLength() {
        return maxLength;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // A rejected paste returns true so the menu action counts as handled and nothing is
        // pasted; an empty clipboard falls through to the default paste.
        if (id == android.R.id.paste) {
            String copied = getCopied();
            if (!TextUtils.isEmpty(copied) && !checkConstraints(copied)) {
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Returning false lets the default editor action handling run.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
