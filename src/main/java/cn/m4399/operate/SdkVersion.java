/*
 * Fixed version names and codes for this SDK, its native, account and pay components, and its
 * build type.
 */
package cn.m4399.operate;

public final class SdkVersion {
    public static final String VERSION_NAME = "5.9.7";
    public static final int VERSION_CODE = 116;

    public static final String BUILD_TYPE = "release";

    public static final String NATIVE_SDK_VERSION = "2.10.1";
    public static final String ACCOUNT_SDK_VERSION = "4.5.9";
    public static final String PAY_SDK_VERSION = "6.1.3";
}
