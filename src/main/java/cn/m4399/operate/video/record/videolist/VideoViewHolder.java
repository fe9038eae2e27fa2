/*
 * Binds a row's thumbnail and duration text. Thumbnails are looked up by path in the fragment's
 * static LruCache. On a miss the file is decoded with the shared options and put back into the
 * cache. The cache is rebuilt first if onDestroy cleared it.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageModel;

/**
 * Default viewholder for video list.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VideoViewHolder extends AlViewHolder<StorageModel> {

    private ImageView thumbnail;
    private TextView duration;

    @Override
    protected void onBindView(View view) {
        thumbnail = view.findViewById(Res.id("m4399_record_video_thumbnail"));
        duration = view.findViewById(Res.id("m4399_record_video_item_duration"));
    }

    protected void bindItem(int position, StorageModel payload) {
        if (BaseVideoListFragment.thumbnailCache == null) {
            BaseVideoListFragment.createImageCache();
        }

        Bitmap bitmap;
        // A cache miss decodes from file; a hit reuses the cached bitmap.
        if (BaseVideoListFragment.thumbnailCache.get(payload.getThumbnailPath()) == null) {
            bitmap = BitmapFactory.decodeFile(payload.getThumbnailPath(), BaseVideoListFragment.decodeOptions);
        } else {
            bitmap = BaseVideoListFragment.thumbnailCache.get(payload.getThumbnailPath());
        }

        // A null decode result caches nothing and leaves the image view as it was.
        if (bitmap != null) {
            BaseVideoListFragment.thumbnailCache.put(payload.getThumbnailPath(), bitmap);
            thumbnail.setImageBitmap(bitmap);
        }

        // Duration text comes from the storage's formatter.
        duration.setText(RecordContainer.getInstance().storage.formatDuration(payload.getDuration()));
    }

    @Override
    protected void onBindData(int position, Object data) {
        // Routes the adapter's untyped data to bindItem, which subclasses extend.
        bindItem(position, (StorageModel) data);
    }
}
