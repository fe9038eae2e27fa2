/*
 * Fixed build settings: a release build type with debugging off, the package name, the lowest
 * supported SDK level and a snapshot version string.
 */
package cn.m4399.operate;

public final class BuildConstants {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String PACKAGE_NAME = "cn.m4399.fv";
    public static final int MIN_SDK_VERSION = 8;
    public static final String SNAPSHOT_VERSION = "1.0.1-SNAPSHOT";
}
