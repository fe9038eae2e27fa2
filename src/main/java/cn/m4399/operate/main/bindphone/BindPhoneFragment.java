package cn.m4399.operate.main.bindphone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.BindPhoneStats;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ReportParams;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

/**
 * Fragment to bind phone number.
 * <p>
 * Implemented with web - the web page reports the binding result through the Javascript
 * interface of this fragment.
 */

public class BindPhoneFragment extends HtmlFullScreenFragment {
    /**
     * Code used when this fragment is launched for a result.
     */
    static final int REQUEST_CODE = 201;

    private static final int STATUS_UNSET = -2;
    private static final int STATUS_DONE = 1;
    private static final int STATUS_CANCEL = 2;

    private String resultMessage;
    private int resultCode;

    public BindPhoneFragment() {
        // With no report from the page, onDestroy sends code 1 with the cancel message.
        resultCode = STATUS_UNSET;
        resultMessage = Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind"));
    }

    /**
     * Reports the result received from the web page to the bind phone listener.
     */
    @Override
    public void onDestroy() {
        // Reporting happens in onDestroy, so the listener is told exactly once, however the page
        // closes.
        OpeResultListener originListener = SdkProvider.getInstance().getResultListener();

        if (resultCode == STATUS_UNSET || resultCode == STATUS_CANCEL) {
            originListener.onResult(1, resultMessage);
        } else if (resultCode != STATUS_DONE) {
            originListener.onResult(resultCode, resultMessage);
        } else {
            // Done (1) from the page is reported as success code 0 and counted as a success.
            BindPhoneStats.reportSuccess();
            // A done page marks the phone as bound locally, with the number the page sent, so the
            // state check sees it without a refetch.
            if (resultCode == STATUS_DONE) {
                SdkProvider.getInstance().getUser().phoneBound = 1;
                SdkProvider.getInstance().getUser().phone = resultMessage;
            }
            originListener.onResult(0, resultMessage);
        }

        // Restore the user preference setting.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bind javascript interface.
        webView.addJsInterface(this, "bindPhoneCallback");

        // Forced to portrait here; onDestroy restores the configured orientation.
        setOrientation(Configuration.ORIENTATION_PORTRAIT);

        ReportParams.source = Res.string("m4399_ope_report_bind_phone_number_source_main");
        ReportParams.state = Res.string("m4399_ope_report_bind_phone_number_state_not_strong");

        // Report stats of entering
        BindPhoneStats.reportExposure();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The JS interface to receive the result from the web page without closing it.
     *
     * @param resultCode The result code.
     */
    @JavascriptInterface
    @Keep
    public void result(int resultCode, String msg) {
        // Records the result but leaves the page open; it is reported when the fragment is
        // destroyed.
        this.resultCode = resultCode;
        this.resultMessage = msg;
    }

    @JavascriptInterface
    @Keep
    public void onResult(int resultCode, String msg) {
        this.resultCode = resultCode;
        this.resultMessage = msg;
        // Same as result, but also closes the activity, which leads to onDestroy reporting it.
        finishActivity();
    }
}
