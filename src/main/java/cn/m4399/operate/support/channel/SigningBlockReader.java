/*
 * Opens an APK read-only, locates its signing block through ApkSigningBlocks, and returns each
 * block's bytes keyed by integer ID. Any failure while reading is rethrown as
 * SignatureBlockException, and the finally block closes the file and channel whether or not
 * reading succeeds.
 */
package cn.m4399.operate.support.channel;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class SigningBlockReader {
   private SigningBlockReader() {
   }

   static Map<Integer, byte[]> readSigningBlocks(File apkFile) {
      Map<Integer, ByteBuffer> signatureBlocks = readSigningBlockBuffers(apkFile);
      Map<Integer, byte[]> signatureBytes = new HashMap<>();

      for (Map.Entry<Integer, ByteBuffer> block : signatureBlocks.entrySet()) {
         signatureBytes.put(block.getKey(), copyBytes(block.getValue()));
      }

      return signatureBytes;
   }

   private static Map<Integer, ByteBuffer> readSigningBlockBuffers(File apkFile) {
      if (apkFile == null) {
         throw new IllegalArgumentException("file is null");
      }

      RandomAccessFile apkIn = null;
      FileChannel apkChannel = null;

      Map<Integer, ByteBuffer> blocks;
      try {
         apkIn = new RandomAccessFile(apkFile, "r");
         apkChannel = apkIn.getChannel();
         blocks = ApkSigningBlocks.readBlocks(ApkSigningBlocks.findSigningBlock(apkChannel).first);
      } catch (Exception e) {
         throw new SignatureBlockException(e);
      } finally {
         SdkIO.close(apkIn);
         SdkIO.close(apkChannel);
      }

      return blocks;
   }

   /**
    * Copies the buffer's remaining bytes out of its backing array, shifting position and limit by
    * arrayOffset. For example, offset 4, position 2 and limit 10 copy indices 6 to 14, which is
    * eight bytes. A null buffer gives an empty array.
    */
   private static byte[] copyBytes(ByteBuffer buf) {
      if (buf == null) {
         return new byte[0];
      } else {
         int start = buf.arrayOffset();
         int end = buf.limit();
         return Arrays.copyOfRange(buf.array(), start + buf.position(), start + end);
      }
   }
}
