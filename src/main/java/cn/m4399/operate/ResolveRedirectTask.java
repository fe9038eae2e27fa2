/*
 * Finds the real download URL off the UI thread by sending a HEAD request that does not follow
 * redirects and reading its Location header. The target replaces the url in args only when it is
 * present and contains .apk, so any other redirect keeps the original url. ResolveDismissTask is
 * always posted back to the UI thread, even when the request fails, so the dialog closes and the
 * download starts with whatever url args hold.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Method;
import cn.m4399.operate.support.network.Request;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResolveRedirectTask implements Runnable {
    final String url;
    final JSONObject args;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean confirmed;

    ResolveRedirectTask(String url,
                        JSONObject args,
                        Activity activity,
                        ProgressDialog dialog,
                        boolean confirmed) {
        this.url = url;
        this.args = args;
        this.activity = activity;
        this.dialog = dialog;
        this.confirmed = confirmed;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection conn =
                    Method.HEAD.openConnection(Request.head().api(url));
            // Set before getHeaderField, which is the call that sends the request, so the redirect
            // response itself is read instead of being followed.
            conn.setInstanceFollowRedirects(false);
            String target = conn.getHeaderField("Location");
            args.put("url", TextUtils.isEmpty(target)
                    || !target.contains(".apk") ? url : target);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(new ResolveDismissTask(this));
        }
    }
}
