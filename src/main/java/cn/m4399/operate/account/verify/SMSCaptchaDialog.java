/*
 * A dialog where the user types the code from a captcha image before an SMS is sent. Each show
 * clears the input and loads a fresh image through SmsCaptchaPresenter, and tapping the image or
 * the status text reloads it. Confirm sends the code with the phone number and captcha id. After a
 * successful send it calls onConfirm and closes; a send error reloads the image and clears the
 * input; a phone error closes the dialog. Cancel closes the dialog and calls onCancel.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A dialog used for entering the code shown in a captcha image.
 * <p>
 * You need to tell it the user mobile phone number by calling its
 * method {@link SMSCaptchaDialog#setPhone(String)} and the captcha id for getting
 * captcha image by calling {@link SMSCaptchaDialog#SMSCaptchaDialog(Activity, String)}. When
 * finished, you shall call its method
 * {@link SMSCaptchaDialog#setListener(DismissListener)} to listen user's
 * operation, i.e: confirm or cancel.
 */
public class SMSCaptchaDialog extends AbsDialog
        implements View.OnClickListener, SmsCaptchaPresenter.SmsCaptchaCallback {

    private static final String EMPTY = "";
    private EditText codeInput;
    private ImageView captchaImage;
    private TextView statusText;
    private Button confirmButton;
    private View confirmLoading;

    /**
     * Set through setPhone. It stays null if setPhone is never called and is passed to the send
     * request as it is.
     */
    private String phone;
    /**
     * Used both to load the image and to send the code.
     */
    private final String captchaId;
    private SmsCaptchaPresenter verifier;
    private DismissListener listener;

    public SMSCaptchaDialog(Activity activity, String captchaId) {
        super(activity, new AbsDialog.Builder()
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(Res.layout("m4399_ope_verify_sms_dialog")));
        this.captchaId = captchaId;
    }

    /**
     * Starts the load first and then shows the loading text. A later result replaces the text with
     * the image or with the failure text.
     */
    private void requestCaptcha() {
        verifier.loadCaptcha(captchaId);
        showLoadingText();
    }

    /**
     * Hides the button while a send is running so confirm cannot be pressed again. Every send
     * callback puts the button back.
     */
    private void showConfirmLoading() {
        confirmLoading.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void showConfirmButton() {
        confirmLoading.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
    }

    private void showLoadingText() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        // Disabled so that tapping the status text does not start another load during a load.
        // showLoadFailed enables it again so a tap can retry.
        statusText.setEnabled(false);
        statusText.setText(Res.getString(Res.string("m4399_ope_loading")));
    }

    private void showLoadFailed() {
        captchaImage.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setEnabled(true);
        statusText.setText(Res.string("m4399_ope_verify_loading_fail_text"));
    }

    @Override
    protected void initViews() {
        codeInput = (EditText) findViewById(Res.id("m4399_ope_sms_verify_dialog_editor"));
        codeInput.setImeActionLabel(
                Res.getString(Res.string("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        captchaImage = (ImageView) findViewById(Res.id("m4399_ope_sms_verify_pic_view"));
        statusText = (TextView) findViewById(Res.id("m4399_ope_sms_verify_loading_view"));
        confirmButton = (Button) findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_btn"));
        confirmLoading = findViewById(Res.id("m4399_ope_sms_verify_dialog_confirm_loading"));

        verifier = new SmsCaptchaPresenter(this);

        // Cancel is wired through the base dialog's setOnClick and the others directly, but all
        // four go to onClick.
        setOnClick(Res.id("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        statusText.setOnClickListener(this);
    }

    /**
     * Nothing is loaded here; the image is fetched in show instead.
     */
    @Override
    protected void initData() {
    }

    @Override
    public void show() {
        super.show();
        codeInput.setText(EMPTY);
        // The image is requested on every show, not once, so reopening the dialog always gives a
        // new captcha and an empty input.
        requestCaptcha();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Res.id("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showConfirmLoading();
            // The typed code is sent as it is, without trimming and without a check for empty
            // input.
            verifier.sendSmsCode(codeInput.getText().toString(), phone, captchaId);
        } else if (id == Res.id("m4399_ope_sms_verify_dialog_cancel_btn")) {
            // The dialog is dismissed before onCancel runs, so the listener is called after the
            // dialog has closed.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == Res.id("m4399_ope_sms_verify_pic_view") ||
                id == Res.id("m4399_ope_sms_verify_loading_view")) {
            requestCaptcha();
        }
    }

    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public void onSendError(String errmsg) {
        showConfirmButton();
        // Both the typed code and the old image are discarded, so the user retries against a new
        // captcha. An empty message shows no toast.
        requestCaptcha();
        codeInput.setText(EMPTY);
        if (!errmsg.isEmpty()) {
            ActivityExt.toast(errmsg);
        }
    }

    @Override
    public void showCaptcha(Bitmap bitmap) {
        showCaptchaImage();
        captchaImage.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaError(String msg) {
        // msg is not shown. The status text shows the generic failure and becomes tappable to
        // retry.
        showLoadFailed();
    }

    @Override
    public void onPhoneError(String errmsg) {
        ActivityExt.toast(errmsg);
        showConfirmButton();
        // Unlike a send error, a phone error closes the dialog without calling either listener
        // method.
        dismiss();
    }

    /**
     * Sets a listener to listen dismiss event of the dialog.
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    /**
     * Listen user's confirm or cancel operation.
     */
    public interface DismissListener {

        void onConfirm();

        void onCancel();
    }
}
