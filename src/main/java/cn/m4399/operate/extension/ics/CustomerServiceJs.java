/*
 * Bridge exposed to the customer-service web page. Some of its JavaScript-callable methods answer
 * directly: the device payload, URL lookup, and domain and event reports. The others post a
 * numbered message to a main-thread Handler, because WebView calls these methods off the UI
 * thread. The handler maps what codes 0 to 4 to five actions: focusing the question box with the
 * keyboard, opening the feedback page, leaving to the game, opening a full-screen page, or opening
 * the dialer. For feedback, it first fetches the page address through ComplaintHelper with the
 * feedback type and then launches FeedbackFragment in OperateActivity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.NetworkContext;

/**
 * JavaScript interface for the customer service page.
 */
@Keep
public class CustomerServiceJs {
    /**
     * Bound to the main looper, so view and activity work triggered from page script runs on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // If either constructor argument was null, every queued command is dropped.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            // These cases must match the what values set by the interface methods below: 0 input,
            // 1 feedback, 2 back to game, 3 open page, 4 dial.
            switch (msg.what) {
                case 0:
                    // inputQuestion
                    // Open the keyboard and show a cursor at the input box
                    showSoftInputFromWindow();
                    break;
                case 1:
                    // startFeedback
                    // Open the feedback page
                    showFeedbackFullScreenDialog();
                    break;
                case 2:
                    // backToGame
                    // exit html page and close the user center
                    UserCenterLayout.closeUserCenter(fragmentActivity);
                    ((Activity) fragmentActivity).finish();
                    break;
                case 3:
                    // startPage
                    // Open the url in a full-screen page
                    HtmlFragment.Creator().clazz(HtmlFullScreenFragment.class)
                            .url((String) msg.obj)
                            .start(fragmentActivity, OperateActivity.class);
                    break;
                case 4:
                    // makePhone
                    // Open the dialer with the number
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + msg.obj));
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call, and the flag starts it in a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragmentActivity.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Reassigned by each interface call with a new Message just before that message is posted to
     * the handler.
     */
    private Message message;
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;

    /**
     * Either argument may be null; in that case the handler ignores all commands, and the keyboard
     * helpers return early.
     */
    public CustomerServiceJs(FragmentActivity activity, EditText edtQuestion) {
        fragmentActivity = activity;
        this.edtQuestion = edtQuestion;
    }

    /**
     * The page opens only after the address request succeeds; on failure ComplaintHelper shows a
     * toast and nothing is launched.
     */
    private void showFeedbackFullScreenDialog() {
        // Get the url first.
        ComplaintHelper.loadComplaintUrl(fragmentActivity,
                ComplaintHelper.COMPLAINT_ADD_TYPE,
                new AlListener<ComplaintHelper.ComplaintResponse>() {
                    @Override
                    public void onFinished(AlResult<ComplaintHelper.ComplaintResponse> result) {
                        ComplaintHelper.ComplaintResponse response = result.data();
                        HtmlFragment.Creator().clazz(FeedbackFragment.class)
                                .title(response.title)
                                .url(UrlUtils.appendQuery(response.url,
                                        "sdk_version=" + SdkProvider.getVersionName()))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    @JavascriptInterface
    public void inputQuestion() {
        // A fresh Message is built on every call, so one queued message is never reused while it
        // is still pending.
        message = new Message();
        // Open the input method on the main thread
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        // Call the SDK to open Complaints
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        // Call the SDK to back to game
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String url) {
        message = new Message();
        // Call the SDK to open the page
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String phoneNumber) {
        message = new Message();
        // Call the SDK to Make a phone
        message.what = 4;
        message.obj = phoneNumber;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        // Returned synchronously to the page on the bridge thread instead of going through the
        // handler.
        return SdkProvider.getInstance().getUidPayload();
    }

    @JavascriptInterface
    public void reportDomain(String originl, int status) {
        // Passes the page's report of a domain and its HTTP status to the network recovery
        // component.
        NetworkContext.recovery().reportHttp(originl, status);
    }

    @JavascriptInterface
    public void forwardEvent(int event, String param) {
        EventReporter.reportWithExtra(event, param);
    }

    @JavascriptInterface
    public String lookupUrl(String api) {
        // Returns whatever the recovery component's lookup yields for the given api name.
        return NetworkContext.recovery().lookup(api);
    }

    /**
     * Show input method.
     */
    void showSoftInputFromWindow() {
        // The focusable flags are set before requestFocus so the box can take focus; the cursor is
        // then placed after the last character, for example at 5 for a 5-character question.
        if (edtQuestion == null) {
            return;
        }
        // Set focus
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());

        // Open the input method
        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case the keyboard is simply not shown.
        if (imm != null) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * Hide input method.
     */
    void hideSoftInputFromWindow() {
        // Hiding needs the box's window token, so this does nothing useful before the box is
        // attached to a window.
        if (edtQuestion == null) {
            return;
        }
        // Hide the input method
        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        // Move the cursor to the start
        edtQuestion.setSelection(0);
    }
}
