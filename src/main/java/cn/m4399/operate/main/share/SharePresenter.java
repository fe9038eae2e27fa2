/*
 * Drives the share flow between a ShareView and ShareModel. showShareDialog shows a loading dialog
 * while it fetches the share entity, then either toasts the result message or opens
 * ShareDialogFragment inside OperateActivity with the entity as an argument. The instance methods
 * hand uploading and opening a target to the view and report model results back to it. A
 * successful upload calls onUploaded and then showItems, and a gallery save shows the entity's own
 * success or failure text.
 */
package cn.m4399.operate.main.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ProgressDialog;

public class SharePresenter {
    private final ShareView callback;

    public SharePresenter(ShareView view) {
        callback = view;
    }

    /**
     * Static, so it needs no presenter. The dialog is dismissed first thing in the callback, so it
     * closes on failure as well as success.
     */
    public static void showShareDialog(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity,
                Res.string("m4399_ope_loading"));
        dialog.show();

        ShareModel.fetchShareEntity(new AlListener<ShareModel.ShareEntity>() {
            @Override public void onFinished(AlResult<ShareModel.ShareEntity> result) {
                dialog.dismiss();

                ShareModel.ShareEntity entity = result.data();
                // An entity that has no internal or external pictures and no internal or external
                // details is treated as a failure too, and the result message is shown instead of
                // the dialog.
                if (!result.success()
                        || (entity.picsInternal.size() <= 0 && entity.picsExternal.size() <= 0
                        && entity.detailsInternal.size() <= 0
                        && entity.detailsExternal.size() <= 0)) {
                    ActivityExt.toast(result.message());

                    return;
                }

                AbsActivity.Launcher(activity, OperateActivity.class)
                        .fragment(ShareDialogFragment.class)
                        .arg(ShareDialogFragment.shareEntityKey, entity)
                        .start();
            }
        });
    }

    /**
     * 交给 view 处理分享内容, 成功后通知 view 并展示分享项
     */
    void uploadShare(final ShareModel.ShareEntity shareEntity) {
        callback.uploadShare(shareEntity, new AlListener<Void>() {
            @Override public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    callback.onUploaded(shareEntity);
                    // The detail lists are not passed, so the items shown come from the internal
                    // and external picture lists alone.
                    callback.showItems(shareEntity, shareEntity.picsInternal,
                            shareEntity.picsExternal);
                }
            }
        });
    }

    /**
     * Hands the entity to the view for upload without reacting to the outcome.
     */
    void submitShare(AbsFragment fragment, ShareModel.ShareEntity entity) {
        callback.uploadShare(entity, new AlListener<Void>() {
            @Override public void onFinished(AlResult<Void> result) {
            }
        });
    }

    void saveBitmap(String picUrl, Bitmap bitmap) {
        // 生成bitmap前, 删除上次生成的bitmap
        ShareModel.clearPictures();

        // Save the new bitmap
        ShareModel.savePicture(picUrl, bitmap);
    }

    void saveToGallery(Context context, Bitmap bitmap, final ShareModel.ShareEntity shareEntity) {
        ShareModel.saveToGallery(context, bitmap, shareEntity.url,
                new AlListener<Void>() {
                    @Override public void onFinished(AlResult<Void> result) {
                        callback.showMessage(
                                result.success() ? shareEntity.saveSuccess : shareEntity.saveFail);
                    }
                });
    }

    void openShareTarget(String taget, ShareModel.ShareEntity entity) {
        callback.openShareTarget(taget, entity);
    }
}
