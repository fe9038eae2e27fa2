/*
 * Shows a modal dialog that asks the signed-in user to type an image captcha before an order goes
 * on, and reports the outcome to a subclass through onResult. initViews binds the message and
 * input views and fetches the first image, and tapping the image fetches a new one. The confirm
 * button checks connectivity and posts the typed text with the user's uid and access token. A
 * "success" stat reports 0 and dismisses the dialog; any other server answer fetches a fresh image
 * and shows the server's message. Cancel reports 1, and each request toggles a shared loading
 * state that hides the confirm button while a spinner runs.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.PayNotifyConfig;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    private EditText captchaInput;
    private TextView messageView;

    /**
     * The builder only sets the layout and width; the view fields stay unset until initViews runs
     * on the created content.
     */
    public OrderCaptcha(Activity context) {
        super(context, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_pay_order_catpcha_dialog"))
                .width(Res.dimen("m4399_dialog_width_304")));

        // Cancel reports result 1 before dismissing, so the subclass hears of the cancellation
        // even though no request was made.
        builder.negativeButton(Res.string("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResult(1);
                        dismiss();
                    }
                })
                .positiveButton(Res.string("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without connectivity nothing is sent and the dialog stays open
                                // with a toast, so the typed text is kept for a retry.
                                if (AlChecker.isNetworkValid()) {
                                    submitCaptcha();
                                } else {
                                    ActivityExt.toast(Res.string("m4399_ope_pay_captcha_error_network"));
                                }
                            }
                        });
    }

    /**
     * Fetches a new captcha image. It clears the old input and hides any message first, then shows
     * the spinner until the response arrives. The request carries the "captcha" action, the "u"
     * label, the uid and a millisecond timestamp.
     */
    private void loadCaptcha() {
        captchaInput.setText("");
        messageView.setVisibility(View.GONE);
        setLoading(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", SdkProvider.getInstance().getUser().uid);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        Request.post().api(PayNotifyConfig.payNotifyUrl)
                .loggable(PayDispatch.LOGGER)
                .body(params)
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> result) {
                        // A failed request and a body that BitmapFactory cannot decode both end in
                        // the same request-failed message, and the previous image stays on screen.
                        if (result.success()) {
                            CaptchaImage image = new CaptchaImage(result.data());
                            if (image.hasImage()) {
                                ((ImageView) findViewById(Res.id("m4399_ope_pay_captcha_iv")))
                                        .setImageBitmap(image.image);
                            } else {
                                showErrorRes(Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showErrorRes(Res.string("m4399_ope_pay_captcha_msg_request_failed"));
                        }
                        // Loading is cleared on every path of this callback, so the confirm button
                        // comes back even after a failure.
                        setLoading(false);
                    }
                });
    }

    /**
     * Checks length locally before any network call: null, empty or fewer than four characters
     * shows the length error. For example "ab3" has length 3 and is rejected, while "ab3d" is
     * posted.
     */
    private void submitCaptcha() {
        CharSequence captcha = ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).getText();
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showErrorRes(Res.string("m4399_ope_pay_captcha_error_length"));
            return;
        }

        messageView.setText(Res.string("m4399_ope_pay_captcha_msg_validating"));
        setLoading(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("label", "u");
        params.put("captcha", String.valueOf(captcha));
        UserModel user = SdkProvider.getInstance().getUser();
        params.put("uid", user.uid);
        // The access token goes only with this check request, not with the image request.
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        Request.post().api(PayNotifyConfig.payNotifyUrl)
                .loggable(PayDispatch.LOGGER)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        JSONModel model = result.data();
                        // A transport failure or a missing JSON body is reported as a network
                        // error. The spinner is stopped here because this path returns before
                        // anything else would clear it.
                        if (!result.success() || model == null) {
                            setLoading(false);
                            showErrorRes(Res.string("m4399_ope_pay_captcha_error_network"));
                            return;
                        }
                        JSONObject json = model.json();
                        // A missing "stat" defaults to "error", so only an explicit "success"
                        // passes.
                        if ("success".equals(json.optString("stat", "error"))) {
                            onResult(0);
                            dismiss();
                        } else {
                            // loadCaptcha must run before showMessage because it hides the message
                            // view and clears the input; in the other order the server's error
                            // would be hidden at once. Its callback is also what ends the loading
                            // state on this path.
                            loadCaptcha();
                            String errorMessage = json.optString("msg",
                                    Res.getString(Res.string("m4399_ope_pay_captcha_error_network")));
                            showMessage(errorMessage);
                        }
                    }
                });
    }

    /**
     * While loading, the confirm button is invisible so the same captcha cannot be submitted
     * twice. When loading ends, the spinner is hidden and its drawable removed.
     */
    private void setLoading(boolean loading) {
        setVisibleOrInvisible(Res.id("m4399_id_tv_positive"), !loading);
        ImageView progress = findViewById(Res.id("m4399_id_iv_cpb"));
        if (loading) {
            CircleProgressController.apply(progress);
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), true);
        } else {
            setVisibleOrInvisible(Res.id("m4399_id_iv_cpb"), false);
            progress.setImageDrawable(null);
        }
    }

    private void showErrorRes(int resId) {
        showMessage(Res.getString(resId));
    }

    /**
     * Shows the text and empties the input, so the next attempt is typed from scratch.
     */
    private void showMessage(String message) {
        TextView messageView = findViewById(Res.id("m4399_ope_pay_captcha_message"));
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
        ((TextView) findViewById(Res.id("m4399_ope_pay_captcha_edt"))).setText("");
    }

    /**
     * Receives 0 after the server accepts the captcha and 1 when the user cancels.
     */
    protected abstract void onResult(int result);

    @Override
    protected void initViews() {
        // Both fields must be bound before loadCaptcha, which writes to both views.
        messageView = findViewById(Res.id("m4399_ope_pay_captcha_message"));
        captchaInput = findViewById(Res.id("m4399_ope_pay_captcha_edt"));
        captchaInput.clearFocus();
        loadCaptcha();
        setOnClick(Res.id("m4399_ope_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
    }

    /**
     * Decodes the raw response bytes into a bitmap; image stays null when the bytes are not a
     * decodable image.
     */
    static class CaptchaImage {
        Bitmap image;

        public CaptchaImage(Response response) {
            byte[] imgData = response.data();
            image = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
        }

        boolean hasImage() {
            return null != image;
        }
    }
}
