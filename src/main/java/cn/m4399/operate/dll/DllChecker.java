/*
 * Holds only the descriptor type. Its fields are package-private and have no accessors, so code in
 * this package sets and reads them directly.
 */
package cn.m4399.operate.dll;

/**
 * Checks for an external Operate implementation apk.
 */
class DllChecker {

    /**
     * Describes an external implementation apk: what it is built for, where it is and how it is
     * loaded.
     */
    static class ExternalDescriptor {
        String sdk;
        String versionName;
        int versionCode;
        String createdAt;
        String artMd5;
        long artSize;
        String artUrl;
        String implPkg;
        String implClass;
        String workspace;
    }
}
