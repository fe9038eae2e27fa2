/*
 * Shows the recording menu and wires its entries. showMenu sets the container's state to 1, then
 * opens either the help dialog or the menu dialog. The menu dialog attaches a click listener to
 * each entry; the quit, edit and recording listeners are separate classes that keep the dialog in
 * a field so they can dismiss it. The contents are rebuilt in initData every time the window gains
 * focus, so the video count, duration texts and dim flag refresh after a child dialog or activity
 * closes.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RecordHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.storage.StorageModel;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordMenu {

    /**
     * Returns RecordContainer.getInstance(); the listener classes call this and getActivity
     * instead of holding their own references.
     */
    static RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    /**
     * Gives the SDK provider's current activity. The confirm and result listeners pass it to the
     * container, while clicks inside the menu use getOwnerActivity.
     */
    static Activity getActivity() {
        return SdkProvider.getInstance().getActivity();
    }

    static void showMenu(Activity activity) {
        // State 1 is set before either dialog appears; RecordResultListener sets 2 after a
        // successful storage check for recording.
        getContainer().state = 1;

        // When consumeFirstEnter(false) returns true, only the help dialog is shown here and the
        // menu is not launched.
        if (HelpDialog.consumeFirstEnter(false)) {
            HelpDialog.show(activity);
        } else {
            MenuDialog.launch(activity);
        }
    }

    static class MenuDialog extends AbsDialog {
        public MenuDialog(@NonNull Context context, Builder builder) {
            super(context, builder.layout(Res.layout("m4399_record_menu_main_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium")));
            // The cast requires an Activity context. The owner activity is what the entries use
            // for storage checks, the settings dialog and the My videos launch.
            setOwnerActivity((Activity) context);
        }

        static void launch(Activity activity) {
            new MenuDialog(activity, new Builder()).show();
        }

        /**
         * button is a string resource id passed to setText(int). The prompt text and the arrow are
         * both made visible, so every item filled here shows a hint.
         */
        private void fillItem(ViewGroup viewGroup, int button, String hint) {
            ((TextView) viewGroup.findViewById(Res.id("m4399_record_id_menu_item_tv"))).setText(button);
            TextView textView = viewGroup.findViewById(Res.id("m4399_record_id_menu_prompt"));
            textView.setVisibility(View.VISIBLE);
            textView.setText(hint);
            viewGroup.findViewById(Res.id("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        /**
         * Clears the dim-behind flag set when the menu data was shown.
         */
        final void clearDimBehind() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initViews() {
            setOnClick(Res.id("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dim is dropped before help opens over the menu; initData restores it
                    // when the menu regains focus.
                    clearDimBehind();
                    HelpDialog.show(getOwnerActivity());
                }
            });

            setOnClick(Res.id("m4399_id_record_menu_quit"), new QuitClickListener(this));

            setOnClick(Res.id("m4399_record_id_entrance_edit"), new EditClickListener(this));

            setOnClick(Res.id("m4399_record_id_entrance_recording"), new RecordClickListener(this));

            setOnClick(Res.id("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // Kept per listener and starting at 0, so the first click passes the check unless
                // the device booted less than 500 ms earlier.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long currentClickTime = SystemClock.elapsedRealtime();
                    // A click 500 ms or less after the previous one is ignored, e.g. clicks at
                    // 1000 and 1400 ms launch once. The time is updated even for an ignored click,
                    // so taps every 400 ms keep being ignored.
                    if (currentClickTime - lastClickTime > 500) {
                        AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                                .fragment(MyVideoFragment.class)
                                .start();
                    }
                    lastClickTime = currentClickTime;
                }
            });

            setOnClick(Res.id("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long currentClickTime = SystemClock.elapsedRealtime();
                    // Same 500 ms guard as My videos, so a double tap within 500 ms opens only one
                    // settings dialog.
                    if (currentClickTime - lastClickTime > 500) {
                        clearDimBehind();
                        RecordSettings.showSettings(getOwnerActivity());
                    }
                    lastClickTime = currentClickTime;
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                dialogWindow.setAttributes(layoutParams);
            }
            // initData runs on every focus gain, not once, so returning from help, settings, the
            // quit dialog or My videos refreshes the count and the duration texts.
            if (hasFocus) initData();
        }

        @Override
        protected void initData() {
            // my operate video
            ViewGroup myVideo = findViewById(Res.id("m4399_ope_id_record_menu_my_video"));
            // Counts only stored records that storage.isOwnVideo accepts and logs every record at
            // verbose level; with no records the hint reads 0.
            int countOfMyVideo = 0;
            for (StorageModel item : getContainer().storage.listRecords()) {
                RecordHelper.logger.v("video origin {0}", item);
                if (getContainer().storage.isOwnVideo(item)) {
                    ++countOfMyVideo;
                }
            }

            View entrance = findViewById(Res.id("m4399_record_id_entrance_edit"));
            entrance.findViewById(Res.id("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(Res.drawable("m4399_record_menu_edit"));
            TextView title = entrance.findViewById(Res.id("m4399_id_record_menu_entrance_tv_title"));
            // The duration is wrapped in a green font tag and inserted into the cut title, e.g. 60
            // becomes <font color='#27c089'>60s</font>, which Html.fromHtml renders in color.
            String cutColor = "<font color='#27c089'>" + RecordSettings.getDuration() + "s</font>";
            title.setText(Html.fromHtml(Res.getString(Res.string("m4399_record_menu_cut_title"), cutColor)));
            TextView desc = entrance.findViewById(Res.id("m4399_id_record_menu_entrance_tv_desc"));
            desc.setText(Res.string("m4399_record_menu_cut_desc"));

            fillItem(myVideo, Res.string("m4399_record_menu_my_video"), String.valueOf(countOfMyVideo));

            ViewGroup setting = findViewById(Res.id("m4399_ope_id_record_menu_set"));
            fillItem(setting,
                    Res.string("m4399_record_menu_set"),
                    Res.getString(Res.string("m4399_record_menu_set_time"), RecordSettings.getDuration()));
            findViewById(Res.id("m4399_ope_id_record_menu_set")).setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));

            LinearLayout entranceContainer = findViewById(Res.id("m4399_record_id_ll_entrance"));
            // The entrances stack vertically for a portrait config and sit side by side otherwise.
            entranceContainer.setOrientation(OperateCenter.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

            // dim the content behind the menu
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
