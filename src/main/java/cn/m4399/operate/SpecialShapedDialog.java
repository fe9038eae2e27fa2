/*
 * Dialog that shows a queue of startup ads from StartupAdHelper.ads, with the current ad always at
 * index 0. initViews shows the head. showImage plays a gif in the web view or a cached png in an
 * ImageView, and otherwise skips. dismissOrNext drops the head and shows the next ad, or clears
 * the list and dismisses. Touching an ad launches its enter action, reports the click and sets
 * gameBoxOpened, so a later loss of window focus advances the queue. The close button reports and
 * advances the same way.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import java.io.File;

import org.json.JSONObject;

/**
 * Panel for splash ad
 */
class SpecialShapedDialog extends HtmlDialog {
    /**
     * Set by a touch and cleared in dismissOrNext; focus loss advances the queue only while it is
     * set.
     */
    private boolean gameBoxOpened;

    public SpecialShapedDialog(@NonNull Activity activity, String url, int container,
                               AbsDialog.Builder builder) {
        super(activity, url, container, builder);
        // Set so getOwnerActivity in the touch handler has an activity for launchAction.
        setOwnerActivity(activity);
    }

    @Override
    public void onUrlError(String url, String errDesc) {
    }

    private void showImage(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return;
        }

        // A gif is used only if the file exists and is not empty. Example: an empty "a.gif" fails
        // here and also fails the png test, so it is skipped.
        if (imgPath.endsWith("gif") && new File(imgPath).exists() &&
                new File(imgPath).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.setTranslate();
            webView.findViewById(Res.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
            WebView webViewGif = webView.findViewById(Res.id("m4399_native_webview"));
            webViewGif.loadDataWithBaseURL(null,
                    buildHtml("file://" + imgPath), null, null,
                    null);
            findViewById(Res.id("m4399_ope_special_shaped_iv_pic")).setVisibility(View.GONE);

            bindTouch(Res.id("m4399_native_webview"));
        } else if (imgPath.endsWith("png") &&
                StartupAdHelper.imageCache.getBitmap(imgPath) != null) {
            // The png branch needs a bitmap already in imageCache; the web view is hidden so only
            // the ImageView shows.
            webView.setVisibility(View.GONE);

            ImageView imageView =
                    findViewById(Res.id("m4399_ope_special_shaped_iv_pic"));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(StartupAdHelper.imageCache.getBitmap(imgPath));

            bindTouch(Res.id("m4399_ope_special_shaped_iv_pic"));
        } else {
            dismissOrNext(); // Skip the ad if neither png nor gif can be shown
        }
    }

    private void bindTouch(int id) {
        // The close button is made visible only once some content is shown.
        setVisibleOrInvisible(Res.id("m4399_ope_special_shaped_iv_close"), true);
        setOnClick(Res.id("m4399_ope_special_shaped_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportEvent(71);
                dismissOrNext();
            }
        });

        findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts, and the handler always returns false, so the event is
                // never consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // No ad left to act on
                    if (StartupAdHelper.ads.size() == 0) {
                        dismissOrNext(); // don't react to touch
                        return false;
                    }

                    // Go into the target
                    ActionHelper.ActionModel action = new ActionHelper.ActionModel();
                    // The action always comes from the head ad, the one currently shown.
                    action.parse(StartupAdHelper.ads.get(0).enter);
                    ActionHelper.launchAction(getOwnerActivity(), action);

                    // Report click event
                    if (AlChecker.isGameBoxInstalled()) {
                        reportEvent(69);
                    } else {
                        reportEvent(70);
                    }

                    gameBoxOpened = true;
                }
                return false;
            }
        });
    }

    private void dismissOrNext() {
        gameBoxOpened = false;
        // With more than one ad, the head is removed and the next is shown. An unshowable one
        // calls back here, so several can be skipped in a row. Example: three ads, second
        // unshowable: the first is removed, the second fails and is removed, the third shows.
        if (StartupAdHelper.ads.size() > 1) {
            // Still has more
            StartupAdHelper.ads.remove(0);
            showImage(StartupAdHelper.ads.get(0).path);
        } else {
            // No more
            StartupAdHelper.ads.clear();
            // The dismiss is posted to the main looper, so it runs on the UI thread whichever
            // thread got here.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SpecialShapedDialog.this.dismiss();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus lost after a touch-launched action means the target opened, so the queue moves on.
        if (!hasFocus && gameBoxOpened) {
            dismissOrNext();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Needs at least one ad queued; get(0) throws IndexOutOfBoundsException on an empty list.
        showImage(StartupAdHelper.ads.get(0).path);
    }

    private void reportEvent(int eventId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Tags the event with the head ad's id; if that fails, the trace is printed and the
            // JSON goes out without an id.
            jsonObject.put("id", StartupAdHelper.ads.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReporter.reportWithExtra(eventId, jsonObject.toString());
    }

    private String buildHtml(String path) {
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" " +
                "content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title>" +
                "</head>" +
                "<body>" +
                "    <img src=\"" + path + "\" " +
                "style=\"width: 100%;height: 100%;\"/>" +
                "</body>" +
                "</html>";
    }
}
