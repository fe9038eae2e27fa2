/*
 * Leads the user to grant recording permissions. checkPermission shows PermissionDialog only while
 * the per-uid permission flag is still unset. The dialog's positive button dismisses it, opens the
 * settings screen and clears the flag, so later calls skip the dialog and open the settings screen
 * directly. That screen is OperateActivity, started with a translucent theme and
 * PermissionFragment as its entry fragment, after the user center has been closed.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class PermissionGuide {

    /**
     * Each row holds a title string id, a description string id and an icon drawable id, in the
     * order addPermissionItem indexes them; audio comes first, then video.
     */
    static final int[][] PERMISSION_RES = {
            // Audio
            {
                    Res.string("m4399_record_permission_audio_title"),
                    Res.string("m4399_record_permission_audio_desc"),
                    Res.drawable("m4399_record_permission_audio")},
            // Video
            {
                    Res.string("m4399_record_permission_video_title"),
                    Res.string("m4399_record_permission_video_desc"),
                    Res.drawable("m4399_record_permission_video")}
    };

    void checkPermission(final Activity activity) {
        final String key = "key_first_enter_permission_" + SdkProvider.getInstance().getUser().uid;
        // This defaults to true, so a user with no stored value sees the dialog. Closing it with
        // the icon leaves the flag true.
        if (SdkPreference.get(key, true)) {
            new PermissionDialog(this, activity, new AbsDialog
                    .Builder()
                    .title(Res.string("m4399_record_permission_open_title"))
                    .width(Res.dimen("m4399_ope_dialog_width_304"))
                    .layout(Res.layout("m4399_record_permission_set_dialog"))
                    .positiveButton(Res.string("m4399_record_suspension_go_open"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openAppSettings(activity);
                                    // The flag is cleared only here, after the user has chosen to
                                    // open settings.
                                    SdkPreference.set(key, false);
                                }
                            })).show();
        } else {
            openAppSettings(activity);
        }
    }

    View addPermissionItem(LinearLayout target, int[] res, boolean clickable) {
        // The row is attached to target before it is filled in. res must hold at least three ids,
        // or indexing it throws.
        View item = AlContext.inflate(Res.layout("m4399_record_permission_item"));
        ((ViewGroup) target).addView(item);

        ((TextView) item.findViewById(Res.id("m4399_record_id_micro_title"))).setText(res[0]);
        ((TextView) item.findViewById(Res.id("m4399_record_id_micro_desc"))).setText(res[1]);
        ((ImageView) item.findViewById(Res.id("m4399_record_permission_iv_icon")))
                .setImageResource(res[2]);

        // PermissionDialog passes false, so its rows are display only.
        item.setClickable(clickable);
        return item;
    }

    private void openAppSettings(Activity activity) {
        UserCenterLayout.closeUserCenter(activity);
        Intent i = new Intent(activity, OperateActivity.class);
        i.putExtra("AbsActivity.KEY_ACTIVITY_THEME",
                Res.style("m4399.Operate.Theme.Activity.Translucent"));
        i.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(i);
    }
}
