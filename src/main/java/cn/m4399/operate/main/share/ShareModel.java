/*
 * Provides the share data layer. fetchShareEntity posts the user's uid parameters and state to the
 * share API and parses the reply into a ShareEntity, which splits its menus into detail and
 * picture lists for internal and external channels and reads the tip strings and config.
 * savePicture, saveToGallery and clearPictures all work on one pictures directory under
 * AlContext's main dir. Each file is named after the last path segment of the share url, with
 * ".jpg" appended when it has no image extension. ItemEntity maps each func code to an icon
 * resource.
 */
package cn.m4399.operate.main.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

class ShareModel {
    private final static String shareApiUrl = "https://api.example/openapiv2/share.html";

    static void fetchShareEntity(final AlListener<ShareEntity> listener) {
        ChainedMap body = SdkProvider.getInstance().getUidParams();
        // The body is the SDK's uid parameters plus the user's state, and the reply is parsed as a
        // ShareEntity, whose isSuccess decides between success and failure.
        body.put("state", SdkProvider.getInstance().getUser().state);

        Request.post()
                .api(shareApiUrl)
                .body(body)
                .execute(ShareEntity.class, listener);
    }

    static void clearPictures() {
        final String parent = AlContext.options().mainDir() + File.separator + "pictures";
        // Removes the whole pictures directory, so every image saved by savePicture is lost at
        // once.
        SdkFileIO.rm(parent);
    }

