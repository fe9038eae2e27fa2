/*
 * Checks whether a storage path has at least a threshold of free bytes. When it does not, it shows
 * a dialog whose button opens the system storage settings. checkSpace answers the callback at once
 * with OK or BAD, and posts the dialog to the main thread only in the BAD case. The dialog's
 * resume callback later calls hasEnoughSpace again for the same path.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class StorageSpaceChecker {

    // bytes, 1MB
    public static final long MB = 1_000_000L;
    /**
     * 50,000,000 bytes, since MB here is a decimal megabyte.
     */
    public static final long DEFAULT_THRESHOLD = 50 * MB;

    // bytes
    private final long threshold;

    public StorageSpaceChecker() {
        this(DEFAULT_THRESHOLD);
    }

    public StorageSpaceChecker(long threshold) {
        this.threshold = threshold;
    }

    private void showNoSpaceDialog(@NonNull final Activity activity, @NonNull String path) {
        DialogInterface.OnClickListener clean = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction("android.settings.INTERNAL_STORAGE_SETTINGS");
                ActivityExt.start(activity, intent);
            }
        };
        AbsDialog.Builder builder = new AbsDialog.Builder().width(Res.dimen("m4399_dialog_width_medium"))
                .layout(Res.layout("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .positiveButton(Res.string("m4399_ope_video_clean_space"), clean);
        new StorageDialog(this, activity, builder, activity, path).show();
    }

    @SuppressWarnings("all")
    public boolean hasEnoughSpace(@NonNull String path) {
        try {
            StatFs statFs = new StatFs(path);
            long mSize;
            // Before API 18 the int getters are widened to long before multiplying, so the product
            // cannot overflow an int. For example, 4096-byte blocks times 10000 available blocks
            // give 40,960,000 bytes, which is below the default threshold, so the result is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mSize = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            } else {
                mSize = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            }
            if (mSize >= threshold)
                return true;
            else
                return false;

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // If StatFs throws, for example on a path it cannot read, the space counts as enough and
        // no dialog appears.
        return true;
    }

    public void checkSpace(@NonNull final Activity activity, @NonNull final String path, @NonNull AlListener<Void> callback) {
        if (hasEnoughSpace(path))
            callback.onFinished(AlResult.OK);
        else {
            // Posting to the main looper shows the dialog on the UI thread whichever thread
            // checkSpace was called from; the callback gets BAD before the dialog appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNoSpaceDialog(activity, path);
                }
            });

            callback.onFinished(AlResult.BAD);
        }
    }

}
