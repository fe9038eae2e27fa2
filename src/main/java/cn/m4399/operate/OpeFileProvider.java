package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's own file provider, declared with authority "<package>.operate.FileProvider" (see
 * SdkLint's file provider check); its own class keeps it apart from a host's FileProvider.
 */
public class OpeFileProvider extends FileProvider {
}
