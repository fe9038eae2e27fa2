/*
 * Shows a dialog that previews a recorded video and lets the user share it to the game-store app
 * or to one of two messaging apps. `show8` stores the video path in a static field and looks up
 * its database record; a null record means the video has no row yet. Sharing first makes sure a
 * record exists. It asks `VideoStorage` to build one in the background, re-queries after 500 ms,
 * and only then shares. For the store app, the path continues through a remote share config and a
 * minimum-duration check before publish intents are built. The caller's listener receives OK or
 * BAD. On success, `removeByKey` is also called for new or cloud records.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.ScreencapConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Needs API 21 or later. `model` and `queried` are per instance and change while a share is
 * pending.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PublishDialog extends ActionDialog {
    /**
     * Explicit activity class names paired with the two messaging packages in `launchShare`;
     * `sendIntent` addresses them directly through a `ComponentName`.
     */
    private static final String WECHAT_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String QQ_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";

    /**
     * Minimum store-app versions. Below the first, the store app is only opened. Below the second,
     * on Android R and later, it is also only opened, because content URIs are required there.
     */
    private static final String MIN_GAME_BOX_VERSION = "6.7.0";
    private static final String MIN_FILE_PROVIDER_VERSION = "6.8.0";

    /**
     * The record for `sVideoPath`. It stays null until a row exists, and is reassigned by the
     * re-query in `launchShare`.
     */
    private StorageModel model;
    private final AlListener<Void> listener;
    /**
     * Set once this dialog has started thumbnail generation. It prevents a second generation,
     * turns on the re-query, and marks the record as created here, so a too-short video's row may
     * be deleted.
     */
    private boolean queried;
    /**
     * Static, so the most recent `show8` call decides which video every dialog instance works on.
     */
    private static String sVideoPath;

    /**
     * Sets the owner activity because `initViews` and `sendIntent` read it back through
     * `getOwnerActivity()`.
     */
    PublishDialog(@NonNull Activity ctx, StorageModel model, AlListener<Void> listener) {
        super(ctx, new AbsDialog.Builder().width(Res.dimen("m4399_ope_dialog_width_304"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(Res.layout("m4399_record_publish_dialog")));
        this.model = model;
        this.listener = listener;
        setOwnerActivity(ctx);
    }

    /**
     * Entry point. The wrapper listener forwards every result first, then tidies storage on
     * success.
     */
    public static void show8(@NonNull final Activity ctx, String path, final AlListener<Void> listener) {
        sVideoPath = path;
        final StorageModel model = container().storage.findByKey(sVideoPath);
        // Captured at open time. Later re-queries that set `model` in the dialog do not change
        // this flag or the `model` captured here.
        final boolean isNew = null == model;
        PublishDialog dialog = new PublishDialog(ctx, model, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                listener.onFinished(result);
                // When `isNew` is true, `model` is null, and short-circuiting keeps `model.type`
                // from being read.
                if (result.success() && (isNew || model.type == StorageModel.TYPE_CLOUD)) {
                    container().storage.removeByKey(sVideoPath);
                }
            }
        });
        dialog.show();
        EventReporter.report(65);
    }

    private static RecordContainer container() {
        return RecordContainer.getInstance();
    }

    /**
     * Builds the three channels in a fixed order: store, first messaging app, second messaging
     * app.
     */
    private void setupChannels(final Activity ctx, GridView gv) {
        ArrayList<ShareChannelHolder.ShareChannel> channels = new ArrayList<>();
        channels.add(new ShareChannelHolder.ShareChannel(Res.getString(Res.string("m4399_ope_share_game_store")),
                Res.drawable("m4399_ope_share_gamebox_icon")));

        channels.add(new ShareChannelHolder.ShareChannel(Res.getString(Res.string("m4399_ope_share_qq")),
                Res.drawable("m4399_ope_share_qq_icon")));
        channels.add(new ShareChannelHolder.ShareChannel(Res.getString(Res.string("m4399_record_publish_wechat")),
                Res.drawable("m4399_ope_share_weixin")));

        // One row: the column count equals the channel count, which is 3.
        gv.setNumColumns(channels.size());
        final int layout = Res.layout("m4399_ope_share_channel_item");
        final AlAdapter<ShareChannelHolder.ShareChannel> adapter = new AlAdapter<>(
                gv, channels, ShareChannelHolder.class, layout);
        gv.setAdapter(adapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // No sharing at all without a network; the dialog stays open after the toast.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                    return;
                }

                ShareChannelHolder.ShareChannel channel = (ShareChannelHolder.ShareChannel)
                        adapterView.getAdapter().getItem(position);

                // Channels are identified by comparing the localized title strings, so each title
                // must be distinct and must match the strings used when the list is built.
                if (channel.title.equals(Res.getString(Res.string("m4399_ope_share_game_store")))) {
                    if (AlChecker.isGameBoxInstalled()) {
                        shareToGameBox(ctx);
                    } else {
                        new GameBoxDownloader().downloadGameBoxByRes(ctx,
                                false, Res.string("m4399_ope_game_box_from_publish"));
                    }
                } else if (channel.title.equals(Res.getString(Res.string("m4399_ope_share_qq")))) {
                    if (AlChecker.isQQInstalled()) {
                        launchShare(ctx, "com.tencent.mobileqq", QQ_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_qq_worn"));
                    }
                } else if (channel.title.equals(Res.getString(Res.string("m4399_record_publish_wechat")))) {
                    if (AlChecker.isWechatInstalled()) {
                        launchShare(ctx, "com.tencent.mm", WECHAT_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    /**
     * Opens or publishes to the store app, depending on its installed version and the fetched
     * share config.
     */
    private void shareToGameBox(final Activity activity) {
        // Numeric comparison part by part: "6.10.0" sorts after "6.7.0".
        if (ActionHelper.compareVersion(App.gameBoxVersionName(), MIN_GAME_BOX_VERSION) >= 0) {
            // Nothing happens if the config fetch fails. The dialog stays open and the listener is
            // not called.
            ScreencapConfig.fetch(new AlListener<ScreencapConfig.ScreencapResult>() {
                @Override
                public void onFinished(AlResult<ScreencapConfig.ScreencapResult> result) {
                    if (result.success()) {
                        // With no record yet, `launchShare` generates one. After the delay it
                        // calls this method again with `model` set.
                        if (null == model) {
                            // 打开GameBox
                            launchShare(activity, "com.m4399.gamecenter", "");
                            return;
                        }
                        // Milliseconds to whole seconds, rounded: 4600 ms gives 4.6, which becomes
                        // 5. The result is compared with the config's minimum share time.
                        final int duration = Math.round(model.duration / 1000f);
                        if (duration < result.data().shareTime) {
                            ActivityExt.toast(result.data().shareTips);

                            // 删除视频记录
                            if (queried) {
                                // Removes only the database row. Video and thumbnail files stay
                                // because `deleteFiles` is false.
                                container().storage.delete(model, false);
                            }
                            return;
                        }

                        // Only reached with a record present and a duration at or above the
                        // minimum.
                        shareVideo(activity, "com.m4399.gamecenter", duration);
                    }
                }
            });
        } else {
            // 打开GameBox
            // 6.7.0 版本以下提示
            new GameBoxIntentBuilder().setTraceResource(Res.string("m4399_ope_game_box_from_publish"))
                    .launch(activity);
        }
    }

    // 生成缩略图后再分享
    private void launchShare(final Activity activity, final String packageName, final String className) {
        // Generation runs at most once per dialog; the record is stored as local.
        if (null == model && !queried) {
            queried = true;
            // 生成缩略图
            container().storage.generateThumbnails(sVideoPath, StorageModel.TYPE_LOCAL);
        }

        // Gives the background task 500 ms to insert the row. If it has not finished, the re-query
        // finds nothing and the tap does nothing, so the user has to tap again.
        container().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 重新查询
                if (queried) {
                    model = container().storage.findByKey(sVideoPath);
                }

                // Still no record, for example because generation failed or was slow: give up
                // silently.
                if (null == model) {
                    return;
                }

                // The store app goes back through `shareToGameBox` for its version and duration
                // checks. The messaging apps get a plain send intent.
                if (packageName.equals("com.m4399.gamecenter")) {
                    shareToGameBox(activity);
                } else {
                    // 分享
                    sendIntent(packageName, className);
                }
            }
        }, 500L);
    }

    /**
     * Builds the store app's publish intent from the icon, video and thumbnail, plus the file size
     * and duration in seconds.
     */
    private void shareVideo(final Activity activity, String packageName, final int duration) {
        String icon = ensureIconFile();
        final StorageModel m = model;
        String video = m.videoPath;
        String thumbnail = m.thumbnailPath;
        // On Android R and later, plain paths are replaced with content URIs. Below R, the raw
        // file paths are passed as they are.
        if (Device.SDK_INT >= Build.VERSION_CODES.R) {
            // FileProvider 版本判断
            if (ActionHelper.compareVersion(App.gameBoxVersionName(), MIN_FILE_PROVIDER_VERSION) < 0) {
                // 打开GameBox
                // 6.8.0 版本以下提示
                new GameBoxIntentBuilder().setTraceResource(Res.string("m4399_ope_game_box_from_publish"))
                        .launch(activity);
                return;
            }
            String packageName2 = activity.getApplicationInfo().packageName;
            // The authority is the app package, the configured authority and ".FileProvider"
            // joined by dots; for example "com.example.game" and "rec" give
            // "com.example.game.rec.FileProvider".
            String authority = packageName2 + "." + AlContext.options().authority + ".FileProvider";
            Uri iconUri = android.support.v4.content.FileProvider.getUriForFile(activity, authority, new File(icon));
            Uri videoUri = android.support.v4.content.FileProvider.getUriForFile(activity, authority, new File(m.videoPath));
            Uri thumbnailUri = android.support.v4.content.FileProvider.getUriForFile(activity, authority, new File(thumbnail));
            // Grants read access to the receiving package for each URI, so it can open them.
            activity.grantUriPermission(packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, thumbnailUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // From here on, the three strings carry URIs instead of paths.
            icon = String.valueOf(iconUri);
            video = String.valueOf(videoUri);
            thumbnail = String.valueOf(thumbnailUri);
        }
        // 打开GameBox
        new GameBoxIntentBuilder().setTraceResource(Res.string("m4399_ope_game_box_from_publish"))
                .withVideoPublish(icon, video, thumbnail, fileSize(m.videoPath),
                        duration)
                .start(activity, listener, Res.string("m4399_ope_game_box_from_publish"));
        EventReporter.report(104);
    }

    /**
     * Reports success before the send activity is started, so an outcome in the target app is
     * never reported.
     */
    private void sendIntent(String packageName, String className) {
        // 直接调用 成功
        listener.onFinished(AlResult.OK);

        Uri uri = Uri.fromFile(new File(model.videoPath));
        if (Device.SDK_INT >= Build.VERSION_CODES.N) {
            String packageName2 = getOwnerActivity().getApplicationInfo().packageName;
            String authority = packageName2 + "." + AlContext.options().authority + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(model.videoPath));
        }

        // Sends one video stream explicitly to the given package and activity class, not through a
        // chooser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        intent.setComponent(new ComponentName(packageName, className));
        // Started from the SDK provider's current activity, not from this dialog's owner.
        SdkProvider.getInstance().getActivity().startActivity(intent);

        EventReporter.report(packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    /**
     * Writes the top task's app icon once into op_video; later calls reuse the existing file. The
     * name is the SDK program name plus "icon.jpg" although the data is PNG.
     */
    private String ensureIconFile() {
        Context context = AlContext.appContext();
        String subDir = SdkFileIO.join(context.getExternalFilesDir(null).getAbsolutePath(),
                "op_video");
        String filename = AlContext.options().sdkProgramName + "icon.jpg";
        String path = SdkFileIO.join(subDir, filename);
        // Once the file exists, it is returned without being rewritten.
        if (!SdkFileIO.accessible(path)) {
            try {
                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                // Takes the icon of the package owning the top activity of the most recent task.
                // Any failure is only logged, and the path is still returned.
                ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
                ComponentName component = taskInfo.topActivity;
                String packageName = component.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                Drawable drawable = applicationInfo.loadIcon(packageManager);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                File fio = new File(path);

                FileOutputStream fileOutputStream = new FileOutputStream(fio);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Returns 0 when the file cannot be opened or read.
     */
    private long fileSize(String path) {
        long size = 0;
        try (InputStream inputStream = new FileInputStream(path)) {
            size = inputStream.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    protected void initViews() {
        // Closing reports BAD to the listener before dismissing.
        setOnClick(Res.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinished(AlResult.BAD);
                PublishDialog.this.dismiss();
            }
        });

        GridView gv = findViewById(Res.id("m4399_ope_share_gv_channel"));
        ImageView iv = findViewById(Res.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable displayBitmap = null;

        // Known videos use the stored thumbnail file. New ones take a frame straight from the
        // video.
        if (model != null) {
            //使用圆角化bitmap生成装置
            displayBitmap = RoundedBitmapDrawableFactory.create(
                    getOwnerActivity().getResources(), model.thumbnailPath);
        } else {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(sVideoPath);
                // The time is in microseconds, so 500 means 0.5 ms into the video.
                Bitmap bitmap = metaRetriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                displayBitmap = RoundedBitmapDrawableFactory.create(
                        getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    metaRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (displayBitmap != null) {
            // Rounding is applied only if a drawable was made. Otherwise the image view is cleared
            // with null.
            displayBitmap.setCornerRadius(DensityUtils.dpToPx(12f));
        }
        iv.setImageDrawable(displayBitmap);

        // Channel clicks are wired last, after the preview is set.
        setupChannels(getOwnerActivity(), gv);
    }
}
