/*
 * Small file-system helpers built on java.io.File: path joining, existence checks, creating files
 * and folders on demand, deleting single files or whole trees, and reading or rewriting a file's
 * full text. Creation flows downward: write calls touchIfNeed, which calls mkdirsIfNeed for the
 * parent before creating the file, so a write still succeeds when its folders are missing.
 * Failures come back as return values and logs through AlContext.supportLog rather than
 * exceptions.
 */
package cn.m4399.operate.support.persist;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Functional utils for create, delete and rewrite files and folders.
 */
public class SdkFileIO {

    /**
     * Number of bytes, 8192, asked for in each FileInputStream.read call in read(File).
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Appends each path after File.separator, so on Unix-like systems join("a", "b", "c") gives
     * "a/b/c". With no extra paths the base comes back unchanged.
     */
    public static String join(String base, String... paths) {
        StringBuilder joined = new StringBuilder(base);
        if (paths != null)
            for (String path : paths)
                joined.append(File.separator).append(path);
        return joined.toString();
    }

    public static boolean accessible(String pathname) {
        return accessible(new File(pathname));
    }

    public static boolean accessible(File f) {
        return f != null && f.exists() && f.canRead();
    }

    public static boolean touchIfNeed(String dir, String... res) {
        return touchIfNeed(new File(join(dir, res)));
    }

    /**
     * Returns true for any existing path, even a directory. A bare relative name has no parent
     * File, so mkdirsIfNeed(null) returns false and the file is not created.
     */
    public static boolean touchIfNeed(File f) {
        if (f == null)
            return false;
        // Exist, return directly.
        if (f.exists())
            return true;
        // Create file's parent if not present.
        if (!mkdirsIfNeed(f.getParentFile()))
            return false;
        // Then create the file
        boolean ret;
        try {
            ret = f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            AlContext.supportLog.e("Create file error: {0}", e.getMessage());
            ret = false;
        }
        return ret;
    }

    public static boolean mkdirs(File dir, String... subDirs) {
        return mkdirs(dir.getAbsolutePath(), subDirs);
    }

    public static boolean mkdirs(String dir, String... subDirs) {
        return mkdirsIfNeed(join(dir, subDirs));
    }

    /**
     * An existing regular file at this path also counts as success.
     */
    public static boolean mkdirsIfNeed(File dir) {
        if (dir == null)
            return false;
        // Already exist, return directly.
        if (dir.exists())
            return true;
        // Or create it and return result.
        return dir.mkdirs();
    }

    public static boolean mkdirsIfNeed(String dirPath) {
        return !TextUtils.isEmpty(dirPath) && mkdirsIfNeed(new File(dirPath));
    }

    /**
     * A non-empty folder cannot be removed this way; the false result is only logged.
     */
    public static void rm(File f) {
        if (f != null && f.exists()) {
            boolean isDeleted = f.delete();
            AlContext.supportLog.e("Delete file '{0}' success? {1}", f.getAbsoluteFile(), isDeleted);
        }
    }

    public static void rm(String path) {
        rm(new File(path));
    }

    /**
     * Delete specified file and it's children recursively.
     *
     * @param f the file to be deleted.
     */
    public static void rmR(File f) {
        if (f == null || !f.exists())
            return;
        // Simply delete for single file.
        if (f.isFile()) {
            rm(f);
            return;
        }
        // Delete all children at first for a folder.
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                rmR(child);
        // Then delete itself
        rm(f);
    }

    /**
     * Collects the whole file in memory and decodes it with the platform default charset. A
     * missing file gives null. A read error gives whatever was read before it, for example an
     * empty string for a directory, which FileInputStream cannot open.
     */
    public static String read(File f) {
        if (f == null || !f.exists())
            return null;
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            int step;
            while ((step = fin.read(buffer)) != -1) {
                bytes.write(buffer, 0, step);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SdkIO.close(fin);
        }
        return bytes.toString();
    }

    public static String read(String pathname) {
       return read(new File(pathname));
    }

    public static boolean write(File f, String content) {
        if (!touchIfNeed(f)) {
            return false;
        }
        boolean ok;
        Writer w = null;
        try {
            // FileWriter truncates the file first, so the content replaces what was there rather
            // than extending it; it uses the platform default charset.
            w = new BufferedWriter(new FileWriter(f));
            w.write(content);
            ok = true;
        } catch (FileNotFoundException e) {
            AlContext.supportLog.e("File '{0}' to write not found", f.getAbsoluteFile());
            ok = false;
        } catch (IOException e) {
            e.printStackTrace();
            AlContext.supportLog.e("Read file error: {0}", e.getMessage());
            ok = false;
        } finally {
            SdkIO.close(w);
        }
        return ok;
    }

    public static boolean write(String pathname, String content) {
        return write(new File(pathname), content);
    }

    @SuppressLint("SetWorldReadable")
    public static void chmod(String path) {
        File file = new File(path);
        // Passing false as ownerOnly grants read, and below execute, rights to all users; the
        // results are only logged.
        boolean ok = file.setReadable(true, false);
        AlContext.supportLog.v("Set file '{0}' readable success? {1}", path, ok);
        ok = file.setExecutable(true, false);
        AlContext.supportLog.v("Set file '{0}' executable success? {1}", path, ok);

        try {
            // The chmod process is started but not waited on, so its result is not checked.
            Runtime.getRuntime().exec(new String[]{"chmod", "755", path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
