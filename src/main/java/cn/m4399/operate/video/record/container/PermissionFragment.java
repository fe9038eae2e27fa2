/*
 * Drives the permission steps before screen recording, as a fragment with no UI of its own. On
 * creation it checks the microphone permission and asks for it when missing. It then launches the
 * system screen-capture consent screen and passes the granted consent to RecordService. If the
 * permission is refused and further prompts are blocked, it shows PermissionSettingDialog, whose
 * rows lead to app settings and come back through onActivityResult. Paths that give up finish the
 * host activity and usually bring back the record menu.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.video.record.sus.RecordSuspensionController;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;
    private static final int REQUEST_APP_SETTINGS = 3;
    /**
     * There is only one entry, and index 0 is used for every permission check.
     * PermissionSettingDialog pairs its rows with this array by index.
     */
    final String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * This is the delay passed to RecordContainer.postDelayed before the menu reappears. It stays
     * 0 until PermissionSettingDialog sets it to 50.
     */
    int retryDelay = 0;
    /**
     * Holds the negated rationale flag from the most recent updateRationaleState call;
     * onRequestPermissionsResult compares it with the flag after the user answers.
     */
    private boolean permanentlyDenied;

    @Override
    protected int getLayoutRes() {
        // There is no layout resource, matching onCreateView returning null.
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestRecordPermission(getActivity());
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Returning from app settings with the permission still missing shows the dialog again and
        // keeps the activity open; every other case finishes the activity below.
        if (requestCode == REQUEST_APP_SETTINGS && ActivityCompat
                .checkSelfPermission(getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(activity);
        } else {
            // Only a granted capture consent starts recording. A denied consent, or a return from
            // settings with the permission now granted, falls through to showing the menu again.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCREEN_CAPTURE) {
                RecordService.startWithPermission(activity, resultCode, data);
            } else {
                if (!RecordSuspensionController.getInstance().isShowing()) {
                    RecordContainer.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RecordMenu.showMenu(SdkProvider.getInstance().getActivity());
                        }
                    }, retryDelay);
                }
            }
            activity.finish();
        }
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() == null) {
            return;
        }
        // The exit animation is replaced with left slides only when the display rotation is
        // ROTATION_270.
        int orientation = ((Activity) getActivity()).getWindowManager().getDefaultDisplay().getOrientation();
        if (orientation == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_support_slide_in_left"),
                    Res.anim("m4399_ope_support_slide_out_left"));
        }
    }

    private void requestRecordPermission(@Nullable Activity activity) {
        // Nothing happens for an activity that AlChecker rejects, and the fragment's activity
        // stays open.
        if (!AlChecker.isActivityValid(activity)) {
            return;
        }
        if (hasAudioPermission(activity)) {
            startScreenCapture(activity);
        } else {
            requestPermissions(permissions, REQUEST_PERMISSION);
        }
        // This runs after the request is issued but before the user answers, so permanentlyDenied
        // records the rationale state as it was before this request.
        updateRationaleState(activity);
    }

    /**
     * Returns whether the microphone is usable. When Device.SDK_INT is below M, or on the matching
     * brand, it opens a 44100 Hz stereo 16-bit AudioRecord and treats RECORDSTATE_RECORDING as
     * granted. Elsewhere it uses the platform permission check. A failed start leaves the state
     * not recording, and any other exception also gives false.
     */
    private boolean hasAudioPermission(Activity activity) {
        boolean hasAudioPermission;
        try {
            if (Device.SDK_INT < Build.VERSION_CODES.M
                    || Build.BRAND.equalsIgnoreCase("blackshark")) {
                // Probe the microphone directly where the permission check is not reliable
                int audioSource = MediaRecorder.AudioSource.MIC;
                int sampleRateInHz = 44100;
                int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                AudioRecord audioRecord = new AudioRecord(audioSource,
                        sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
                try {
                    // A refused microphone can throw here; the state check below then reports
                    // false.
                    audioRecord.startRecording();
                } catch (IllegalStateException ignore) {
                    ignore.printStackTrace();
                }
                hasAudioPermission = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                audioRecord.stop();
                audioRecord.release();
            } else {
                hasAudioPermission = ActivityCompat.checkSelfPermission(activity, permissions[0])
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasAudioPermission = false;
        }
        return hasAudioPermission;
    }

    private void startScreenCapture(@Nullable Activity activity) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activity
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        // The consent screen's result returns to onActivityResult with REQUEST_SCREEN_CAPTURE.
        startActivityForResult(captureIntent, REQUEST_SCREEN_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // This starts false so that an empty grantResults counts as not granted. The loop sets it
        // true only while each entry is granted and stops at the first denial.
        boolean allGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
            allGranted = true;
        }
        // The permission is checked again through hasAudioPermission, so on probing devices a
        // microphone that still cannot record is also caught.
        if (allGranted && hasAudioPermission(activity)) {
            startScreenCapture(activity);
        } else if (permanentlyDenied && updateRationaleState(activity)) {
            showPermissionDialog(activity);
        } else {
            activity.finish();
            RecordMenu.showMenu(SdkProvider.getInstance().getActivity());
        }
    }

    private boolean updateRationaleState(Activity activity) {
        return permanentlyDenied = !ActivityCompat
                .shouldShowRequestPermissionRationale(activity, permissions[0]);
    }

    private void showPermissionDialog(Activity activity) {
        if (hasAudioPermission(activity)) {
            startScreenCapture(activity);
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(Res.string("m4399_record_permission_open_title"))
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .layout(Res.layout("m4399_record_permission_set_dialog"));
        new PermissionSettingDialog(this, activity, builder, activity).show();
    }

    /**
     * Adds one row through PermissionGuide for the given resource set and sends row clicks to the
     * supplied listener. It shows the row's switch icon, tags it with the permission name, and
     * picks the on or off drawable from the current hasAudioPermission result.
     */
    final void bindPermissionItem(LinearLayout linearLayout, int[] res, String permission,
                                  View.OnClickListener listener) {
        PermissionGuide guide = new PermissionGuide();
        View item = guide.addPermissionItem(linearLayout, res, true);
        item.setOnClickListener(listener);
        ImageView imageView = item.findViewById(Res.id("m4399_record_id_micro_switch"));
        imageView.setVisibility(View.VISIBLE);
        imageView.setTag(permission);

        int resId;
        if (hasAudioPermission(getActivity())) {
            resId = Res.drawable("m4399_record_set_voice_switch_on");
        } else {
            resId = Res.drawable("m4399_record_sett_voice_switch_off");
        }
        imageView.setBackgroundResource(resId);
    }
}
