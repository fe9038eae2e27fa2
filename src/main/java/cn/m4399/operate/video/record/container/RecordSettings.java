/*
 * Stores and edits two recording preferences in SdkPreference: the clip duration in seconds under
 * a global key, default 30, and a microphone switch under a per-user key, default on. getDuration
 * and isVoiceOn are the read side used by the menu and the recorder, and the settings dialog
 * writes both. The dialog shows four duration choices in a grid whose item clicks save at once,
 * plus a microphone button whose drawable follows the stored switch.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

public class RecordSettings {

    /**
     * Built once, when the class is initialized, from the uid of the user at that moment; the key
     * stays fixed for the life of the class.
     */
    private final static String voiceSwitchKey = "key_voice_switch_" + SdkProvider.getInstance().getUser().uid;

    static void showSettings(Activity activity) {
        new SettingDialog(activity, new AbsDialog.Builder()).show();
    }

    public static int getDuration() {
        // Returns 30 when nothing is stored; within this file the only values written are the grid
        // choices 30, 60, 120 and 180.
        return SdkPreference.get("key_select_duration_item", 30);
    }

    public static boolean isVoiceOn() {
        return SdkPreference.get(voiceSwitchKey, true);
    }

    private static class SettingDialog extends AbsDialog {

        public SettingDialog(@NonNull Context context, Builder builder) {
            super(context, builder.layout(Res.layout("m4399_record_set_main_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * With true, flips the stored switch and returns the new value; since the default is on,
         * the first flip turns it off. With false it only reads the switch.
         */
        private boolean toggleVoice(boolean isFabClicking) {
            if (isFabClicking) {
                // The SP just hold the contrary value when this function invoked,
                // before we change and reprocess the ui.
                SdkPreference.set(voiceSwitchKey, !SdkPreference.get(voiceSwitchKey, true));
            }
            return RecordSettings.isVoiceOn();
        }

        @Override
        protected void initViews() {
            // Choices in seconds; their list order is the grid position that the item click uses
            // to look up the value to save.
            final List<Integer> durationList = new ArrayList<>();
            durationList.add(30);
            durationList.add(60);
            durationList.add(120);
            durationList.add(180);


            final GridView durationSetting = findViewById(Res.id("m4399_record_setting_durations"));
            final AlAdapter<Integer> adapter = new AlAdapter<Integer>(
                    durationSetting, durationList, DurationViewHolder.class,
                    Res.layout("m4399_record_set_duration_item"));
            durationSetting.setAdapter(adapter);
            durationSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Marks the cell checked and saves the duration at that position, e.g.
                    // position 2 stores 120. There is no confirm step, and the menu shows the new
                    // value on its next initData.
                    adapter.setItemChecked(position);
                    // set default time to SP
                    SdkPreference.set("key_select_duration_item", durationList.get(position).intValue());
                }
            });
            // show default item
            adapter.setDefaultItem(new Prediction<Integer>() {
                @Override
                public boolean test(Integer item) {
                    // Unboxes item and compares ints, so a stored 60 marks the second cell; a
                    // stored value not in the list matches no item.
                    return item == getDuration();
                }
            });

            setOnClick(Res.id("m4399_id_record_setting_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            setOnClick(Res.id("m4399_record_id_micro_switch"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View microphone = findViewById(Res.id("m4399_record_id_micro_switch"));
                    // The drawable is chosen after the flip, so it shows the new state.
                    int microRes = toggleVoice(true)
                            ? Res.drawable("m4399_record_set_voice_switch_on")
                            : Res.drawable("m4399_record_sett_voice_switch_off");
                    microphone.setBackgroundResource(microRes);
                }
            });
            // The initial drawable reflects the stored switch without changing it.
            View microphone = findViewById(Res.id("m4399_record_id_micro_switch"));
            int microRes = toggleVoice(false) ? Res.drawable("m4399_record_set_voice_switch_on")
                    : Res.drawable("m4399_record_sett_voice_switch_off");
            microphone.setBackgroundResource(microRes);
        }

        @Override
        protected void initData() {
            updateWindowWidth();
        }
    }

    /**
     * The text view is looked up once in onBindView, and each Integer duration is formatted into
     * it through the duration string resource.
     */
    private static class DurationViewHolder extends AlViewHolder {
        TextView textView;

        @Override
        protected void onBindView(View view) {
            textView = view.findViewById(Res.id("m4399_item_view_container"));
        }

        protected void bindDuration(int pos, Integer duration) {
            textView.setText(Res.getString(Res.string("m4399_record_setting_duration_item"), duration));
        }

        @Override
        protected void onBindData(int pos, Object item) {
            // The cast relies on the adapter holding only the Integers from durationList.
            Integer time = (Integer) item;
            bindDuration(pos, time);
        }
    }
}
