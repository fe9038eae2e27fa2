/*
 * Defines an overridable input rule. accept admits every input unless a subclass overrides it, and
 * each subclass must supply the replacement text through replace.
 */
package cn.m4399.operate.component;

import android.text.Editable;

/**
 * Base for custom input constraints.
 */
public abstract class TextFilter {
    /**
     * Checks whether the input is allowed.
     *
     * @param view  The text being edited.
     * @param code  The character to check.
     * @param input The string to verify.
     * @return True if the input is allowed; everything is allowed by default.
     */
    boolean accept(Editable view, int code, String input) {
        // With no override, every character and string passes. Any filtering comes from
        // subclasses.
        return true;
    }

    /**
     * Supplies the replacement text for the input.
     *
     * @param str   The text being edited.
     * @param src   The character being entered.
     * @param input The input string.
     * @return The replacement text.
     */
    protected abstract String replace(Editable str, int src, String input);
}
