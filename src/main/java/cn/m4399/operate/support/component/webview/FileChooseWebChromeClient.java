/*
 * Lets pages in the WebView pick files. onShowFileChooser keeps the page's callback and asks for
 * consent through a dialog whose answer is stored in SdkPreference; once consent is given,
 * openFileChooser starts an ACTION_GET_CONTENT chooser from the hosting fragment. The picked
 * content comes back through onActivityResult, which hands the page either the parsed URIs or null
 * and then clears the stored callback. uploadMessageArray is the state these steps share. Results
 * arrive only if the host passes its activity result on to onActivityResult.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.persist.SdkPreference;

@Keep
public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    /**
     * Request code checked only in the pre-Lollipop branch of onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 0x02;
    /**
     * Request code for the chooser on Lollipop and later; onActivityResult matches results against
     * it.
     */
    private static final int REQUEST_SELECT_FILE = 100;

    /**
     * Preference key that records whether the user agreed in the consent dialog; once it is true,
     * later requests skip the dialog.
     */
    public static final String KEY_FILE_CHOOSER_SHOW_GRANT = "KEY_FILE_CHOOSER_SHOW_GRANT";

    /**
     * Single-URI callback, read only by the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback of the request in progress; onShowFileChooser sets it, and it is set to null once a
     * result or null has been delivered.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    private final HtmlFragment htmlFragment;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openFileChooser(final FileChooserParams fileChooserParams) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Default extra MIME list, kept unless an accept type is video-like or falls into the
        // catch-all branch.
        String[] mimeMap = new String[]{"image/jpeg", "image/png", "image/jpg"};

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes.length > 0) {
            for (String type : acceptTypes) {
                if (type.contains("image") || type.contains("jpeg") || type.contains("jpg")
                    || type.contains("png")) {
                    intent.setType("image/*");
                    // Skips the video and catch-all checks, so an image type leaves the MIME list
                    // as it was.
                    continue;
                }

                if (type.contains("video") || type.contains("3gpp") || type.contains("avi") ||
                    type.contains("mpeg") || type.contains("quicktime") ||
                    type.contains("msvideo") || type.contains("matroska")) {
                    intent.setType("video/*");
                    mimeMap = new String[]{"video/mp4", "video/3gpp", "video/avi", "video/mpeg",
                        "video/quicktime", "video/x-msvideo", "video/x-matroska"};
                } else {
                    intent.setType("*/*");
                    mimeMap = new String[]{"*/*"};
                }
            }
        } else {
            // A page with no accept types gets images only.
            intent.setType("image/*");
        }

        // EXTRA_MIME_TYPES narrows what the picking app offers beyond the single setType value.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeMap);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(intent, "");
        // Started from the fragment so that its onActivityResult receives REQUEST_SELECT_FILE,
        // which must then be passed on to this class.
        try {
            ((DialogFragment) htmlFragment).startActivityForResult(chooserIntent,
                REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the page gets null at once so its file input is
            // released.
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
            ActivityExt.toast(Res.string("m4399_webview_show_file_chooser_failed"));
        }
    }

    /**
     * Colours the whole text and scales it against a base size of 12; for size 10 the factor is
     * 10/12, about 0.83, and for size 12 it is 1.
     */
    private SpannableStringBuilder createSpannable(String text, String color, float size) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(
            new ForegroundColorSpan(Color.parseColor(color)),
            0, text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        ssb.setSpan(
            new RelativeSizeSpan(size / 12),
            0, text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return ssb;
    }

    /**
     * Returns true to tell the WebView that this client will answer uploadFile itself, either with
     * the picked URIs or with null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> uploadFile,
                                     final FileChooserParams fileChooserParams) {
        // An earlier callback that is still pending gets null before it is replaced, so that
        // request is ended instead of left open.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = uploadFile;

        // Consent is asked for only until the user agrees once; the flag reads as false when it
        // was never set.
        if (SdkPreference.get(KEY_FILE_CHOOSER_SHOW_GRANT, false)) {
            openFileChooser(fileChooserParams);
        } else {
            // Dialog message made of a main line at the base size and a grey note at size 10.
            SpannableStringBuilder messageText = new SpannableStringBuilder();
            messageText.append(createSpannable(Res.getString(
                Res.string("m4399_webview_file_choose_need_permission")),
                "#DE000000", 12));
            messageText.append(createSpannable(Res.getString(
                Res.string("m4399_webview_file_choose_only_photo")),
                "#999999", 10));

            ConfirmDialog permissionGrant =
                new ConfirmDialog(
                    ((DialogFragment) htmlFragment).getActivity(),
                    new AbsDialog.Builder()
                        .title(Res.string("m4399_webview_file_choose_permission_apply"))
                        .positiveButton(Res.string("m4399_webview_file_choose_agree"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored before the chooser opens, so later requests skip the
                                    // dialog.
                                    SdkPreference.set(KEY_FILE_CHOOSER_SHOW_GRANT, true);
                                    openFileChooser(fileChooserParams);
                                    dialog.dismiss();
                                }
                            })
                        .negativeButton(Res.string("m4399_webview_file_choose_no_agree"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining ends this request with null; the flag stays false,
                                    // so the dialog shows again next time.
                                    uploadMessageArray.onReceiveValue(null);
                                    uploadMessageArray = null;
                                    dialog.dismiss();
                                }
                            }),
                    messageText);
            permissionGrant.show();
        }
        return true;
    }

    /**
     * Answers the pending callback only when the request code matches this class's code for the
     * running SDK level.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // SDK 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // The content resolver's type for the URI is checked first; a URI with no
                    // resolvable type is delivered as null instead of being passed to the page.
                    Uri uri = intent.getData();
                    ContentResolver cr = AlContext.appContext().getContentResolver();
                    String type = cr.getType(uri);
                    if (type == null) {
                        uploadMessageArray.onReceiveValue(
                            null);
                    } else {
                        // parseResult turns the result intent into the URI array the page
                        // receives.
                        uploadMessageArray.onReceiveValue(FileChooserParams.parseResult(
                            resultCode, intent));
                    }
                } else {
                    // A cancelled or failed pick still answers the page, with null.
                    uploadMessageArray.onReceiveValue(null);
                }
                uploadMessageArray = null;
            }
        } else {
            // SDK < 21
            if (requestCode == FILE_CHOOSER_RESULT_CODE && null != uploadMessage) {
                // A missing intent or a result other than OK gives null.
                Uri result =
                    intent == null || resultCode != Activity.RESULT_OK ? null :
                        intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
        // Runs for every request code and SDK level, so the array callback is always null after
        // this method.
        uploadMessageArray = null;
    }
}
