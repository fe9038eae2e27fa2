/*
 * An AlWebView with the same two constructors whose destruct() is overridden to do nothing.
 * Calling destruct() on it never runs the superclass implementation.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {
    public UCWebView(Context context) {
        super(context);
    }

    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void destruct() {
    }
}
