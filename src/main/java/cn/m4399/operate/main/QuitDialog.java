/*
 * Quit dialog built by QuitGame.show. initViews sets the title from the model, using emptyTitle in
 * empty mode, where it only wires the close icon. Otherwise it clips the title background to
 * rounded corners, lets QuitGame.showEntry fill the item container, and turns on hardware
 * acceleration for the window. Dismissing clears QuitGame.show so that exit() can open the dialog
 * again.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.graphics.Outline;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class QuitDialog extends ActionDialog {
    final QuitGame game;
    final QuitGame.ExitModel model;
    final boolean empty;
    final IOperate.OnQuitGameListener listener;
    final Activity activity;

    QuitDialog(QuitGame game, Activity activity,
               AbsDialog.Builder builder,
               QuitGame.ExitModel model, boolean empty,
               IOperate.OnQuitGameListener listener, Activity context) {
        super(activity, builder);
        this.game = game;
        this.model = model;
        this.empty = empty;
        this.listener = listener;
        this.activity = context;
    }

    @Override
    protected void initViews() {
        // With no model the title view keeps whatever the layout gives it; model titles are parsed
        // as HTML.
        if (model != null) {
            setText2(Res.id("m4399_ope_quit_dialog_title"),
                    Html.fromHtml(empty ? model.emptyTitle : model.title));
        }
        // Empty mode returns after wiring the close icon, so showEntry never runs with a null
        // model or an empty list.
        if (empty) {
            setOnClick(Res.id("m4399_ope_quit_dialog_iv_close"), new CloseClickListener(this));
            return;
        }

        RelativeLayout r = findViewById(Res.id("m4399_ope_quit_dialog_title_bg"));
        // Outline clipping needs API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            r.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Rounds the outline to the view's current size with a 10 dp radius converted
                    // to pixels.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), DensityUtils.dpToPx(10));
                }
            });
            r.setClipToOutline(true);
        }

        LinearLayout container = findViewById(Res.id("m4399_ope_id_ll_quit"));
        game.showEntry(activity, container, model);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after super.dismiss() so that exit() stops ignoring calls once this dialog is
        // gone.
        QuitGame.show = false;
    }
}
