package cn.m4399.operate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cn.m4399.operate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 682;
  public static final String VERSION_NAME = "3.18.0";
}
