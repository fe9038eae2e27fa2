/*
 * Opens the quit confirmation over the record menu. The positive button only closes the
 * confirmation, while the negative button goes to ConfirmQuitListener, which reads the menu back
 * through this listener's field to stop recording and close both dialogs. After the base views are
 * built, the confirmation also changes the title and message margins.
 */
package cn.m4399.operate.video.record.container;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class QuitClickListener implements View.OnClickListener {
    final RecordMenu.MenuDialog menu;

    QuitClickListener(RecordMenu.MenuDialog menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // The menu's dim flag is cleared before the confirmation appears; the menu's initData adds
        // it again when the menu regains focus.
        menu.clearDimBehind();
        new ConfirmDialog(menu.getOwnerActivity(),
                new AbsDialog.Builder().title(Res.string("m4399_record_menu_quit_title"))
                        .width(Res.dimen("m4399_dialog_width_304"))
                        .positiveButton(Res.string("m4399_record_menu_quit_btn_postive"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes only the confirmation; the menu and any recording stay as
                                // they are.
                                dialog.dismiss();
                            }
                        }).negativeButton(Res.string("m4399_record_menu_quit_btn_negative"), new ConfirmQuitListener(QuitClickListener.this)),
                Res.string("m4399_record_menu_quit_msg")) {
            @Override
            protected void initViews() {
                super.initViews();
                TextView titleTv = findViewById(Res.id("m4399_id_tv_dialog_title"));
                // The cast requires the title to sit directly inside a LinearLayout in the dialog
                // layout, or a ClassCastException is thrown; the same holds for the message below.
                LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
                // Only the top margin changes, to 28dp converted to pixels; the existing left,
                // right and bottom margins are passed back unchanged.
                titleLayoutParams.setMargins(titleLayoutParams.leftMargin, DensityUtils.dpToPx(28), titleLayoutParams.rightMargin, titleLayoutParams.bottomMargin);
                titleTv.setLayoutParams(titleLayoutParams);

                TextView contentTv = findViewById(Res.id("m4399_component_tv_message"));
                LinearLayout.LayoutParams contentLayoutParams = (LinearLayout.LayoutParams) contentTv.getLayoutParams();
                // The message keeps its side margins and gets 6dp above and 10dp below.
                contentLayoutParams.setMargins(contentLayoutParams.leftMargin, DensityUtils.dpToPx(6), contentLayoutParams.rightMargin, DensityUtils.dpToPx(10));
                // The params are set again so the view lays itself out with the changed margins.
                contentTv.setLayoutParams(contentLayoutParams);
            }
        }.show();
    }
}
