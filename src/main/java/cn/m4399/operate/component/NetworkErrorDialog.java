/*
 * A fixed-width, non-cancelable dialog for network failures with two actions: open the system
 * Wi-Fi settings, or open a help page in a browser. The help page is chosen by a system property
 * check and tagged with the app's label as a query parameter.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.log.JUL;

public class NetworkErrorDialog extends ActionDialog {
    private static final String MIUI_HELP_URL = "https://www.help-center.example/help/guide_miui.html";
    private static final String COMMON_HELP_URL = "https://www.help-center.example/help/guide_common.html";

    public NetworkErrorDialog(@NonNull Activity activity, AbsDialog.Builder builder) {
        super(activity, builder.width(Res.dimen("m4399_ope_dialog_width_304"))
                .layout(Res.layout("m4399_ope_network_error_dialog"))
                .cancelable(false)
                .title(Res.string("m4399_ope_network_error_dialog_title")));
    }

    @Override
    protected void initViews() {
        // resolveActivity is checked first, so a device without a Wi-Fi settings screen only logs
        // an error instead of throwing.
        setOnClick(Res.id("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    JUL.sLog.e("can not open wifi settings");
                }
            }
        });
        setOnClick(Res.id("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the query parameters from=sdk and name=<app label> to the chosen page; an
                // empty label still adds name with an empty value.
                Uri uri = Uri.parse(isMiuiDevice() ? MIUI_HELP_URL : COMMON_HELP_URL)
                        .buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", getAppName())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Here a missing browser is handled by catching ActivityNotFoundException rather
                // than resolving the intent first.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    JUL.sLog.e("can not open webpage");
                }
            }
        });
    }

    /**
     * Reads the hidden android.os.SystemProperties.get(key, default) through reflection. A
     * non-empty ro.miui.ui.version.name selects the first help page, and any reflection failure
     * returns false, which selects the common page.
     */
    private boolean isMiuiDevice() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            String miuiVersion = (String) c.getMethod("get", String.class, String.class)
                    .invoke(null, "ro.miui.ui.version.name", "");
            return AlText.nonEmpty(miuiVersion);
        } catch (Throwable ex) {
            // ignored
            return false;
        }
    }

    /**
     * Application label taken from the app context, or an empty string if anything throws.
     */
    private String getAppName() {
        try {
            Context ctx = AlContext.appContext();
            return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
        } catch (Throwable ex) {
            // ignored
            return "";
        }
    }
}
