/*
 * Shows a real-name verification form whose text, visibility and dim level all come from a
 * UiConfig, and sends the entered name and ID number for checking. onCreate looks up the views,
 * fills them from the config, then binds listeners, so setCloseListener, setAccountListener and
 * setCallback only take effect if they are called before the dialog is first shown. Submitting
 * goes straight to the check when the protocol box is ticked or no protocol is configured;
 * otherwise an AntiAuthProtocolDialog must be accepted first, which ticks the box and then
 * submits. A successful check is passed to the optional callback, while a failure puts the
 * returned message into the warning row. Label links inside the text views come back through
 * onFinished and are handed to UrlRouter.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.DefaultTextWatcher;

class AntiAuthDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {

    /**
     * Enabled only while both input fields hold text, through the watcher added in bindListeners;
     * it is hidden when the configured button name is empty.
     */
    private TextView commitButton;
    private ImageView warnIcon;
    private AlignTextView warnTipView;
    private final UiConfig authConfig;
    /**
     * A snapshot of callback != null, taken once in onCreate. It picks which switch-account config
     * is used and whether a successful check is reported, so a callback set after onCreate is
     * never called.
     */
    private boolean hasCallback;
    private AlListener<Void> callback;
    private EditText nameInput, idInput;
    /**
     * Read only in bindListeners during onCreate; a null value leaves the close icon or the
     * account row with no click action.
     */
    private View.OnClickListener closeListener, accountListener;

    AntiAuthDialog(Activity owner, UiConfig authConfig) {
        // The width resource depends on whether the operate center config is portrait.
        super(owner, new Builder()
                .layout(Res.layout("m4399_ope_auth_dialog"))
                .width(OperateCenter.getInstance().getConfig().isPortrait()
                        ? Res.dimen("m4399_ope_aga_guest_auth_w_port")
                        : Res.dimen("m4399_ope_aga_guest_auth_w_land"))
        );
        // getOwnerActivity is used for keyboard checks, URL routing, the real-name request and
        // opening pages, so the owner must be set here.
        this.setOwnerActivity(owner);
        this.authConfig = authConfig;
    }

    // 键盘弹出监听
    private void listenKeyboard(final EditText nameEdit, final EditText idEdit) {
        // Both this dialog's window and the owner activity are needed; without them no cursor
        // handling is installed and the cursors keep their default state.
        if ((null == getWindow()) || (null == getOwnerActivity())) {
            return;
        }
        final View rootView = getOwnerActivity().getWindow().getDecorView().getRootView();
        // The listener is attached to the owner activity's decor root, not to this dialog, so it
        // runs on every layout pass of the activity.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Height of the root view below the visible frame. For example, a root 1920 tall
                // with a visible bottom at 1080 gives 840, so the cursors follow focusability; a
                // visible bottom at 1920 gives 0, so they are hidden.
                int heightDifference = rootView.getHeight() - r.bottom;

                // Gaps under 200 pixels are treated as no keyboard, and both cursors are hidden.
                if (heightDifference < 200) {
                    nameEdit.setCursorVisible(false);
                    idEdit.setCursorVisible(false);
                } else {
                    nameEdit.setCursorVisible(nameEdit.isFocusable());
                    idEdit.setCursorVisible(idEdit.isFocusable());
                }
            }
        });
    }

    private void submitAuth() {
        // Sends the current text of both fields as typed, without trimming. The commit button is
        // only enabled when both fields are non-empty.
        RealNameAuth.performRealNameCheck(getOwnerActivity(), nameInput.getText().toString(),
                idInput.getText().toString(), this, null,
                new AlListener<RealNameAuth.RealNameResult>() {
                    @Override
                    public void onFinished(AlResult<RealNameAuth.RealNameResult> result) {
                        if (result.success()) {
                            // Success only notifies the callback. The dialog does not dismiss
                            // itself here; the callback given by AntiAuthHelper dismisses it.
                            if (hasCallback) {
                                callback.onFinished(AlResult.OK);
                            }
                        } else {
                            // A failure with an empty message leaves the warning row as it was,
                            // but the checkbox is still reset below.
                            if (!TextUtils.isEmpty(result.message())) {
                                warnTipView.setDataAndShow(result.message(), Res.color("m4399_ope_color_ff5b45"), 2f, 12);
                                // The warning row shows when either the icon or the text is
                                // visible. It reads the icon's visibility before the icon is set
                                // on the next line.
                                findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(warnIcon.getVisibility() == View.VISIBLE
                                        || warnTipView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                                warnIcon.setVisibility(authConfig.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
                            }
                            // Resets the checkbox to the configured autoCheck after each failure,
                            // so a box ticked through the protocol dialog can become unticked
                            // again.
                            setProtocolChecked(authConfig.protocol.autoCheck);
                        }
                    }
                });
    }

    /**
     * Fills every view from authConfig. The visibility of the row containers is derived from the
     * visibility of their children after those children are filled, so the children must be filled
     * first.
     */
    private void fillViews(ImageView close, LinearLayout accountLayout, TextView accountContent,
                           AlignTextView title, AlignTextView warnTipView, TextView lableName,
                           TextView lableIdentity, AlignTextView tips, AlignTextView foreign,
                           AlignTextView link, AlignTextView destroy) {
        // The close icon appears only when a close-button URL is configured.
        close.setVisibility(TextUtils.isEmpty(authConfig.closeButton.url) ?
                View.GONE : View.VISIBLE);

        // Relies on hasCallback already being set, which onCreate does before calling this method.
        UiConfig.SwitchButton switchButton = hasCallback ? authConfig.paySwitchAccountButton
                : authConfig.switchAccountButton;
        // INVISIBLE rather than GONE, so the row keeps its space in the layout when hidden.
        accountLayout.setVisibility(switchButton.show ?
                View.VISIBLE : View.INVISIBLE);
        accountContent.setText(switchButton.name);

        title.setData(authConfig.title, Res.color("m4399_ope_color_333333"), 3, 15);

        // warnIcon is first looked up here, and submitAuth depends on it, so fillViews must run
        // before any submit.
        warnIcon = (ImageView) findViewById(Res.id("m4399_ope_id_iv_warn_tip"));
        warnTipView.setData(authConfig.errTips, Res.color("m4399_ope_color_ff5b45"), 2f, 12);
        warnIcon.setVisibility(authConfig.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(warnIcon.getVisibility() == View.VISIBLE
                || warnTipView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        setTextOrHide(lableName, authConfig.labelName);
        setTextOrHide(lableIdentity, authConfig.labelIdcard);
        // Each input follows its label: an empty label hides both the label and its field.
        nameInput.setVisibility(lableName.getVisibility());
        idInput.setVisibility(lableIdentity.getVisibility());

        nameInput.setHint(authConfig.namePlaceholder);
        idInput.setHint(authConfig.idcardPlaceholder);

        tips.setData(authConfig.tips, Res.color("m4399_ope_color_bbbbbb"), 2f, 13);
        foreign.setData(authConfig.authLink.name, Res.color("m4399_ope_color_primary"), 2f, 13);
        link.setData(authConfig.link.name, Res.color("m4399_ope_color_primary"), 2f, 13);
        // The divider shows only when both links are visible; the link row shows when at least one
        // is.
        findViewById(Res.id("m4399_ope_id_view_line")).setVisibility(foreign.getVisibility() == View.VISIBLE
                && link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(Res.id("m4399_ope_id_ll_link")).setVisibility(foreign.getVisibility() == View.VISIBLE
                || link.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        setTextOrHide(commitButton, authConfig.button.name);

        destroy.setData(authConfig.lawContent.content, Res.color("m4399_ope_color_bbbbbb"), 2f, 11);
    }

    /**
     * A null or empty text hides the view; otherwise the view is made visible with that text.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * Returns true when submission can go ahead without the protocol dialog: the box is ticked, or
     * no protocol label is configured (so the protocol row is hidden).
     */
    private boolean needsProtocolAccept() {
        return ((CheckBox) findViewById(Res.id("m4399_ope_anti_auth_id_cb_protocol"))).isChecked()
                || TextUtils.isEmpty(authConfig.protocol.label);
    }

    private void setProtocolChecked(boolean check) {
        ((CheckBox) findViewById(Res.id("m4399_ope_anti_auth_id_cb_protocol"))).setChecked(check);
    }

    /**
     * Hides the protocol row when there is no label. Links in the label are routed through
     * onFinished like the other text views.
     */
    private void setupProtocol() {
        LinearLayout protocol =
                (LinearLayout) findViewById(Res.id("m4399_ope_anti_auth_id_ll_protocol"));
        protocol.setVisibility(TextUtils.isEmpty(authConfig.protocol.label) ?
                View.GONE : View.VISIBLE);

        AlignTextView text =
                (AlignTextView) findViewById(Res.id("m4399_ope_anti_auth_id_atv_protocol"));
        text.setData(authConfig.protocol.label, Res.color("m4399_ope_color_bbbbbb"), 2, 11);
        text.setOnALabelClick(this);
    }

    private void bindListeners(ImageView close, LinearLayout accountLayout, AlignTextView title,
                               AlignTextView warnTip, AlignTextView tips, AlignTextView link,
                               AlignTextView foreign, AlignTextView destroy) {
        // 关闭等按钮事件
        close.setOnClickListener(closeListener);
        accountLayout.setOnClickListener(accountListener);

        // One shared watcher for both fields. Until the first edit, the button's enabled state is
        // whatever the layout gives it.
        DefaultTextWatcher watcher = new DefaultTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(idInput.getText()));

            }
        };
        nameInput.addTextChangedListener(watcher);
        idInput.addTextChangedListener(watcher);

        // Plain clicks on these three views go to onClick; link clicks inside the labels go to
        // onFinished.
        link.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreign.setOnClickListener(this);

        title.setOnALabelClick(this);
        warnTip.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        link.setOnALabelClick(this);
        foreign.setOnALabelClick(this);
        destroy.setOnALabelClick(this);
    }

    /**
     * Does nothing when there is no window. Android's dimAmount runs from 0 (no dimming) to 1
     * (fully dark).
     */
    private void setDimAmount(float dimAmount) {
        Window window = getWindow();
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Outside taps do not close the dialog; onTouchEvent uses them to hide the keyboard
        // instead.
        setCanceledOnTouchOutside(false);

        // Must come before fillViews, which reads hasCallback to choose the switch-account config.
        hasCallback = callback != null;
        // 关闭按钮
        ImageView close = (ImageView) findViewById(Res.id("m4399_ope_id_iv_close"));
        LinearLayout accountLayout = (LinearLayout) findViewById(Res.id("m4399_ope_id_ll_account"));
        TextView accountContent = (TextView) findViewById(Res.id("m4399_ope_id_tv_account"));
        AlignTextView title = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_title"));
        warnTipView = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_warn_tip"));
        TextView lableName = (TextView) findViewById(Res.id("m4399_ope_id_tv_name"));
        TextView lableIdentity = (TextView) findViewById(Res.id("m4399_ope_id_tv_identify"));
        // 提示信息
        AlignTextView tips = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_tip"));
        AlignTextView foreign = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_foreign"));
        AlignTextView link = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_link"));

        commitButton = (TextView) findViewById(Res.id("m4399_ope_id_tv_commit"));
        nameInput = (EditText) findViewById(Res.id("m4399_ope_id_edt_name"));
        idInput = (EditText) findViewById(Res.id("m4399_ope_id_edt_identify"));
        listenKeyboard(nameInput, idInput);  // 监听用户键盘

        AlignTextView destroy = (AlignTextView) findViewById(Res.id("m4399_ope_id_atv_destroy"));

        fillViews(close, accountLayout, accountContent, title, warnTipView,
                lableName, lableIdentity, tips, foreign, link, destroy);
        bindListeners(close, accountLayout, title, warnTipView, tips, link, foreign, destroy);

        setupProtocol();

        // The config's transparency value is used directly as the window dim amount.
        setDimAmount(authConfig.transparency);

        // Shows the floating button with the ANTI source while this dialog is created.
        SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ANTI);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Res.id("m4399_ope_id_tv_commit")) {
            // If the protocol dialog is closed without accepting, nothing is submitted and the
            // checkbox stays unticked.
            if (needsProtocolAccept()) {
                submitAuth();
            } else {
                new AntiAuthProtocolDialog(getOwnerActivity(), authConfig.protocol,
                        new AlListener<Void>() {
                            @Override
                            public void onFinished(AlResult<Void> result) {
                                setProtocolChecked(true);
                                submitAuth();
                            }
                        }).show();
            }
        } else if (view.getId() == Res.id("m4399_ope_id_atv_foreign")) {
            // 国际版页面跳转
            UserModel user = SdkProvider.getInstance().getUser();
            // authLink.url is used as a format string filled with the uid, access token and
            // channel, in that order, so its placeholders must match those three arguments.
            HtmlFullScreenFragment54.newCreator()
                    .clazz(ForeignFragment.class)
                    .navigation(1)
                    .url(String.format(authConfig.authLink.url, user.uid, user.accessToken,
                            SdkProvider.getInstance().getChannel()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (view.getId() == Res.id("m4399_ope_id_atv_link")) {
            // 联系客服
            LinkInfo linkInfo = authConfig.link;
            String url;
            // Parameters are appended with "&", so a matching configured URL must already contain
            // a query string. A null URL falls through to the else branch unchanged.
            if (linkInfo.url != null && linkInfo.url.contains("my.vendor.example/feedback/")) {
                url = linkInfo.url
                        + "&udid=" + SdkProvider.getInstance().getUdid()
                        + "&uid=" + SdkProvider.getInstance().getUser().uid
                        + "&accessToken=" + SdkProvider.getInstance().getUser().accessToken;
            } else {
                url = linkInfo.url;
            }

            HtmlFullScreenFragment54.newCreator()
                    .clazz(UCFragment.class)
                    .navigation(1)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    /**
     * Every touch is forwarded to the floating button controller first, whether or not this dialog
     * consumes it.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // fab 拦截点击事件，处理其点击事件
        SdkProvider.getInstance().getFabController().onFabTouch(event);

        // 点击其它位置隐藏键盘
        if (event.getAction() == MotionEvent.ACTION_DOWN && getOwnerActivity() != null) {
            InputMethodManager imm =
                    (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The token of this dialog's window, which holds the inputs, is passed.
            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            // Consumes ACTION_DOWN after hiding the keyboard, so the superclass only sees it when
            // there is no owner activity.
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns this so the setters can be chained before show().
     */
    AntiAuthDialog setCloseListener(View.OnClickListener listenr) {
        this.closeListener = listenr;
        return this;
    }

    AntiAuthDialog setAccountListener(View.OnClickListener listener) {
        this.accountListener = listener;
        return this;
    }

    /**
     * Must be called before show(); onCreate copies only its presence into hasCallback.
     */
    void setCallback(AlListener<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Receives the URL of a tapped label link and lets UrlRouter handle it, with this dialog
        // as context.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
