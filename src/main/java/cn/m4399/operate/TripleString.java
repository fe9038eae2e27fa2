/*
 * Immutable holder for three strings, declared non-null and exposed as public final fields.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class TripleString {
    public final String first;
    public final String second;
    public final String third;

    public TripleString(@NonNull String first, @NonNull String second, @NonNull String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

}
