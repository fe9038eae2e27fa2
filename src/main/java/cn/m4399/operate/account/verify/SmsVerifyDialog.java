/*
 * Full-screen SMS verification form with a phone field and a code field. Tapping get-code asks
 * SmsVerifyPresenter to check the number. When the presenter answers through onPhoneChecked, a
 * separate image-captcha dialog opens, and confirming it starts a 60-second countdown that hides
 * the get-code button until the countdown ends. Submit validates both fields and hands them to the
 * presenter, whose onSmsVerified reports to the shared listener and closes the form. The dismiss
 * listener stops the timer, closes the helper dialogs and detaches the watchers.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.DefaultTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends BaseCaptchaDialog implements View.OnClickListener, SMSCaptchaDialog.DismissListener, SmsVerifyPresenter.SmsVerifyView {
    private final static int COUNTDOWN_SECONDS = 60;
    private final static int PHONE_LENGTH = 11;
    private final static int CODE_LENGTH = 6;
    private final SMSCaptchaDialog captchaDialog;
    private final String phone;
    private final ProgressDialog progressDialog;
    private EditText phoneInput;
    private EditText codeInput;
    private Button getCodeButton;
    private Button submitButton;
    private TextView timerText;
    private SmsVerifyPresenter presenter;
    /**
     * Counts 60 seconds in one-second ticks. It only starts from onConfirm, after initViews has
     * found the views it touches.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            final String timerTips = Res.getString(Res.string("m4399_ope_verify_sms_down_timer_text"),
                    millisUntilFinished / 1000); // s
            timerText.setText(timerTips);
        }

        @Override
        public void onFinish() {
            timerText.setVisibility(View.GONE);
            // The get-code button reappears only here, so while the countdown runs this screen
            // offers no way to request another code.
            getCodeButton.setVisibility(View.VISIBLE);
        }
    };
    private final TextWatcher phoneWatcher = new DefaultTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Submit is enabled only when the phone holds exactly 11 characters and the code is
            // non-empty. Each watcher checks its own field and reads the other, so the state is
            // correct whichever field changed last; ten digits plus "123456" stays disabled.
            submitButton.setEnabled(editable.toString().length() == PHONE_LENGTH &&
                    !codeInput.getText().toString().isEmpty());
        }
    };
    private final TextWatcher codeWatcher = new DefaultTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            submitButton.setEnabled(!editable.toString().isEmpty() &&
                    phoneInput.getText().toString().length() == PHONE_LENGTH);
        }
    };

    public SmsVerifyDialog(@NonNull Activity activity, final String phone,
                           AlListener<RetValue> l) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_verify_sms_fragment")), l);
        setOwnerActivity(activity);

        progressDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        // Built once with the initial phone and reused each time; showCaptchaDialog updates its
        // phone whenever it opens it.
        captchaDialog = new SMSCaptchaDialog(activity, phone);
        this.phone = phone;
    }

    /**
     * Checks the typed length again, so a short number shows a toast and no captcha dialog even
     * after the presenter has reported it checked.
     */
    private void showCaptchaDialog() {
        final String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityExt.toast(Res.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        captchaDialog.show();
        captchaDialog.setPhone(phone);
    }

    /**
     * The same rule that enables the submit button, with a toast for each failure, is checked
     * before the presenter is called.
     */
    private void submitSmsCode() {
        final String code = codeInput.getText().toString();
        final String phone = phoneInput.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityExt.toast(Res.string("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        if (code.isEmpty()) {
            ActivityExt.toast(Res.string("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        presenter.verifySmsCode(code, phone);
    }

    @Override
    protected void initViews() {
        // The super call must run first so the navigation bar and its back action exist before the
        // form is wired.
        super.initViews();

        // initialize input fields
        phoneInput = (EditText) findViewById(Res.id("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(Res.getString(Res.string("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        codeInput = (EditText) findViewById(Res.id("m4399_sms_verify_sms_code"));
        getCodeButton = (Button) findViewById(Res.id("m4399_sms_verify_code_btn"));
        submitButton = (Button) findViewById(Res.id("m4399_ope_sms_verify_confirm_btn"));
        timerText = (TextView) findViewById(Res.id("m4399_sms_verify_down_timer_text"));

        presenter = new SmsVerifyPresenter(this);

        // Tips
        TipsLoader.fetchTips("sdk_captcha_sms", new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                setText2(Res.id("m4399_ope_verify_sms_tips"), result.data());
            }
        });
        // Add length filter
        phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PHONE_LENGTH)});
        // Set numeric input mode
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        // Add length filter
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        // Set numeric input mode
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(Res.getString(Res.string("m4399_action_done")), EditorInfo.IME_ACTION_DONE);

        getCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        submitButton.setOnClickListener(this);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling here stops timer ticks from reaching a closed form; the captcha and
                // progress dialogs are closed along with it.
                countDownTimer.cancel();
                captchaDialog.dismiss();
                codeInput.removeTextChangedListener(codeWatcher);
                phoneInput.removeTextChangedListener(phoneWatcher);
                hideProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == Res.id("m4399_sms_verify_code_btn")) {
            // The presenter receives both the typed number and the phone given to the constructor;
            // a successful check comes back as onPhoneChecked.
            presenter.requestCaptcha(phoneInput.getText().toString(), phone); // Check phone
        } else if (id == Res.id("m4399_ope_sms_verify_confirm_btn")) {
            submitSmsCode();
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        timerText.setVisibility(View.VISIBLE);
        getCodeButton.setVisibility(View.INVISIBLE);

        // Cancelling first means a repeated confirm restarts the countdown at the full 60 seconds.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onSmsVerified(RetValue retValue) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The toast text is the "message" entry of the verified value.
        ActivityExt.toast((CharSequence) retValue.get("message"));

        // Close two dialogs.
        listener.onFinished(new AlResult<>(AlResult.OK, retValue));
        dismiss();
    }

    @Override
    public void showToast(String msg) {
        ActivityExt.toast(msg);
    }

    @Override
    public void showProgress() {
        // The isShowing checks keep repeated calls from showing the dialog twice or dismissing a
        // hidden one.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPhoneChecked() {
        showCaptchaDialog();
    }

    @Override
    public void showServerDialog(JSONObject config) {
        if (config == null) {
            return;
        }

        // The button label comes from the first entry of "buttons" and defaults to empty;
        // {"content":"...","buttons":[{"name":"OK"}]} gives a button labelled OK.
        JSONArray buttons = config.optJSONArray("buttons");
        String buttonName = "";
        if (buttons != null) {
            JSONObject button = buttons.optJSONObject(0);
            if (button != null) {
                buttonName = button.optString("name", "");
            }
        }
        new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder().positiveButton
                (buttonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming finishes the owner activity recorded in the constructor, not
                        // just this form.
                        getOwnerActivity().finish();
                    }
                }), config.optString("content")).show();
    }
}
