/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents and writes them as hex
 * through hex(). equalMd5 compares a file's digest with an expected one. Every failure is printed
 * and reported as an empty string, which equalMd5 treats as a mismatch.
 */
package cn.m4399.operate.support.security;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public final class Sign {
    private Sign() {
    }

    public static String md5(String text) {
        try {
            // A null text throws inside the try, so the result is "".
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * "" when the file cannot be read.
     */
    public static String md5(File file) {
        if (!file.exists()) {
            return "";
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks so a large file is never held whole in memory; update takes
            // only the bytes read, since the last chunk is usually shorter.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path, including the successful return, and copes with in still being
            // null when opening the file failed.
            SdkIO.close(in);
        }
    }

    /**
     * Case is ignored; a file that cannot be read never matches.
     */
    public static boolean equalMd5(String path, String md5) {
        String actual = md5(new File(path));
        // Without the length check an expected value of "" would match a file that could not be
        // read.
        return actual.length() > 0 && actual.equalsIgnoreCase(md5);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0–255 first, so -1 prints as ff instead
            // of a sign-extended value; %02x keeps the leading zero, so 10 prints as 0a.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
