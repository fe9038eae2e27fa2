/*
 * Base for SDK dialogs that are configured by a Builder of plain public fields. The constructor
 * picks the theme and the owner activity. onCreate applies the layout, cancelable flag, window
 * animation and width, then hands over to the subclass's initData and then initViews. The other
 * helpers look views up by id in the content view and set their text, click listeners and
 * visibility, so they only work after onCreate has set the content.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Base of the SDK dialogs: the content comes from builder.layout, then initViews and initData run.
 * Buttons are bound by ActionDialog, not here.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Shared with subclasses. Its fields are read in onCreate, so the instance is kept rather than
     * copied.
     */
    protected final Builder builder;

    public AbsDialog(@NonNull Context context, Builder builder) {
        // Without a theme the plain dialog base style is used, so no window title is drawn.
        super(context, builder.theme != 0 ? builder.theme : Res.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        // With an owner set, getOwnerActivity returns that activity later; any other kind of
        // context leaves the owner unset.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder is read here, not in the constructor, so subclasses may still change it
        // after super().
        setContentView(builder.layout);
        // False unless the builder set it, since the field is a plain boolean.
        setCancelable(builder.cancelable);
        // getWindow can be null, so the animation and the width are only applied when a window
        // exists.
        if (builder.transition != 0 && getWindow() != null) {
            getWindow().setWindowAnimations(builder.transition);
        }
        updateWindowWidth();
        // initData runs before initViews, so views can be filled from data that is already
        // prepared.
        initData();
        initViews();
    }

    protected abstract void initViews();

    protected abstract void initData();

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // When a layout lacks this id, the lookup returns null and only the window title set by
        // super changes.
        TextView tvTitle = (TextView) findViewById(Res.id("m4399_id_tv_dialog_title"));
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    /**
     * A width above zero is a dimen resource id; -1 and -2 are MATCH_PARENT and WRAP_CONTENT; zero
     * keeps the theme's width.
     */
    protected void updateWindowWidth() {
        Window window = getWindow();
        if (window != null && builder.width != 0) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Example: a width of -1 is passed through as MATCH_PARENT, while a positive resource
            // id is turned into pixels by Res.getDimen.
            attrs.width = builder.width > 0 ? Res.getDimen(builder.width) : builder.width;
            window.setAttributes(attrs);
        }
    }

    protected View inflateStub(int stubId) {
        View stub = findViewById(stubId);
        // A view that is not a ViewStub, including null, is returned unchanged.
        return stub instanceof ViewStub ? ((ViewStub) stub).inflate() : stub;
    }

    /**
     * The view must exist and must be a TextView.
     */
    protected void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Sets the text and shows the view, or hides it when the text is empty.
     */
    protected void setText2(int viewId, CharSequence text) {
        TextView tv = (TextView) findViewById(viewId);
        tv.setText(text);
        // Empty covers both null and zero-length text, as TextUtils.isEmpty defines it.
        tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    protected void setTextRes(int viewId, int textRes) {
        ((TextView) findViewById(viewId)).setText(textRes);
    }

    protected void setOnClick(int viewId, View.OnClickListener listener) {
        findViewById(viewId).setOnClickListener(listener);
    }

    protected void setVisibleOrGone(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike setVisibleOrGone, a hidden view keeps its space in the layout.
     */
    protected void setVisibleOrInvisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Fluent setters over public fields: each returns the builder, and a later call overwrites an
     * earlier one. The text and resource-id forms of the title and buttons go into separate
     * fields, so both can be set at once.
     */
    public static class Builder {
        public int layout;
        /**
         * updateWindowWidth explains how zero, negative and positive values are read.
         */
        public int width;
        /**
         * Zero makes the constructor use the dialog base style.
         */
        public int theme;
        public int transition;
        public boolean cancelable;
        public CharSequence title;
        public int titleRes;
        public CharSequence positiveText;
        public int positiveTextRes;
        public DialogInterface.OnClickListener positiveListener;
        public CharSequence negativeText;
        public int negativeTextRes;
        public DialogInterface.OnClickListener negativeListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * A window animation style; zero keeps the theme's animation.
         */
        public Builder transition(int animStyle) {
            this.transition = animStyle;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeListener = listener;
            return this;
        }
    }
}
