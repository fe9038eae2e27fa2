/*
 * Reads id-value entries from an apk's signing block through SigningBlockReader and keeps only the
 * requested ids, always adding CHANNEL_ID. getChannelInfo lazily wraps the CHANNEL_ID bytes in a
 * ChannelConfig and caches it.
 */
package cn.m4399.operate.support.channel;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ChannelReader {
    private static final int CHANNEL_ID = 0x4399ffff;

    /**
     * Holds only ids that were both requested and present in the block; a read error passed to a
     * callback leaves it empty.
     */
    private final Map<Integer, byte[]> idValues = new HashMap<>();
    private ChannelConfig channelInfo = null;

    public ChannelReader(File apkFile) {
        this(apkFile, null, null);
    }

    public ChannelReader(File apkFile, int... ids) {
        this(apkFile, ids, (OnError) null);
    }

    public ChannelReader(File apkFile, int[] ids, OnError onError) {
        try {
            if (apkFile == null || !apkFile.exists()) {
                throw new IllegalArgumentException("apk file is null or not exists");
            }

            Map<Integer, byte[]> channelIdValues = SigningBlockReader.readSigningBlocks(apkFile);
            int[] channelIds;
            if (ids == null) {
                channelIds = new int[]{CHANNEL_ID};
            } else {
                // Copies the caller's ids with one extra slot for CHANNEL_ID, so {a, b} becomes
                // {a, b, CHANNEL_ID}.
                channelIds = Arrays.copyOf(ids, ids.length + 1);
                channelIds[channelIds.length - 1] = CHANNEL_ID;
            }

            for (int channelId : channelIds) {
                byte[] ids1 = channelIdValues.get(channelId);
                if (ids1 != null) {
                    idValues.put(channelId, ids1);
                }
            }
        } catch (SignatureBlockException e) {
            if (onError != null) {
                onError.onError(e);
            } else {
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            // Without a callback, signing block errors are only printed, but any other error,
            // including the missing-file check, propagates.
            if (onError != null) {
                onError.onError(throwable);
            } else {
                throw throwable;
            }
        }

    }

    public ChannelConfig getChannelInfo() {
        if (channelInfo == null) {
            // Built on the first call and reused; the bytes may be null when the block had no
            // channel entry.
            channelInfo = new ChannelConfig(this.getBytesById(CHANNEL_ID));
        }
        return channelInfo;
    }

    public byte[] getBytesById(Integer id) {
        if (id == null) {
            id = CHANNEL_ID;
        }
        return idValues.get(id);
    }

    public Map<Integer, byte[]> getIdValues() {
        return this.idValues;
    }

    public interface OnError {
        void onError(Throwable error);
    }


}
