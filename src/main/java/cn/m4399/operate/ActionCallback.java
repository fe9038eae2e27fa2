/*
 * Single callback interface whose onAction runs with no arguments or result.
 */
package cn.m4399.operate;

public interface ActionCallback {
    void onAction();
}
