/*
 * Full-screen HTML dialog for a web-based verification; the page reports back through a JavaScript
 * bridge. A passing result goes to the listener as OK, together with abId and a type tag, and the
 * dialog then closes through the parent's dismiss. A close through this class's own dismiss
 * reports a cancelled result instead, so a success is not followed by a cancel.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends HtmlFullScreenDialog {

    protected final AlListener<RetValue> listener;
    private final String abId;

    public SmVerifyDialog(@NonNull Activity activity,
                          String entry, String abId, AlListener<RetValue> listener) {
        super(activity, entry, new AbsDialog.Builder().title(Res.string("m4399_ope_verify_dialog_title")));

        this.abId = abId;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Page scripts reach the bridge under the name given here.
        registerJsBridge(new SmJsInterface(), "SmJsInterface");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Result code 3 with success set to false marks a cancel. It is sent on every call to this
        // dismiss.
        listener.onFinished(new AlResult<RetValue>(3, false,
                Res.string("m4399_ope_verify_cancelled")));
    }

    /**
     * Keep stops shrinking tools from renaming or removing these methods, which the page calls by
     * name.
     */
    @Keep
    private class SmJsInterface {

        private static final String VERIFY_TYPE = "2";

        @JavascriptInterface
        public void onSuccess(String jsonStr) {
            try {
                JSONObject result = new JSONObject(jsonStr);
                // A reply where pass is not true is ignored: the dialog stays open and no result
                // is sent. Malformed JSON only shows a parse-error toast.
                if (result.optBoolean("pass")) {
                    RetValue data = new RetValue()
                            .chain("rid", result.optString("rid"))
                            .chain("pass", String.valueOf(result.optBoolean("pass")))
                            .chain("ab_id", abId)
                            .chain("type", VERIFY_TYPE)
                            ;
                    listener.onFinished(new AlResult<>(AlResult.OK, data));
                    // Calling the parent's dismiss skips this class's override, so no cancelled
                    // result follows the OK one.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ActivityExt.toast(Res.string("m4399_network_error_parse"));
            }
        }

        @JavascriptInterface
        public void onError(String errcode, String errmsg) {
            // The error is logged and shown as a toast, but the dialog stays open for another try.
            AccountApi.LOG.v("******> validate failed: {0}, {1}", errcode, errmsg);
            ActivityExt.toast(errmsg);
        }
    }
}
