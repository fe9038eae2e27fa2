/*
 * Decides whether the user must accept the current login protocol, and records the answer.
 * checkAgreement compares the protocol last stored in SdkPreference with the one in the login
 * config; when they differ, it posts to the notice endpoint and shows an AgreementDialog built
 * from the response. The dialog's button funcs store the protocol and report to the caller's
 * listener; on agreement, they also submit the protocol to the agree endpoint. needRetry and
 * retryCount are static state shared by submitAgreement and retryAgreement so a submission lost to
 * a network error can be resent.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtocolManager {
    private static final String NOTICE_URL = "https://api.example/openapiv2/protocol-notice.html";
    private static final String AGREE_URL = "https://api.example/openapiv2/protocol-agree.html";
    /**
     * Set true whenever an AgreementDialog is constructed and set false only on "ok", so it stays
     * true after "cancel" or "kill_process".
     */
    public static final String KEY_NEED_AGREE = "key_need_agree";
    /**
     * Holds the last protocol the user answered. It is written on both "ok" and "cancel" with the
     * config's current protocol.
     */
    static final String KEY_AGREEMENT_PROTOCOL = "key_auth_agreement_protocol";
    /**
     * Becomes true after a submission fails with a network error and false after a successful one;
     * other failures leave it unchanged.
     */
    private static boolean needRetry;
    /**
     * Only retryAgreement increments this and nothing in the class resets it, so at most three
     * resends happen while the class stays loaded.
     */
    private static int retryCount;

    /**
     * A missing config or login section reports code 1 with the disagreement text. That code is
     * neither success nor the force-quit code 5.
     */
    static void checkAgreement(final Activity activity, final AlListener<Void> listener) {
        String oldProtocol = SdkPreference.get(KEY_AGREEMENT_PROTOCOL, "");
        ConfigModel config = SdkProvider.getInstance().getConfig();
        if (null == config) {
            listener.onFinished(new AlResult<Void>(1, false, Res.string(
                    "m4399_ope_account_login_disagreement")));
            return;
        }

        ConfigModel.LoginConfig lc = config.login;
        if (null == lc) {
            listener.onFinished(new AlResult<Void>(1, false, Res.string(
                    "m4399_ope_account_login_disagreement")));
            return;
        }

        String protocol = lc.protocol;
        // An empty stored protocol never matches, so the first check always asks the server. For
        // example, stored "v2" with config "v2" returns OK at once with no request, while a null
        // config protocol always sends one.
        if (!TextUtils.isEmpty(oldProtocol) && oldProtocol.equals(protocol)) {
            listener.onFinished(AlResult.OK);
            return;
        }

        // The request carries type "1" and the previously stored protocol, which may be empty,
        // alongside the provider's uid params.
        ChainedMap p = (ChainedMap) SdkProvider.getInstance().getUidParams();
        p.put("type", "1");
        p.put("protocol", oldProtocol);

        Request.post().api(NOTICE_URL).body(p)
                .execute(AgreementModel.class, new AlListener<AgreementModel>() {
                    @Override
                    public void onFinished(AlResult<AgreementModel> result) {
                        // A parsed notice opens the dialog, and the caller's listener is answered
                        // later from a button. A failure that still carries code 200 counts as
                        // nothing to agree to (OK); anything else is BAD.
                        if (result.success()) {
                            new AgreementDialog(activity, result.data(), listener).show();
                        } else {
                            listener.onFinished(result.code() == 200 ? AlResult.OK : AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * Sends the accepted protocol with the current user's uid. Only success and network error are
     * acted on; the response body is not read.
     */
    static void submitAgreement(String newProtocol) {
        ChainedMap p = (ChainedMap) SdkProvider.getInstance().getUidParams();
        p.put("protocol", newProtocol);
        p.put("uid", SdkProvider.getInstance().getUser().uid);

        Request.post().api(AGREE_URL).body(p).execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                if (result.success()) {
                    needRetry = false;
                } else if (result.isNetworkError()) {
                    needRetry = true;
                    // retryCount starts at 0, so a first failed submission only sets needRetry.
                    // Trace: retryAgreement sends with count 0 and raises it to 1; if that fails,
                    // the callback sees 1 and resends, giving 2, then 3; a failure at 3 stops,
                    // because retryAgreement requires fewer than 3.
                    if (retryCount <= 0) {
                        return;
                    }
                    retryAgreement();
                }
            }
        });
    }

    /**
     * Resends the protocol stored in preferences, not the config's, and only while a network
     * failure is pending and fewer than three resends have been made.
     */
    static void retryAgreement() {
        if (needRetry && retryCount < 3) {
            submitAgreement(SdkPreference.get(KEY_AGREEMENT_PROTOCOL, ""));
            retryCount++;
        }
    }

    /**
     * Response model for the notice endpoint, with the same success rule as NoticeModel.
     */
    private static class AgreementModel implements ResponseModel {
        private String title;
        private String content;
        private String readText;
        private String positiveName;
        private String positiveFunc;
        private String negativeName;
        private String negativeFunc;

        /**
         * Names start empty so that a missing or short "buttons" array gives an empty name, which
         * buildBuilder turns into a null label. The funcs stay null in that case.
         */
        AgreementModel() {
            positiveName = negativeName = "";
        }

        @Override
        public boolean isSuccess(int code, JSONObject rawModel) {
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(rawModel);
        }

        @Override
        public void parse(JSONObject rawModel) {
            title = rawModel.optString("title");
            content = rawModel.optString("content");
            readText = rawModel.optString("read");

            JSONArray bArr = rawModel.optJSONArray("buttons");
            if (null == bArr) return;

            // With two or more buttons, index 0 is the negative one and index 1 the positive one,
            // and any further entries are ignored. With exactly one, it becomes the positive
            // button and the negative name stays empty.
            if (bArr.length() > 1) {
                JSONObject negative = bArr.optJSONObject(0);
                JSONObject positive = bArr.optJSONObject(1);
                negativeName = negative.optString("name");
                negativeFunc = negative.optString("func");
                positiveName = positive.optString("name");
                positiveFunc = positive.optString("func");
            } else if (bArr.length() > 0) {
                JSONObject onlyPositive = bArr.optJSONObject(0);
                positiveName = onlyPositive.optString("name");
                positiveFunc = onlyPositive.optString("func");
            }
        }
    }

    private static class AgreementDialog extends ActionDialog
            implements AlListener<String> {
        private final AgreementModel model;

        /**
         * Building the dialog already sets KEY_NEED_AGREE to true, before show is called.
         */
        private AgreementDialog(Activity activity,
                                AgreementModel model,
                                AlListener<Void> listener) {
            super(activity, buildBuilder(model, listener));
            setOwnerActivity(activity);
            this.model = model;
            SdkPreference.set(KEY_NEED_AGREE, true);
        }

        /**
         * Labels are parsed as HTML, and an empty name gives a null label. Each button passes its
         * func string, not its label, to feedback together with the caller's listener.
         */
        private static AbsDialog.Builder buildBuilder(final AgreementModel model,
                                                      final AlListener<Void> listener) {
            return new AbsDialog.Builder()
                    .layout(Res.layout("m4399_ope_account_agreement_dialog"))
                    .width(Res.dimen("m4399_dialog_width_medium"))
                    .negativeButton(TextUtils.isEmpty(model.negativeName)
                            ? null
                            : Html.fromHtml(model.negativeName), new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            feedback(model.negativeFunc, dialog, listener);
                        }
                    })
                    .positiveButton(TextUtils.isEmpty(model.positiveName)
                            ? null
                            : Html.fromHtml(model.positiveName), new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            feedback(model.positiveFunc, dialog, listener);
                        }
                    });
        }

        /**
         * A func other than the three below does nothing, and the dialog stays open.
         */
        private static void feedback(String code, DialogInterface dialog, AlListener<Void> listener) {
            switch (code) {
                // Disagree
                case "cancel":
                    // Refusal stores the config's protocol and reports code 1 with the
                    // disagreement text.
                    dialog.dismiss();
                    SdkPreference.set(KEY_AGREEMENT_PROTOCOL,
                            SdkProvider.getInstance().getConfig().login.protocol);
                    listener.onFinished(new AlResult<Void>(1,
                            false, Res.string("m4399_ope_account_login_disagreement")));
                    break;
                // Agree
                case "ok":
                    // Agreeing requires a network connection; without one, a toast is shown and
                    // the dialog stays open so the user can press again. Otherwise the protocol is
                    // stored, the flag cleared, initDll called and the protocol submitted, and OK
                    // is reported before the submission's result arrives.
                    if (!AlChecker.isNetworkValid()) {
                        ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    dialog.dismiss();
                    SdkPreference.set(KEY_AGREEMENT_PROTOCOL,
                            SdkProvider.getInstance().getConfig().login.protocol);
                    SdkPreference.set(KEY_NEED_AGREE, false);
                    SdkProvider.getInstance().initDll();
                    submitAgreement(SdkProvider.getInstance().getConfig().login.protocol);
                    listener.onFinished(AlResult.OK);
                    break;
                // Quit the game
                case "kill_process":
                    // Reports code 5, which the login agree listeners in this package treat as a
                    // force quit.
                    dialog.dismiss();
                    listener.onFinished(new AlResult<Void>(5,
                            false, Res.string("m4399_ope_quit_game")));
                    break;
            }
        }

        /**
         * Every focus change hides the placeholder view and makes it visible again 500 ms later.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            final View target = findViewById(Res.id("m4399_ope_id_agreement_placeholder"));
            target.setVisibility(View.GONE);
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    target.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        @Override
        protected void initViews() {
            // Caps the read-text scroll area at 70 dp converted to pixels for the current density,
            // for example 140 px at density 2.0.
            MaxHeightScrollView msv = findViewById(Res.id("m4399_ope_id_msv_read"));
            msv.setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    70f, Res.resource().getDisplayMetrics()));

            AlignTextView atvTitle = findViewById(Res.id("m4399_ope_id_atv_title"));
            AlignTextView atvContent = findViewById(Res.id("m4399_ope_id_atv_content"));
            AlignTextView readText = findViewById(Res.id("m4399_ope_id_atv_read"));

            atvTitle.setData(model.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            atvContent.setData(model.content, Res.color("m4399_ope_color_333333"), 4f, 14);
            readText.setData(model.readText, Res.color("m4399_ope_color_666666"), 4f, 10);

            // All three texts report clicked link data to this dialog's onFinished.
            atvTitle.setOnALabelClick(this);
            atvContent.setOnALabelClick(this);
            readText.setOnALabelClick(this);
        }

        /**
         * The link arrives as the result data and is routed by UrlRouter with the owner activity
         * set in the constructor.
         */
        @Override
        public void onFinished(AlResult<String> result) {
            UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
        }
    }
}
