/*
 * Help dialog for recording, paired with a per-user "first enter" flag stored in SdkPreference.
 * show builds the dialog. Both its positive button and its close icon dismiss it, consume the flag
 * and open the record menu dialog, but only on the user's first visit, so the menu opens
 * automatically once per uid. Callers that only ask, such as RecordContainer.shouldShowHelp, pass
 * consume=false and leave the flag as it is.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Show helps.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class HelpDialog extends ActionDialog {

    public HelpDialog(@NonNull Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.layout(Res.layout("m4399_record_help_dialog")));
        setOwnerActivity(activity);
    }

    /**
     * Returns the stored value as it was before any change: true by default when nothing is
     * stored. With consume=true the flag is then written false, so a second call returns false.
     * With consume=false nothing is written.
     */
    static boolean consumeFirstEnter(boolean consume) {
        // The key includes the uid, so each account keeps its own flag.
        String key = "key_first_enter_" + SdkProvider.getInstance().getUser().uid;
        boolean firstEnter = SdkPreference.get(key, true);
        // True means first enter, then reseted the flag.
        if (firstEnter && consume) {
            SdkPreference.set(key, false);
        }
        return firstEnter;
    }

    static void show(final Activity activity) {
        new HelpDialog(activity,
                new AbsDialog.Builder()
                        .title(Res.string("m4399_record_menu_introduce_title"))
                        .width(Res.dimen("m4399_ope_dialog_width_304"))
                        .positiveButton(Res.string("m4399_record_menu_introduce_btn"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        if (consumeFirstEnter(true)) {
                                            RecordMenu.MenuDialog.launch(activity);
                                        }
                                    }
                                })).show();
    }

    @Override
    protected void initViews() {
        // To adjust the height of scroll according to the screen orientation.
        ScrollView scroll = (ScrollView) findViewById(Res.id("m4399_record_help_scroll"));
        // The cast requires the scroll's parent to be a FrameLayout. In portrait the height is
        // fixed at 154dp converted to pixels; otherwise the layout's own height is kept.
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) scroll.getLayoutParams());
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            params.height = DensityUtils.dpToPx(154.0F);
        }
        // Setting the params again is what applies the height change.
        scroll.setLayoutParams(params);
    }

    @Override
    protected void initData() {
        super.initData();

        // When closed, if it is the first time, automatically pop up the menu.
        setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // getOwnerActivity returns the activity the constructor passed to
                // setOwnerActivity.
                if (consumeFirstEnter(true)) {
                    RecordMenu.MenuDialog.launch(getOwnerActivity());
                }
            }
        });
    }
}
