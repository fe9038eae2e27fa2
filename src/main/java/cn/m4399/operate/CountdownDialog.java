/*
 * Shows at most one confirm dialog at a time. Its positive button counts down once per second and
 * dismisses the dialog at zero. On a click or at zero, it closes the user center and disables the
 * floating entry, but only when the current user's state still equals the state passed to
 * showReminder. The static sShowing and expectedState are shared by all instances: showReminder
 * sets them, and the dismiss listener clears sShowing.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.TextView;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Display a dialog that counts down before the user is kicked off.
 */
class CountdownDialog extends ConfirmDialog {
    private final String name;
    private final int seconds;
    // User state expected when the countdown ends
    private static String expectedState;

    /**
     * Makes showReminder drop a second reminder while one is on screen; only the dismiss listener
     * resets it.
     */
    private static boolean sShowing = false;

    private Countdown countdown;

    /**
     * Reminder with countdown to seconds.
     *
     * @param activity Context activity.
     * @param hints    Dialog title.
     * @param name     Positive button text.
     * @param seconds  Countdown to kick-off user by seconds.
     */
    public CountdownDialog(final Activity activity, String hints, String name, int seconds) {
        super(activity, new AbsDialog.Builder()
                .title(hints)
                .positiveButton(name, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Compares against the state captured when the reminder was shown; if the
                        // user state has changed since then, the click only dismisses.
                        if (expectedState.equals(SdkProvider.getInstance().getUser().state)) {
                            UserCenterLayout.closeUserCenter(activity);
                            AccountApi.setFloatingEnabled(false);
                        }
                        dialog.dismiss();
                    }
                }));
        this.name = name;
        this.seconds = seconds;
        setOwnerActivity(activity);
    }

    synchronized static void showReminder(final String hints, final String name, final int seconds, final String state) {
        final Activity activity = SdkProvider.getInstance().getActivity();

        // Without a valid activity, or while another reminder is up, the call is ignored without
        // any feedback.
        if (!AlChecker.isActivityValid(activity) || sShowing) {
            return;
        }

        CountdownDialog quit = new CountdownDialog(activity, hints, name, seconds);
        quit.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sShowing = false;
            }
        });
        quit.show();
        sShowing = true;
        expectedState = state;
    }

    @Override
    public void dismiss() {
        // Pending ticks are stopped first so no tick runs on a dismissed dialog; both the button
        // click and the countdown reaching zero pass through here.
        countdown.stop();
        super.dismiss();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView buttonView = (TextView) findViewById(Res.id("m4399_id_tv_positive"));
        // The countdown starts when the views are built and drives the positive button's text.
        countdown = new Countdown(buttonView);
        countdown.start();
    }

    private class Countdown {
        private final TextView textView;
        private int remainingSeconds;

        Countdown(TextView textView) {
            this.textView = textView;
            remainingSeconds = seconds;
        }

        void start() {
            final int fmtId = Res.string("m4399_ope_init_kickoff_fmt");
            // The button shows the full count first; with seconds 3 it shows 3, then 2 and 1 a
            // second apart, and the third tick reaches 0 and dismisses.
            textView.setText(Res.getString(fmtId, name, remainingSeconds));
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    remainingSeconds--;
                    if (remainingSeconds > 0) {
                        textView.setText(Res.getString(fmtId, name, remainingSeconds));
                        textView.postDelayed(this, 1000);
                    } else if (remainingSeconds == 0) {
                        // Dismissing first runs the dismiss listener, which clears sShowing before
                        // the state check below.
                        dismiss();
                        if (expectedState.equals(SdkProvider.getInstance().getUser().state)) {
                            UserCenterLayout.closeUserCenter(SdkProvider.getInstance().getActivity());
                            AccountApi.setFloatingEnabled(false);
                        }
                    }
                }
            }, 1000);
        }

        void stop() {
            Handler handler = textView.getHandler();
            if (handler != null) {
                // Clears every pending callback and message on the handler the TextView is
                // attached to, the next tick included; a detached view has no handler, so nothing
                // is removed.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }
}