    static void savePicture(String shareUrl, Bitmap shareBitmap) {
        // For example, ".../share/abc" gives "abc.jpg" and ".../share/abc.png" gives "abc.png";
        // ShareDialogFragment.buildShareIntent uses the same rule to locate the file.
        String fileName = shareUrl.substring(shareUrl.lastIndexOf("/")).replace("/", "");
        if (!shareUrl.endsWith(".jpg") && !shareUrl.endsWith(".jpeg") && !shareUrl.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }

        final String parent = AlContext.options().mainDir() + File.separator + "pictures";
        // If the directory cannot be created, the save is skipped without any report.
        if (!SdkFileIO.mkdirsIfNeed(parent)) {
            return;
        }

        final File dst = new File(parent, fileName);
        try {
            // An existing file is never overwritten, so for a repeated url the first saved bitmap
            // is kept.
            if (!dst.exists()) {
                FileOutputStream out = new FileOutputStream(dst);
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            // Saving is best effort; failures are ignored
        }
    }

    static void saveToGallery(Context context, Bitmap bitmap, String shareUrl, AlListener<Void> listener) {
        // A null bitmap, meaning no image was downloaded, is reported as BAD before any file work.
        if (bitmap == null) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        String fileName = shareUrl.substring(shareUrl.lastIndexOf("/")).replace("/", "");
        if (!shareUrl.endsWith(".jpg") && !shareUrl.endsWith(".jpeg") && !shareUrl.endsWith(".png")) {
            fileName = fileName + ".jpg";
        }
        final String parent = AlContext.options().mainDir() + File.separator + "pictures";
        // The in-memory bitmap is written to the gallery only if savePicture already stored a file
        // for this url; otherwise the result is BAD.
        if (!new File(parent, fileName).exists()) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        if (!AlChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            listener.onFinished(AlResult.BAD);
            return;
        }
        try {
            // Inserts an empty row into the external images collection and writes the bitmap as
            // PNG into it; the listener gets OK only when compress reports success, and BAD on any
            // exception.
            Uri insertUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
            OutputStream os = context.getContentResolver().openOutputStream(insertUri, "rw");
            boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            listener.onFinished(result ? AlResult.OK : AlResult.BAD);
        } catch (Exception e) {
            listener.onFinished(AlResult.BAD);
            e.printStackTrace();
        }
    }

    static class ShareEntity implements ResponseModel, Serializable {
        ArrayList<ItemEntity> detailsInternal = new ArrayList<>(), detailsExternal = new ArrayList<>(),
                picsInternal = new ArrayList<>(), picsExternal = new ArrayList<>();
        String url, title, notGameBox, notQQ, notQZone, notWeChat, saveSuccess, saveFail,
                shareSuccess, config;

        @Override
        public boolean isSuccess(int state, JSONObject content) {
            // Checks with JSONLint that "code" equals 200 and "result" is not empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(content);
        }

        /**
         * A missing channel object is skipped, so the list keeps only the channels present, in the
         * order of the add calls.
         */
        private void add(ArrayList<ItemEntity> items, JSONObject item) {
            if (item != null) {
                ItemEntity entity = new ItemEntity();
                entity.parse(item);
                items.add(entity);
            }
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }

            // Gather menus
            final JSONObject detail = json.optJSONObject("detail");
            // The "4399" block fills the internal list and "other" fills the external one. For
            // example, an "other" block holding only "qq" and "wxhy" gives detailsExternal of
            // those two, in that order.
            if (detail != null) {
                JSONObject sub = detail.optJSONObject("4399");
                if (sub != null) {
                    add(detailsInternal, sub.optJSONObject("feed"));
                    add(detailsInternal, sub.optJSONObject("group"));
                    add(detailsInternal, sub.optJSONObject("pm"));
                }

                sub = detail.optJSONObject("other");
                if (sub != null) {
                    add(detailsExternal, sub.optJSONObject("make"));
                    add(detailsExternal, sub.optJSONObject("qq"));
                    add(detailsExternal, sub.optJSONObject("qzone"));
                    add(detailsExternal, sub.optJSONObject("wxhy"));
                    add(detailsExternal, sub.optJSONObject("wxpyq"));
                }
            }

            // The picture block has "save" where the detail block has "make", and it also carries
            // the image url, which is set only when "pic" exists.
            final JSONObject picture = json.optJSONObject("pic");
            if (picture != null) {
                JSONObject sub = picture.optJSONObject("4399");
                if (sub != null) {
                    add(picsInternal, sub.optJSONObject("feed"));
                    add(picsInternal, sub.optJSONObject("group"));
                    add(picsInternal, sub.optJSONObject("pm"));
                }

                sub = picture.optJSONObject("other");
                if (sub != null) {
                    add(picsExternal, sub.optJSONObject("save"));
                    add(picsExternal, sub.optJSONObject("qq"));
                    add(picsExternal, sub.optJSONObject("qzone"));
                    add(picsExternal, sub.optJSONObject("wxhy"));
                    add(picsExternal, sub.optJSONObject("wxpyq"));
                }

                url = picture.optString("url");
            }

            final JSONObject tips = json.optJSONObject("share");
            // Tip strings default to empty through optString when the "share" block is present but
            // a key is missing.
            if (tips != null) {
                title = tips.optString("title");
                notGameBox = tips.optString("not_gamebox");
                notQQ = tips.optString("not_qq");
                notQZone = tips.optString("not_qq_space");
                notWeChat = tips.optString("not_weixin");
                saveSuccess = tips.optString("save_success");
                saveFail = tips.optString("save_fail");
                shareSuccess = tips.optString("share_success");
            }

            // config is read from the top level; openShareTarget passes it to buildShareIntent as
            // the shareData extra.
            config = json.optString("config");
        }
    }

    static class ItemEntity implements Serializable {
        String name, func;
        int icon;

        void parse(JSONObject json) {
            name = json.optString("name");
            func = json.optString("func");
            // func comes from optString and so is never null; a code that matches no case leaves
            // icon at 0.
            switch (func) {
                case "feed":
                    icon = Res.drawable("m4399_ope_share_feed_icon");
                    break;
                case "group":
                    icon = Res.drawable("m4399_ope_share_group_icon");
                    break;
                case "pm":
                    icon = Res.drawable("m4399_ope_share_pm_icon");
                    break;
                case "make":
                    icon = Res.drawable("m4399_ope_share_generate_icon");
                    break;
                case "qq":
                    icon = Res.drawable("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    icon = Res.drawable("m4399_ope_share_qzone_icon");
                    break;
                case "save":
                    icon = Res.drawable("m4399_ope_share_save_icon");
                    break;
                case "wxhy":
                    icon = Res.drawable("m4399_ope_share_wechat_icon");
                    break;
                case "wxpyq":
                    icon = Res.drawable("m4399_ope_share_wzone_icon");
                    break;
            }
        }
    }
}
