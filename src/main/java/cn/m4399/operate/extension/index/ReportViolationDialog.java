/*
 * Shows a report form web page in a closable full-screen dialog with a navigation bar offering
 * back, title, a customer-service icon and return-to-game. The dialog exposes itself to page
 * JavaScript under two names. arg() supplies a JSON string of game key, user state and caller
 * params, and onCommitSuccess returns to the game. initViews starts a config request and hides the
 * service icon. The request callback shows the icon again only when the response carries a
 * customer object, which also supplies serviceUrl and serviceConfig for the icon's click.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private static final String CONF_URL = "https://api.example/openapiv2/conf.html";

    private final String title;
    /**
     * Extra pairs written into arg() after game_key and state. When it is null, only those two
     * keys are sent.
     */
    private final Map<String, String> params;

    /**
     * Filled only by a successful config response that has a customer object, and null before
     * that.
     */
    private String serviceUrl;
    private JSONObject serviceConfig;

    public ReportViolationDialog(@NonNull Activity owner, Map<String, String> params, String title, String url) {
        super(owner, false, url, 0);
        this.params = params;
        this.title = title;
    }

    private void loadServiceConfig() {
        Map<String, String> params = SdkProvider.getInstance().getUidParams();
        params.put("func", "customer");
        params.put("state", SdkProvider.getInstance().getUser().state);

        // The Map is cast to ChainedMap, so getUidParams must return that type or the cast throws
        // ClassCastException.
        final Request request = Request.post().api(CONF_URL).body((ChainedMap) params);
        AlListener<JSONModel> callback = new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Both a successful result and code 200 are required. Otherwise the fields stay
                // null and the icon stays hidden.
                if (result.success() && result.code() == 200) {
                    JSONObject customer = result.data().json().optJSONObject("customer");
                    // Without a customer object, the icon stays hidden and the fields stay unset.
                    if (customer == null) {
                        return;
                    }

                    // Enabled main page service entry.
                    setVisibleOrInvisible(Res.id("m4399_ope_id_iv_service"), true);
                    // optString yields an empty string when enter_url is absent, and optJSONObject
                    // yields null when config is absent.
                    serviceUrl = customer.optString("enter_url");
                    serviceConfig = customer.optJSONObject("config");
                }
            }
        };
        request.execute(JSONModel.class, callback);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // For reporting
        webView.addJsInterface(this, "reportViolationNatives");
        // For closing the form after reporting.
        webView.addJsInterface(this, "CommitComplaintsSuccess");
        // The same instance is registered under both names above, so the page can call arg or
        // onCommitSuccess through either.
        webView.addJsInterface(new ImmExtension(getOwnerActivity(), webView), "immExtension");

        // The icon is hidden at the end of initViews, and only this request's callback makes it
        // visible again.
        loadServiceConfig();

        new Navigation(findViewById(Res.id("m4399_ope_id_ll_container"))).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportViolationDialog.this.onBackPressed();
            }
        }).title(title).toolsLayout(Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                new Navigation.ToolItem(Res.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Open service page.
                        if (SdkProvider.getInstance().getConfig().customer.switched) {
                            // A tap does nothing unless customer service is switched on in the SDK
                            // config. serviceConfig may be null when the response had no config
                            // object.
                            new HtmlFullScreenFragment54().openCustomerService(getOwnerActivity(),
                                    serviceUrl, serviceConfig);
                        }
                    }
                }),
                new Navigation.ToolItem(Res.id("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitToGame();
                    }
                }));
        // Hidden until loadServiceConfig enables it
        setVisibleOrInvisible(Res.id(("m4399_ope_id_iv_service")), false);
    }

    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            // JSONStringer throws JSONException for a null key. The catch then hands the page an
            // empty string instead of JSON.
            JSONStringer arg = new JSONStringer().object();
            arg.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            arg.key("state").value(SdkProvider.getInstance().getUser().state);
            if (null != params) {
                for (String key : params.keySet()) {
                    arg.key(key).value(params.get(key));
                }
            }
            arg.endObject();
            return arg.toString();
        } catch (JSONException e) {
            // Ignore
            return "";
        }
    }

    /**
     * Called by the page after a successful submission. It leaves to the game the same way as the
     * navigation button does.
     */
    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        exitToGame();
    }
}
