/*
 * A loading dialog that shows a rotating icon and cannot be cancelled by touch or the standard
 * back handling. Its key listener instead dismisses it when any key is released. The icon and the
 * rotation are applied on each window focus change, because the layout's views exist by then.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

public class CmProgressDialog extends AlertDialog {
    private final int iconResId;

    public CmProgressDialog(Context context, int iconResId) {
        super(context);
        this.iconResId = iconResId;
        // With standard cancelling off, the key listener below is the only way keys close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The release of any key dismisses the dialog; returning true only for the back
                // key consumes both its down and up events.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.layout("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, losing focus included, so the image is reset and the
        // rotation restarted each time.
        final ImageView loadingView = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        loadingView.setImageResource(iconResId);
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                Res.anim("ct_account_rotate_anim_iv"));
        loadingView.startAnimation(animation);
    }
}
