/*
 * Shows a fixed-width dialog with a title, body text, an optional close icon and an optional
 * confirm button. The confirm button hands off to BindPhoneClickListener, which reads the
 * package-private url, lastClickTime and listener fields to open phone binding and report success.
 * initViews registers the dialog as a user observer on SdkProvider. Any UserModel notification
 * that arrives while the dialog is showing closes it. dismiss always unregisters the observer, so
 * both closing paths clean up the same way.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends AbsDialog implements Observer {

    private final String title;
    private final String content;
    private final String confirmText;
    final String url;
    private final boolean closeVisible;
    /**
     * Receives AlResult.OK only through BindPhoneDismissListener after a successful binding.
     * Closing this dialog by the icon, by back or by a user change never calls it.
     */
    final AlListener<Void> listener;
    // 防止绑定手机页面被频繁点出
    long lastClickTime;

    public CouponVerifyDialog(@NonNull Activity activity,
                              String title,
                              String content,
                              String confirmText,
                              String url,
                              boolean closeVisible,
                              AlListener<Void> listener) {
        super(activity, new Builder()
                .layout(Res.layout("m4399_ope_coupon_verify_dialog"))
                .cancelable(true)
                .width(Res.dimen("m4399_ope_dialog_width_304")));
        // Back still cancels the dialog, since it is built with cancelable(true), but a tap
        // outside it does not.
        setCanceledOnTouchOutside(false);
        // Stored so that BindPhoneClickListener can build the binding dialog on the same activity
        // through getOwnerActivity().
        setOwnerActivity(activity);

        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.closeVisible = closeVisible;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        View close = findViewById(Res.id("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE keeps the icon's space, so the layout looks the same whether
        // or not the icon is shown.
        close.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlignTextView tvTitle = (AlignTextView) findViewById(Res.id(
                "m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView tvContent = (AlignTextView) findViewById(Res.id(
                "m4399_ope_id_atv_coupon_verify_content"));
        Button btnConfirm = (Button) findViewById(Res.id(
                "m4399_ope_id_btn_coupon_verify_confirm"));
        tvTitle.setData(title, Res.color("m4399_ope_color_333333"), 4.5F, 16);
        tvContent.setData(content, Res.color("m4399_ope_color_666666"), 2f, 14);

        // 按钮文案或跳转地址为空时隐藏确认按钮
        if (TextUtils.isEmpty(confirmText) || TextUtils.isEmpty(url)) {
            // The button is removed when either the text or the url is empty, so the binding flow
            // can never start without a url.
            btnConfirm.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(confirmText);
            // The listener keeps a reference to this dialog to read url and lastClickTime and to
            // reach listener on success.
            btnConfirm.setOnClickListener(new BindPhoneClickListener(this));
        }
        // 检测用户信息可见变化
        SdkProvider.getInstance().addUserObserver(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This pairs with addUserObserver in initViews. update() also closes through this method,
        // so the observer is removed on every path.
        SdkProvider.getInstance().deleteUserObserver(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void update(Observable o, Object data) {
        // Only UserModel data counts, and only while the dialog is showing. A notification after
        // it has closed does nothing.
        if (data instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
