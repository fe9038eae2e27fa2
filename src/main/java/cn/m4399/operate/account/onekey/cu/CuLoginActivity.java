/*
 * Screen for one-key login that shows a masked phone number, the operator brand, the privacy text
 * and a login button. readIntent takes the phone number and access code from the intent, and the
 * session, page config and token callback from the CuLoginManager that OneKeyLoginManager holds,
 * so that manager must be set up before the activity starts. Logging in makes no network call
 * here: once privacy consent is given, it reports success with the access code to the token
 * callback. Back and "other login way" report failure codes instead. onLoginResult both notifies
 * the callback and decides whether to close the page.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.AccountExtendViews;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.PreLoginStatus3;
import cn.m4399.operate.PrivacyMessage;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

public class CuLoginActivity extends FragmentActivity {
    /**
     * Intent extra keys that the starter of this activity must use.
     */
    static final String KEY_DESENSITISED_PHONE_NO = "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_DESENSITISED_ACCESS_CODE = "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_BACK_PRESSED = 80200;

    /**
     * The token callback from the manager; when it is null, results are shown as a toast instead.
     */
    private AlListener<String> listener;

    private PreLoginStatus3 helper;
    private String phoneNo;
    private String accessCode;
    AuthPageConfig config;
    /**
     * Time of the last accepted login click, used to debounce login.
     */
    private long lastClickTime;

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }

        // Default phone no.
        if (TextUtils.isEmpty(phoneNo)) {
            // Falls back to a masked number from resources when the extra is missing or empty.
            phoneNo = getString(Res.string("ct_account_label_desensitise_phone_no_default"));
        }

        // Must loginVerify by unicom imp
        CuLoginManager manager = (CuLoginManager) OneKeyLoginManager.getInstance().getLoginImpl();
        helper = manager.getSession();
        config = manager.getPageConfig();
        listener = manager.getTokenCallback();
    }

    private void bindViews() {
        setClickListener(Res.id("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setClickListener(Res.id("ct_account_other_login_way"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLoginResult(new AlResult<Void>(80201, false,
                                Res.string("unicom_message_80201")));
                    }
                });

        ImageView appLogo = (ImageView) findViewById(Res.id("ct_account_app_logo"));
        // A non-zero theme is used as the logo resource; otherwise the layout's logo is kept, and
        // the operator default is used only when the layout has none.
        if (config.getTheme() != 0) {
            appLogo.setImageResource(config.getTheme());
        } else if (appLogo.getDrawable() == null) {
            appLogo.setImageResource(MNC.current().defaultAppLogo());
        }

        TextView phoneInput = (TextView) findViewById(Res.id("ct_account_insensitive_phone"));
        phoneInput.setText(phoneNo);

        // showBrand reads helper, so readIntent must already have run.
        showBrand();

        // 登录按钮
        setClickListener(Res.id("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox box = (CheckBox) findViewById(Res.id("ct_auth_privacy_checkbox"));
                // A ticked box logs in directly; otherwise a prompt appears, and confirming it
                // logs in and then ticks the box.
                if (box.isChecked()) {
                    login();
                } else {
                    PrivacyPromptDialog dialog = new PrivacyPromptDialog(CuLoginActivity.this,
                            config) {

                        @Override
                        public void onConfirm() {
                            login();
                            box.setChecked(true);
                        }

                        @Override
                        public void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link) {
                            openPrivacy(link);
                        }
                    };
                    dialog.show();
                }
            }
        });

        setupPrivacyText();
        AccountExtendViews.bindExtendItems(
                (ViewGroup) getWindow().getDecorView(), config.getAuthButtons());

        final CheckBox box = (CheckBox) findViewById(Res.id("ct_auth_privacy_checkbox"));
        // The initial state comes from the config, applied after the click listeners are bound.
        box.setChecked(config.isPrivacyChecked());

        // Applied last, after all views are bound.
        OneKeyLoginManager.getInstance().getSdkStore().applyToView(this);
    }

    private void showBrand() {
        int typeRes;
        MNC mnc;
        // Operator types 0, 1 and 2 map to their own logo and name; any other value uses the type
        // 1 logo with MNC.Other.
        switch (helper.getOperatorType()) {
            case 0:
                typeRes = Res.drawable("mobile_account_brand_logo");
                mnc = MNC.Mobile;
                break;
            case 1:
                typeRes = Res.drawable("unicom_account_brand_logo");
                mnc = MNC.Unicom;
                break;
            case 2:
                typeRes = Res.drawable("ct_account_brand_logo");
                mnc = MNC.Telecom;
                break;
            default:
                typeRes = Res.drawable("unicom_account_brand_logo");
                mnc = MNC.Other;
                break;
        }
        TextView texView = (TextView) findViewById(Res.id("ct_account_brand_view"));
        texView.setText(getString(Res.string("unicom_label_service_provider_formatter"),
                getString(mnc.displayName())));
        texView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(typeRes),
                null, null, null);
    }

    private void openPrivacy(PrivacyMessage.PrivacyLink link) {
        HtmlFragment.Creator().url(link.getUrl()).title(link.getText())
                .start(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    private void setupPrivacyText() {
        TextView privacy = (TextView) findViewById(Res.id("ct_auth_privacy_text"));
        privacy.setText(new ClickableTextBuilder() {
            @Override
            public Activity getActivity(View v) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link) {
                openPrivacy(link);
            }
        }.buildText(config));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tint when a link is tapped.
        privacy.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    final void login() {
        long time = System.currentTimeMillis();
        // Only clicks more than 2000 ms apart pass. After a click at 10000, one at 11500 is
        // ignored and one at 12001 is accepted; since lastClickTime starts at 0, the first click
        // always passes.
        if (time - lastClickTime > 2000) {
            lastClickTime = time;
        } else {
            return;
        }

        // The loading state set here is undone in the same call by onLoginResult.
        showLoading();

        onLoginResult(AlResult.OK);
    }

    private void showLoading() {
        findViewById(Res.id("ct_account_login_btn")).setEnabled(false);
        findViewById(Res.id("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loadingView = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        loadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this,
                Res.anim("ct_account_rotate_anim_iv"));
        loadingView.startAnimation(animation);
    }

    private void onLoginResult(AlResult<Void> result) {
        // The button state is restored first, whatever the outcome.
        findViewById(Res.id("ct_account_login_btn")).setEnabled(true);
        findViewById(Res.id("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loadingView = (ImageView) findViewById(Res.id("ct_account_login_loading"));
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        long code = result.code();
        if (null == listener) {
            Toast.makeText(this,
                    Res.string("m4399_login_error_no_login_listener"),
                    Toast.LENGTH_SHORT)
                    .show();
        } else if (code == CODE_SUCCESS) {
            // Success passes the access code from the intent as the data, which is null if that
            // extra was missing.
            listener.onFinished(new AlResult<>(result.code(), true, "success", accessCode));
        } else {
            listener.onFinished(new AlResult<String>(result.code(), false, result.message(), ""));
        }

        // 成功或者点击回退键：直接关闭页面
        // 点击其他方式登录也直接关闭页面；配置无按钮且其他登录方式不可见时同样关闭页面
        if (code == CODE_SUCCESS) {
            finish();
        } else if (code == 80201 || code == CODE_BACK_PRESSED ||
                config.hasNoButtons() && !isOtherLoginVisible()) {
            finish();
        }
    }

    private boolean isOtherLoginVisible() {
        View other = findViewById(Res.id("ct_account_other_login_way"));
        return other != null && other.getVisibility() == View.VISIBLE;
    }

    /**
     * Missing views are skipped, so a custom layout may leave out any of these ids.
     */
    private void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the layout id comes from the config it loads.
        readIntent();
        setContentView(config.getAuthLayout());
        bindViews();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The listener then receives the 80200 failure.
        onLoginResult(new AlResult<Void>(
                CODE_BACK_PRESSED, false, Res.string("unicom_message_80200")));
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation comes from the config resources and is applied on each finish.
        overridePendingTransition(config.getSloganRes(), config.getSloganSizeRes());
    }
}
