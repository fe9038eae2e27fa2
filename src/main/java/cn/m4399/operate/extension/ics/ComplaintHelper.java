/*
 * Fetches the title and page address for a complaint or feedback page from a server endpoint and
 * hands them to callers. loadComplaintUrl shows a loading dialog and posts the user's identity
 * parameters along with the requested type. It forwards the parsed ComplaintResponse to the
 * caller's listener only when the request succeeds; on failure it shows the server message as a
 * toast instead. showReportDialog builds on it to open a report dialog with the returned page,
 * adding the SDK version as a query parameter.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Map;

import org.json.JSONObject;

/**
 * Complaint helper.
 */

public class ComplaintHelper {
    /**
     * Normal complaint.
     */
    public static final String COMPLAINT_TYPE = "complaint";
    /**
     * User feedback.
     */
    public static final String COMPLAINT_ADD_TYPE = "complaintAdd";

    private static final String GAME_URL_API = "https://m.4399api.com/openapiv2/game-geturl.html";

    /**
     * Show report violation dialog.
     *
     * @param activity activity.
     * @param params   report params.
     */
    public static void showReportDialog(final Activity activity,
                                        final Map<String, String> params) {
        // This callback runs only on success, because loadComplaintUrl toasts failures and never
        // forwards them, so result.data() holds a parsed response here.
        ComplaintHelper.loadComplaintUrl(activity, ComplaintHelper.COMPLAINT_TYPE,
                new AlListener<ComplaintResponse>() {
                    @Override
                    public void onFinished(AlResult<ComplaintResponse> result) {
                        ComplaintResponse response = result.data();
                        new ReportViolationDialog(activity, params,
                                response.title, UrlUtils.appendQuery(response.url,
                                "sdk_version=" + SdkProvider.getVersionName()))
                                .show();
                    }
                });
    }

    /**
     * Show complaint page.
     *
     * @param activity activity
     * @param type     type, {@link ComplaintHelper#COMPLAINT_TYPE} or {@link ComplaintHelper#COMPLAINT_ADD_TYPE}.
     * @param listener response listener
     */
    public static void loadComplaintUrl(Activity activity,
                                        String type,
                                        final AlListener<ComplaintResponse> listener) {
        // The dialog is dismissed inside the request callback, whether the request succeeded or
        // failed.
        final ProgressDialog progressDialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
        progressDialog.show();

        // The cast requires getUidParams to return a ChainedMap; type, state and top_bar are added
        // to the user-identity parameters before they become the request body.
        ChainedMap requestParams = (ChainedMap) SdkProvider.getInstance().getUidParams();
        requestParams.put("type", type);
        requestParams.put("state", SdkProvider.getInstance().getUser().state);
        requestParams.put("top_bar", "1");
        Request request = Request.post()
                .api(GAME_URL_API).body(requestParams);
        request.execute(ComplaintResponse.class, new AlListener<ComplaintResponse>() {
            @Override
            public void onFinished(AlResult<ComplaintResponse> result) {
                progressDialog.dismiss();
                // Only a successful result reaches the caller's listener, so listeners never have
                // to handle the failure case themselves.
                if (result.success()) {
                    listener.onFinished(result);
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    /**
     * Response to complaint request.
     */
    public static class ComplaintResponse implements ResponseModel {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int statusCode, JSONObject rawData) {
            // Success is decided by the code field of the JSON body, not by the HTTP status; a
            // missing code reads as 0 and so counts as failure.
            return rawData.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject data) {
            // Missing fields become empty strings instead of null, so title and url are never null
            // after parsing.
            title = data.optString("title", "");
            url = data.optString("url", "");
        }
    }
}
