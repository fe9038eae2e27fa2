/*
 * Fetches the startup ad list by POST, using the user's uid params plus the user's state. It
 * parses the "result" array into AdItem records and keeps them in the static ads list. It then
 * prepares each image: gif images are downloaded to a local file, png addresses go to the image
 * loader, and any other item is dropped. showAd reads only the first item. If there is no item, it
 * has no path, or it was already shown, the startup flow proceeds at once. Otherwise the item is
 * marked shown and a dialog opens, and the flow proceeds when that dialog is dismissed. loadAds
 * must finish before showAd for any ad to appear.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 闪屏广告
 */
public class StartupAdHelper {
    // 广告图片类型：gif 或 png
    static final String EXT_GIF = "gif";
    static final String EXT_PNG = "png";

    // 广告图片本地缓存
    static final ImageDownloader imageCache = new ImageDownloader();

    private static final String AD_URL = "https://sdk-api.example/openapiv2/startupAd-index.html";

    /**
     * isSuccess accepts only code 200 with a non-null body. parse then appends one AdItem per
     * object entry of "result".
     */
    static class StartupAdResponse implements ResponseModel {
        List<AdItem> ads = new ArrayList<>();

        static class AdItem {
            String id;
            String activityId;
            String image;
            JSONObject enter;   // 详情落地页

            /**
             * Set by cacheImages. While it is empty, showAd skips this ad and lets the startup
             * flow continue.
             */
            String path;        // 图片路径：gif 为本地路径，png 为图片地址
            /**
             * Set by showAd before its dialog opens, so a later call falls through to proceed().
             */
            boolean shown;      // 该广告是否已经展示过

            AdItem(String id, String activityId, String image, JSONObject enter) {
                this.id = id;
                this.activityId = activityId;
                this.image = image;
                this.enter = enter;
            }

            void setPath(String path) {
                this.path = path;
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return code == 200 && json != null;
        }

        @Override
        public void parse(JSONObject json) {
            // A missing or non-array "result" gives null, so the loop below never runs and ads
            // stays empty.
            final JSONArray adsJson = json.optJSONArray("result");
            for (int i = 0; adsJson != null && i < adsJson.length(); i++) {
                final JSONObject adJson = adsJson.optJSONObject(i);
                // Entries that are not objects are skipped. optString returns "" for absent
                // fields, so image is never null.
                if (adJson != null) {
                    ads.add(new AdItem(
                            adJson.optString("id"),
                            adJson.optString("activity_id"),
                            adJson.optString("image"),
                            adJson.optJSONObject("enter")
                    ));
                }
            }
        }
    }

    /**
     * 加载广告。
     */
    public static void loadAds() {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);

        Request.post().api(AD_URL).body(params).execute(StartupAdResponse.class, new AlListener<StartupAdResponse>() {
            @Override
            public void onFinished(AlResult<StartupAdResponse> result) {
                // Only a successful 200 result replaces the list. Any failure leaves the previous
                // list, which starts out empty.
                if (result.success() && result.code() == 200) {
                    // The static list is replaced before cacheImages gets the same list, so the
                    // indexes used there match StartupAdHelper.ads even as items are removed.
                    ads = result.data().ads;
                    // 下载图片
                    cacheImages(ads);
                }
            }
        });
    }

    /**
     * Shared by loadAds, which fills it, cacheImages, which sets paths and prunes items, and
     * showAd, which reads index 0.
     */
    static List<StartupAdResponse.AdItem> ads = new ArrayList<>();

    /**
     * 展示第一个广告图片，关闭后继续后续流程
     */
    public static void showAd(Activity activity) {
        // Only the first ad is ever considered. If it is skipped, the rest of the list is not
        // tried.
        if (ads.size() <= 0 || TextUtils.isEmpty(ads.get(0).path) || ads.get(0).shown) {
            SdkProvider.getInstance().startupFlow().proceed();
            return;
        }
        // 温馨提示：为了避免闪屏广告被展示多次，广告被仅被展示过之前做出标记
        ads.get(0).shown = true;
        SpecialShapedDialog dialog = new SpecialShapedDialog(
                activity,
                "about:blank",
                2,
                new AbsDialog.Builder()
                        .layout(Res.layout("m4399_ope_special_shaped_dialog"))
                        .theme(Res.style(
                                "m4399.Operate.Theme.Dialog.Content.Translucent"))
        );
        // The startup flow continues only after the user closes the ad, not when it opens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().startupFlow().proceed();
            }
        });
        dialog.show();
    }

    /**
     * The file index is the position after removals. Example: for [x.jpg, y.gif], x is removed and
     * i drops to -1 then rises to 0, so y gets "0_shaped.gif" under the special_shaped folder.
     */
    private static void cacheImages(List<StartupAdResponse.AdItem> ads) {
        for (int i = 0; i < ads.size(); i++) {
            final String url = ads.get(i).image;
            // The suffix test is case-sensitive, so an image ending in "GIF" or "PNG" falls into
            // the removal branch.
            if (url.endsWith(EXT_GIF)) {
                String external = AlContext.appContext().getExternalFilesDir(null).getAbsolutePath();
                String dir = SdkFileIO.join(external, "special_shaped");
                String file = i + "_shaped.gif";
                String path = SdkFileIO.join(dir, file);
                imageCache.downloadFile(path, url);
                StartupAdHelper.ads.get(i).setPath(path);
            } else if (url.endsWith(EXT_PNG)) {
                // For png, path keeps the remote address instead of a local file.
                imageCache.loadImage(url);
                StartupAdHelper.ads.get(i).setPath(url);
            } else {
                StartupAdHelper.ads.remove(i);
                // 移除后下一项移到当前位置
                i--;
            }
        }
    }
}
