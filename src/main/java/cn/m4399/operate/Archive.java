/*
 * An immutable record of one cloud archive; data stays null for list entries.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * A game archive in the user's cloud storage. Entries of a list carry no data; get one by its
 * index to read it.
 */
public class Archive {
    public final int index;
    public final String title;
    public final int updateTime;
    @Nullable
    public final String data;

    /**
     * All fields are final, so an entry read with its data is a new Archive rather than an update
     * of a list entry.
     */
    public Archive(int index, String title, int updateTime, @Nullable String data) {
        this.index = index;
        this.title = title;
        this.updateTime = updateTime;
        this.data = data;
    }
}
