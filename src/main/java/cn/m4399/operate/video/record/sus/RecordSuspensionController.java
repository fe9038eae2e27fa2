/*
 * Keeps the single floating recording control on screen for the current activity and turns its
 * results into recording actions. show builds the window view and tip popup, hides the user center
 * and floating menu, attaches the view and registers for user changes. dismissSuspension restores
 * the menu, detaches the view, hides the tip and unregisters. Results from the window view arrive
 * in onResult and are forwarded to the shared RecordContainer, which stops, prepares or reports
 * the recording, sometimes alongside a dialog. A non-null suspensionView means a suspension
 * exists, and helper is always created together with it.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.util.Observable;
import java.util.Observer;

/**
 * Controller of suspension.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordSuspensionController implements SuspensionWindowView.OnSuspensionEventListener, Observer {
    /**
     * Actions reported by the suspension.
     */
    static final int ACTION_FINISH = 1;
    /**
     * ACTION_FINISH through ACTION_INTERRUPT are the codes onResult switches on; any code outside
     * 1 to 5 falls to the default branch and does nothing.
     */
    static final int ACTION_SAVE = 2;
    static final int ACTION_CONFIRM_SAVE = 3;
    static final int ACTION_DISCARD = 4;
    static final int ACTION_INTERRUPT = 5;
    /**
     * Created when the class loads; every caller shares it through getInstance, so the view fields
     * below belong to this one instance.
     */
    private static final RecordSuspensionController INSTANCE = new RecordSuspensionController();
    /**
     * The view of suspension.
     */
    private SuspensionWindowView suspensionView;
    /**
     * Tip helper of suspension.
     */
    private TipPopup helper;

    public static RecordSuspensionController getInstance() {
        return INSTANCE;
    }

    /**
     * The user center and floating menu are hidden even when the view is already attached, and
     * only then does it return early. The listener is set before show so that touch results reach
     * onResult from the first event.
     */
    private void applyShow(boolean showTip) {
        // Close the user center.
        UserCenterLayout.closeUserCenter(SdkProvider.getInstance().getActivity());
        // Hide fab menus.
        SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.RECORD);

        if (suspensionView.isAttached()) {
            return;
        }

        if (showTip) {
            // Display the tip together with the suspension.
            helper.tryShow();
        }

        suspensionView.setListener(this);
        suspensionView.show();
    }

    /**
     * The floating menu is restored even when no view exists, so the call made from show only
     * re-shows the menu before applyShow hides it again. The listener is cleared before hide so no
     * result arrives while detaching, and nulling the field lets the next show build a fresh view.
     */
    private void dismissSuspension() {
        SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.RECORD);
        if (suspensionView != null) {
            suspensionView.setListener(null);
            suspensionView.hide();
            helper.hide();

            // Release the views of suspension.
            suspensionView = null;
            SdkProvider.getInstance().deleteUserObserver(this);
        }
    }

    /**
     * Shows the dialog telling that the recording was saved.
     *
     * @param activity The activity context is showing.
     * @param msg      The message.
     */
    private void showSaveDialog(Activity activity, String msg) {
        // The message is wrapped in a colored font tag, inserted into the title resource as a
        // format argument and parsed with Html.fromHtml, so only the message part of the title is
        // colored.
        String highlighted = "<font color='#27c089'>" + msg + "</font>";
        new SaveConfirmDialog(activity, new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_record_sus_confirm_success_dialog"))
                .title(Html.fromHtml(Res.getString(Res.string("m4399_record_suspension_dialog_title"), highlighted)))
                .negativeButton(Res.string("m4399_record_suspension_dialog_btn_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positiveButton(Res.string("m4399_record_suspension_dialog_btn_negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Besides closing, this button opens the video editor on the record file
                        // prepared by the container's storage and a new output path from that
                        // storage; the other button only closes.
                        dialog.dismiss();
                        // Start video edit.
                        VideoEditLauncher.startVideoEdit(SdkProvider.getInstance().getActivity(), getContainer().storage
                                .prepareRecordFile(false), getContainer().storage.newVideoPath());
                    }
                }), Res.string("m4399_record_suspension_dialog_msg_save")).show();
    }

    /**
     * With no view, a suspension is built only when the current activity passes AlChecker;
     * otherwise the call does nothing. With a view present, no new window is made: showTip
     * restarts the rotation, else the view is reset.
     */
    public void show(boolean showTip) {
        if (suspensionView == null) {
            Activity activity = SdkProvider.getInstance().getActivity();
            if (AlChecker.isActivityValid(activity)) {
                dismissSuspension();

                // The new view is created through prepare(), and applyShow dereferences
                // suspensionView and helper; if the activity is invalid neither is created and
                // nothing is shown.
                suspensionView = new SuspensionView(activity, new SuspensionView.ViewState(), showTip).prepare();
                helper = new TipPopup(activity);

                applyShow(showTip);

                // Registered only after the view exists and removed in dismissSuspension, so user
                // updates arrive only while a suspension is up.
                SdkProvider.getInstance().addUserObserver(this);
            }

        } else {
            if (showTip) {
                suspensionView.startRotation();
            } else {
                suspensionView.reset();
            }
        }
    }

    public void stop() {
        getContainer().resetState();
        dismissSuspension();
    }

    public boolean isShowing() {
        // False both when no view was built and when a built view has been detached.
        return suspensionView != null && suspensionView.isAttached();
    }

    @Override
    public void onResult(int action, String message) {
        // The action code and message come from the result that SuspensionWindowView.setAlpha
        // receives and passes to its listener.
        RecordContainer container = getContainer();
        Activity activity = SdkProvider.getInstance().getActivity();
        switch (action) {
            case ACTION_FINISH:
                // Only the literal string "true" stops the recording with the true flag; any other
                // message, including null, skips that step but still dismisses and prepares a new
                // recording.
                if ("true".equals(message)) {
                    container.stopRecording(activity, true);
                }
                dismissSuspension();
                container.prepareRecording(activity);
                break;

            case ACTION_SAVE:
                ClipSuccessDialog.showDelayed(activity);
                container.reportVideoDuration(activity, message);
                break;

            case ACTION_CONFIRM_SAVE:
                showSaveDialog(activity, message);
                container.stopRecording(activity, false);
                break;

            case ACTION_DISCARD:
                container.startSuspension(activity, false, false);
                break;

            case ACTION_INTERRUPT:
                ActivityExt.toast(Res.string("m4399_record_suspension_interrupt_save"));
                container.stopRecording(activity, false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onReset() {
        // Called on every touch of the view; it hides the tip only while a view exists.
        if (suspensionView != null) {
            helper.hide();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications whose argument is a UserModel stop the suspension through the
        // container; other arguments are ignored.
        if (arg instanceof UserModel) {
            getContainer().stopSuspension(SdkProvider.getInstance().getActivity());
        }
    }

    public RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    /**
     * Show confirm dialog.
     */
    private static class SaveConfirmDialog extends ActionDialog {
        private final CharSequence message;

        /**
         * The message is resolved from its resource id once, here, and set on the stub view in
         * initViews.
         */
        public SaveConfirmDialog(Activity activity, AbsDialog.Builder builder, int msgRes) {
            super(activity, builder);
            message = activity.getString(msgRes);
        }

        @Override
        protected void initViews() {
            // Message
            TextView msgView = (TextView) findViewById(Res.id("m4399_component_stub_msg_view"));
            msgView.setText(message);
            // Close button
            setOnClick(Res.id("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveConfirmDialog.this.dismiss();
                }
            });
        }
    }
}
