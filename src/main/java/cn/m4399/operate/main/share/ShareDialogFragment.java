/*
 * Shows a share sheet as a fragment whose hosting activity is made into a portrait dialog, with
 * two grids of share channels built from a ShareModel.ShareEntity taken from the fragment
 * arguments. isContentValid loads that entity before initViews builds the grids. Each grid shows
 * its detail items and falls back to its picture items when the details list is empty. Item taps
 * go to a SharePresenter that holds this fragment as its ShareView. uploadShare downloads the
 * share image while a TimeMachine task can time it out. The loaded bitmap and imageMode then shape
 * the explicit intent that openShareTarget starts, and any result from that activity finishes the
 * sheet.
 */
package cn.m4399.operate.main.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.AllowSameURLNetworkImageView;
import cn.m4399.operate.support.network.NetworkImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ShareDialogFragment extends AbsFragment implements ShareView {
    private SharePresenter presenter;
    /**
     * Bundle key under which the caller must put a Serializable ShareEntity; isContentValid reads
     * it back with the same key.
     */
    static String shareEntityKey = "key_share_entity";
    /**
     * Set only by the image transformer in uploadShare, so it stays null until a download
     * succeeds; the "save" item passes it as is to presenter.saveToGallery.
     */
    private Bitmap shareBitmap;
    private GridView internalGrid, externalGrid;
    private ItemAdapter internalAdapter, externalAdapter;
    private ShareModel.ShareEntity shareEntity;
    /**
     * True after a successful image download and false after an empty url, a load error or a
     * timeout; buildShareIntent picks content_type "image" or "game" from it.
     */
    private boolean imageMode;
    /**
     * This and countdownListener are non-null only between startDownloadWatch and
     * dismissAndCancel, which checks both so it stops the watch at most once.
     */
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask countdownListener;

    /**
     * True when at least one picture list has items and both detail lists are empty. For example,
     * an empty detailsInternal and detailsExternal with two picsExternal items gives true, while a
     * single detail item anywhere gives false.
     */
    private boolean hasPicsOnly() {
        return (shareEntity.picsInternal.size() > 0 || shareEntity.picsExternal.size() > 0)
                && shareEntity.detailsInternal.size() <= 0
                && shareEntity.detailsExternal.size() <= 0;
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_share_layout");
    }

    @Override
    protected boolean isContentValid() {
        // shareEntity is loaded here, before the superclass check, because initViews and
        // hasPicsOnly read it; when there are no arguments the field stays null.
        final Bundle data = getArguments();
        if (data != null) {
            shareEntity = (ShareModel.ShareEntity) data.getSerializable(shareEntityKey);
        }
        return super.isContentValid();
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            // Zero animations make the dialog-styled activity close at once instead of sliding
            // away.
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void initViews() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The same zero transition on open, plus a window background drawable, make the host
            // activity look like a dialog over the caller.
            activity.overridePendingTransition(0, 0);
            activity.getWindow().setBackgroundDrawableResource(Res.drawable("m4399_ope_share_dialog_bg"));
            // Force portrait orientation
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The presenter gets this fragment as its view, so its results come back through the
        // ShareView methods below.
        presenter = new SharePresenter(this);
        ((TextView) findView(Res.id("m4399_ope_id_tv_share_title"))).setText(shareEntity.title);

        internalGrid = findView(Res.id("m4399_ope_id_gv_share_internal"));
        // Default show details
        ArrayList<ShareModel.ItemEntity> internalItems = shareEntity.detailsInternal.size() > 0
                ? shareEntity.detailsInternal
                : shareEntity.picsInternal;
        // For example, with detailsInternal empty and three picsInternal items, the internal grid
        // shows those three picture channels.
        internalAdapter = new ItemAdapter(internalGrid, internalItems, ItemViewHolder.class,
                Res.layout("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);

        externalGrid = findView(Res.id("m4399_ope_id_gv_share_external"));
        // Default show details
        ArrayList<ShareModel.ItemEntity> externalItems = shareEntity.detailsExternal.size() > 0
                ? shareEntity.detailsExternal
                : shareEntity.picsExternal;
        externalAdapter = new ItemAdapter(externalGrid, externalItems, ItemViewHolder.class,
                Res.layout("m4399_ope_share_channel_item"));
        externalGrid.setAdapter(externalAdapter);

        // Config dividers
        updateDividerVisibility(shareEntity.picsInternal, shareEntity.picsExternal,
                shareEntity.detailsInternal, shareEntity.detailsExternal);

        final TextView cancel = findView(Res.id("m4399_ope_id_tv_share_cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel just finishes the host activity; onDestroy then restores the orientation.
                finishActivity();
            }
        });

        // Show items first, then submit the pictures task.
        showItems(shareEntity,
                shareEntity.detailsInternal.size() > 0 ? shareEntity.detailsInternal : shareEntity.picsInternal,
                shareEntity.detailsExternal.size() > 0 ? shareEntity.detailsExternal : shareEntity.picsExternal);

        // hasPicsOnly is evaluated when the runnable runs, 300 ms after posting. When only picture
        // items exist, the share is submitted without a tap, because there is no detail menu to
        // choose from.
        cancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasPicsOnly()) {
                    presenter.submitShare(ShareDialogFragment.this, shareEntity);
                }
            }
        }, 300);
    }

    /**
     * Builds an explicit intent for the fixed action and package. It adds the channel, the content
     * type, the image uri (only in image mode with a non-empty url and an attached activity), the
     * share data, and the user id, client id, access token, device id and trace url from
     * SdkProvider.
     */
    private Intent buildShareIntent(String target, String details) {
        final Intent intent = new Intent("com.m4399.gamecenter.action.SHARE");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("content_type", imageMode ? "image" : "game");
        intent.putExtra("to_channel", target);
        if (imageMode) {
            final String imageUrl = shareEntity.url;
            if (!TextUtils.isEmpty(imageUrl) && getActivity() != null) {
                // Same naming rule as ShareModel.savePicture, so the uri points at the file saved
                // there. For example, ".../img/poster" becomes "poster.jpg" and ".../img/pic.png"
                // stays "pic.png".
                String fileName = imageUrl.substring(imageUrl.lastIndexOf("/")).replace("/", "");
                if (!imageUrl.endsWith(".jpg") && !imageUrl.endsWith(".jpeg") && !imageUrl.endsWith(".png")) {
                    fileName = fileName + ".jpg";
                }

                final String separator = File.separator;
                // Same pictures directory that ShareModel.savePicture writes into and
                // clearPictures removes.
                final String parent = AlContext.options().mainDir() + separator + "pictures";
                File filePath = new File(parent + separator + fileName);
                intent.putExtra("image_uri", getShareUri(getActivity(), filePath).toString());
            }
        } else {
            intent.putExtra("shareData", details);
        }
        intent.putExtra("shareData", details);
        SdkProvider provider = SdkProvider.getInstance();
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("client_id", provider.getConfig().basic.clientId);
        intent.putExtra("access_token", provider.getUser().accessToken);
        intent.putExtra("device_id", SdkProvider.getInstance().deviceId());
        intent.putExtra("intent_external_trace",
                new UrlBuilder().appendSegment(getString(Res.string("m4399_ope_share_trace"))).build());
        return intent;
    }

    // Shares the local picture with the GameBox through the FileProvider
    private Uri getShareUri(Context context, File file) {
        Uri shareUri;
        // The authority is the app package plus ".operate.FileProvider";
        // FileProvider.getUriForFile throws IllegalArgumentException when no provider with that
        // authority covers the file's directory.
        shareUri = FileProvider.getUriForFile(context, context.getPackageName() + ".operate.FileProvider", file);
        // A read grant on the content uri lets the receiving package open the picture without any
        // storage permission of its own.
        context.grantUriPermission("com.m4399.gamecenter", shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareUri;
    }

    @Override
    public void showItems(final ShareModel.ShareEntity entity, final ArrayList<ShareModel.ItemEntity> internalItems,
                          final ArrayList<ShareModel.ItemEntity> externalItems) {
        // position indexes the list passed in here, so these lists must be the ones the grid
        // adapters display, which initViews ensures by passing the same detail-or-picture choice.
        internalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                presenter.openShareTarget(internalItems.get(position).func, entity);
            }
        });
        externalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // "make" and "save" are handled locally and return early; every other func,
                // including codes ItemEntity gives no icon, goes to openShareTarget.
                final String func = externalItems.get(position).func;
                if (func.equals("make")) {
                    // 制图，需要进行上传操作。
                    presenter.uploadShare(entity);
                    return;
                }

                if (func.equals("save")) {
                    // 图片分享才有的另存功能
                    presenter.saveToGallery(getContext(), shareBitmap, entity);
                    return;
                }

                presenter.openShareTarget(func, entity);
            }
        });
    }

    @Override
    public void showMessage(String msg) {
        ActivityExt.toast(msg);
    }

    /**
     * 判断上传分享：把远程图片下载到本地再展示在界面上。
     */
    @Override
    public void uploadShare(final ShareModel.ShareEntity entity, final AlListener<Void> listener) {
        // With no image url, BAD is reported at once and no progress dialog or watch is started,
        // so there is nothing to dismiss.
        if (TextUtils.isEmpty(entity.url)) {
            ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
            imageMode = false;
            listener.onFinished(AlResult.BAD);
            return;
        }
        final AllowSameURLNetworkImageView imageView = findView(Res.id("m4399_ope_id_niv"));
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                Res.string("m4399_ope_share_pic_progress"));
        // The watch starts before the request, so a download that never answers is ended by the
        // timeout task.
        startDownloadWatch(progressDialog, imageView, listener);

        NetworkImageLoader loader = NetworkImageLoader.newInstance(3).url(entity.url);
        NetworkImageLoader.Transformer transformer = new NetworkImageLoader.Transformer() {
            @Override
            public Drawable transform(BitmapDrawable drawable) {
                // Runs only on a successful load. The raw bitmap is kept for "save", and an 8 dp
                // rounded, antialiased copy is returned for display.
                shareBitmap = drawable.getBitmap();
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(Res.resource(), shareBitmap);
                roundDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                        Res.resource().getDisplayMetrics()));
                roundDrawable.setAntiAlias(true);
                roundDrawable.setDither(true);

                // The bitmap is saved under the url-derived name first, so both buildShareIntent's
                // image_uri and ShareModel.saveToGallery find the file. After that, OK is
                // reported, the dialog, request and watch are stopped, and the placeholder is
                // hidden.
                presenter.saveBitmap(entity.url, shareBitmap);
                imageMode = true;
                listener.onFinished(AlResult.OK);
                dismissAndCancel(progressDialog, imageView);
                findView(Res.id("m4399_ope_id_ll_placeholder")).setVisibility(View.GONE);

                return roundDrawable;
            }
        };
        // On a load error, the same error toast and BAD result are used as for an empty url or a
        // timeout, and imageMode is cleared.
        loader.transformer(transformer).setOnGetImageErrorListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                imageMode = false;
                listener.onFinished(AlResult.BAD);
                dismissAndCancel(progressDialog, imageView);
            }
        }).into(imageView);
    }

    @Override
    public void onUploaded(ShareModel.ShareEntity entity) {
        // 上传之后显示图片分享的选项。
        internalAdapter = new ItemAdapter(internalGrid, entity.picsInternal, ItemViewHolder.class,
                Res.layout("m4399_ope_share_channel_item"));
        externalAdapter = new ItemAdapter(externalGrid, entity.picsExternal, ItemViewHolder.class,
                Res.layout("m4399_ope_share_channel_item"));
        internalGrid.setAdapter(internalAdapter);
        externalGrid.setAdapter(externalAdapter);
        // Only the internal divider is recomputed, from the picture list alone; the external
        // divider keeps the visibility set in initViews.
        findView(Res.id("m4399_ope_id_share_internal_line")).setVisibility(
                entity.picsInternal.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void openShareTarget(String channel, ShareModel.ShareEntity entity) {
        // The checks run in order: the target app installed, the built intent resolvable, the
        // channel's app installed, then the activity still valid. The first two failures open the
        // downloader instead of sharing, with a different boolean for each.
        if (!AlChecker.isGameBoxInstalled()) {
            new GameBoxDownloader().downloadGameBoxByRes(getActivity(), false,
                    Res.string("m4399_ope_share_trace"));
            return;
        }

        final Intent intent = buildShareIntent(channel, entity.config);
        if (!AlChecker.isIntentSupported(intent)) {
            new GameBoxDownloader().downloadGameBoxByRes(getActivity(), true,
                    Res.string("m4399_ope_share_trace"));
            return;
        }

        // Channels "qq" and "qzone" share one install check, and "wxhy" and "wxpyq" share another,
        // each toasting a tip from the entity on failure; any other channel skips this step.
        switch (channel) {
            case "qq":
            case "qzone":
                if (!AlChecker.isQQInstalled()) {
                    ActivityExt.toast(entity.notQQ);
                    return;
                }
                break;
            case "wxhy":
            case "wxpyq":
                if (!AlChecker.isWechatInstalled()) {
                    ActivityExt.toast(entity.notWeChat);
                    return;
                }
                break;
        }

        if (!AlChecker.isActivityValid(getActivity())) {
            return;
        }

        AlLog.d("Use GameBox Intent, action=[%s]", intent.getAction());
        // Request code 0 is not checked; onActivityResult finishes the sheet for any return.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sheet closes whatever the result code, so returning from the share app always ends
        // the flow.
        finishActivity();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        if (AlChecker.isActivityValid(getActivity())) {
            // Undoes the forced portrait from initViews by applying the orientation from the
            // OperateCenter config to the shared host activity.
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }

        super.onDestroy();
    }

    /**
     * If timeout or error, and then dismiss dialog and cancel network requesting.
     *
     * @param dialog    The dialog to be dismiss.
     * @param imageView The network requesting-able imageView to be stopped.
     */
    public void dismissAndCancel(Dialog dialog, AllowSameURLNetworkImageView imageView) {
        // Reached from the success, load-error and timeout paths; a null dialog is tolerated, and
        // the request is always cancelled.
        if (dialog != null) {
            dialog.dismiss();
        }
        imageView.cancelRequest();
        if (timeMachine != null && countdownListener != null) {
            timeMachine.stop();
            timeMachine.removeTask(countdownListener);
            timeMachine = null;
            countdownListener = null;
        }
    }

    private void updateDividerVisibility(ArrayList<ShareModel.ItemEntity> picInternal,
                                         ArrayList<ShareModel.ItemEntity> picExternal,
                                         ArrayList<ShareModel.ItemEntity> detailInternal,
                                         ArrayList<ShareModel.ItemEntity> detailExternal) {
        // A divider is shown for a side when either its picture list or its detail list has items,
        // since initViews may show either.
        findView(Res.id("m4399_ope_id_share_internal_line")).setVisibility(
                (picInternal.size() > 0 || detailInternal.size() > 0) ? View.VISIBLE : View.GONE);
        findView(Res.id("m4399_ope_id_share_external_line")).setVisibility(
                (picExternal.size() > 0 || detailExternal.size() > 0) ? View.VISIBLE : View.GONE);
    }

    private void startDownloadWatch(final Dialog dialog, final AllowSameURLNetworkImageView imageView,
                                    final AlListener<Void> listener) {
        // The timeout fires when the task's elapsed count reaches its threshold of 10 as counted
        // by this TimeMachine.
        timeMachine = new TimeMachine(1);
        countdownListener = new TimeMachine.AbsoluteConditionTask(10) {
            @Override
            public void onTick(boolean inUi, long tick, long elapses, long remain) {
                if (elapses >= threshold) {
                    // Download timed out
                    ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                    // The image request is cancelled and the watch removed before BAD is reported,
                    // so the task does not keep ticking after the timeout.
                    dismissAndCancel(dialog, imageView);
                    listener.onFinished(AlResult.BAD);
                }
            }
        };
        timeMachine.addTask(countdownListener);
        timeMachine.startNow();
    }
}
