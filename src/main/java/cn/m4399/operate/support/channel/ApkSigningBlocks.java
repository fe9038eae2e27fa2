/*
 * Reads the APK Signing Block from an open APK file without loading the whole archive.
 * findSigningBlock first finds the ZIP End of Central Directory record near the end of the file to
 * learn where the central directory starts. It then checks the footer just before that point,
 * reads the full block and compares its leading size with the footer's. readBlocks walks the
 * block's length-prefixed pairs into an ordered map from id to value, and any mismatch in
 * structure raises SignatureBlockException.
 */
package cn.m4399.operate.support.channel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the APK Signing Block (v2 scheme), which sits just before the ZIP central directory, and
 * splits it into its id-value pairs. All numbers in the file are little-endian. Positions are
 * moved through Buffer, whose methods exist on every Java and Android version.
 */
final class ApkSigningBlocks {
    /**
     * Charset of the values stored in the block (UTF-8).
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Fixed size of the EOCD record without its trailing comment; the two offsets below count from
     * the start of the record.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_CD_OFFSET = 16;
    private static final int EOCD_COMMENT_LENGTH = 20;
    private static final int MAX_COMMENT_LENGTH = 0xffff;
    // "APK Sig Block 42", read as two little-endian longs.
    private static final long BLOCK_MAGIC_LO = 0x20676953204b5041L;
    private static final long BLOCK_MAGIC_HI = 0x3234206b636f6c42L;
    // size of block (8), magic (16)
    private static final int BLOCK_FOOTER_SIZE = 24;

    private ApkSigningBlocks() {
    }

    /**
     * Returns the whole block (in a heap buffer, little-endian) and its offset in the file.
     */
    static Pair<ByteBuffer, Long> findSigningBlock(FileChannel apk) throws IOException {
        long cdOffset = findCentralDirectoryOffset(apk);
        // The footer and the leading 8-byte size field must both fit before the central directory.
        if (cdOffset < BLOCK_FOOTER_SIZE + 8) {
            throw new SignatureBlockException("APK too small for APK Signing Block");
        }

        ByteBuffer footer = read(apk, cdOffset - BLOCK_FOOTER_SIZE, BLOCK_FOOTER_SIZE);
        if (footer.getLong(8) != BLOCK_MAGIC_LO || footer.getLong(16) != BLOCK_MAGIC_HI) {
            throw new SignatureBlockException("No APK Signing Block before ZIP Central Directory");
        }

        // The size fields count the block without the leading size field itself.
        long blockSize = footer.getLong(0);
        // Below the footer size, the block could not hold its own footer. Above Integer.MAX_VALUE
        // - 8, the total would not fit in an int-sized buffer.
        if (blockSize < BLOCK_FOOTER_SIZE || blockSize > Integer.MAX_VALUE - 8) {
            throw new SignatureBlockException("APK Signing Block size out of range: " + blockSize);
        }
        // Example: a footer size of 4088 gives a total of 4096 bytes, which start 4096 bytes
        // before the central directory.
        int totalSize = (int) (blockSize + 8);
        long blockOffset = cdOffset - totalSize;
        if (blockOffset < 0) {
            throw new SignatureBlockException("APK Signing Block offset out of range: " + blockOffset);
        }

        ByteBuffer block = read(apk, blockOffset, totalSize);
        // The same size is stored at both ends of the block, so a mismatch means the offsets or
        // the file do not agree.
        if (block.getLong(0) != blockSize) {
            throw new SignatureBlockException("APK Signing Block sizes in header and footer do not match");
        }
        return Pair.of(block, blockOffset);
    }

    /**
     * Splits the block into id-value pairs, each value a slice of the block (so it shares the
     * block's array). Each pair is: length (8, covers id and value), id (4), value.
     */
    static Map<Integer, ByteBuffer> readBlocks(ByteBuffer signingBlock) {
        // Pairs lie between the leading 8-byte size field and the 24-byte footer; for example, in
        // a 4096-byte block they fill bytes 8 to 4072.
        ByteBuffer pairs = slice(signingBlock, 8, signingBlock.capacity() - BLOCK_FOOTER_SIZE);
        Map<Integer, ByteBuffer> blocks = new LinkedHashMap<>();
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) {
                throw new SignatureBlockException("Insufficient data to read size of pair");
            }
            long length = pairs.getLong();
            // At least 4 bytes are needed for the id, and a length above remaining would run past
            // the end of the pairs.
            if (length < 4 || length > pairs.remaining()) {
                throw new SignatureBlockException("Pair size out of range: " + length);
            }
            // next is computed before the id is read, because length covers the id as well as the
            // value.
            int next = pairs.position() + (int) length;
            int id = pairs.getInt();
            // A repeated id replaces the earlier value but keeps its first place in the order, as
            // LinkedHashMap does.
            blocks.put(id, slice(pairs, pairs.position(), next));
            ((Buffer) pairs).position(next);
        }
        return blocks;
    }

    /**
     * Reads the End of Central Directory record, searched from the end over any comment length.
     */
    private static long findCentralDirectoryOffset(FileChannel apk) throws IOException {
        long fileSize = apk.size();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new SignatureBlockException("APK too small for ZIP End of Central Directory");
        }
        // The record plus its longest possible comment of 65535 bytes is the most that can sit at
        // the end, so only that tail is read.
        int tailSize = (int) Math.min(fileSize, EOCD_MIN_SIZE + MAX_COMMENT_LENGTH);
        ByteBuffer tail = read(apk, fileSize - tailSize, tailSize);
        // Tries comment lengths from 0 upward, which means record positions from the end backward.
        // A signature counts only when its stored comment length matches, so signature bytes
        // inside a comment are not taken for the record.
        for (int commentLength = 0; commentLength <= tailSize - EOCD_MIN_SIZE; commentLength++) {
            int eocd = tailSize - EOCD_MIN_SIZE - commentLength;
            if (tail.getInt(eocd) == EOCD_SIGNATURE
                    && (tail.getShort(eocd + EOCD_COMMENT_LENGTH) & 0xffff) == commentLength) {
                // The offset is an unsigned 32-bit field widened by the mask; for example,
                // 0xFFFFFFF0 becomes 4294967280 rather than a negative number.
                return tail.getInt(eocd + EOCD_CD_OFFSET) & 0xffffffffL;
            }
        }
        throw new SignatureBlockException("No ZIP End of Central Directory record");
    }

    private static ByteBuffer read(FileChannel apk, long offset, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // Reads at an absolute file position, so the channel's own position is left alone. A
            // short read just loops until the buffer is full.
            if (apk.read(buffer, offset + buffer.position()) < 0) {
                throw new SignatureBlockException("Unexpected end of APK");
            }
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer source, int start, int end) {
        // duplicate leaves the source's position and limit unchanged. Index 0 of the slice is
        // start, and the byte order has to be set again because slice resets it to big-endian.
        ByteBuffer copy = source.duplicate();
        ((Buffer) copy).limit(end);
        ((Buffer) copy).position(start);
        return copy.slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
