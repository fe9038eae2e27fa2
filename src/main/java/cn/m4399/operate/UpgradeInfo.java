/*
 * Holds the read-only result of an update check: the status code, release details and the download
 * details of either a full apk or a patch. The fields are protected, with no setters or
 * constructor shown, so subclasses or same-package code fill them. Each public method returns one
 * field, except upgradeSize and havePreparedFile, which pick or combine values.
 */
package cn.m4399.operate;

public class UpgradeInfo {
    /**
     * 当前已是最新版本，无需更新.
     */
    public static final int STATUS_UP_TO_DATE = 10501;
    /**
     * 服务未启用.
     */
    public static final int STATUS_SERVICE_DISABLED = 610;
    /**
     * 已发现当前存在新版本.
     */
    public static final int STATUS_NEED_UPGRADE = 200;
    /**
     * 仅自动检测更新.
     */
    public static final int STATUS_AUTO_CHECK_ONLY = 199;
    /**
     * 下载 apk 文件的更新类型.
     */
    public static final int UPGRADE_TYPE_APK = 0;
    /**
     * 下载 patch 文件的更新类型.
     */
    public static final int UPGRADE_TYPE_PATCH = 1;

    protected int code;
    protected String message;
    protected String title;

    protected long dateline;

    protected String upgradeMsg;
    protected boolean compel;

    protected String patchVersionName;
    protected String apkVersionName;
    protected int apkVersionCode;

    protected String apkMd5;
    /**
     * This is a text size, separate from the byte count in apkSizeByte that upgradeSize uses.
     */
    protected String apkSize;
    protected long apkSizeByte;
    protected String apkUrl;

    protected String patchMd5;
    protected String patchUrl;
    /**
     * This is a text size, separate from patchSizeByte, which upgradeSize returns for patch
     * updates.
     */
    protected String patchSize;
    protected long patchSizeByte;
    protected String patchTempFilePath;

    protected String apkTempFilePath;
    protected String patchPrepared;
    protected boolean apkPrepared;
    protected boolean patchReady;
    /**
     * This single path is what tempFilePath() returns, apart from the separate apk and patch temp
     * paths.
     */
    protected String tempFilePath;

    /**
     * upgradeSize compares this only with UPGRADE_TYPE_PATCH, so any other value, including
     * UPGRADE_TYPE_APK, counts as an apk update there.
     */
    protected int upgradeType;

    protected String wapUrl;

    protected boolean gameBoxUpgrade;
    protected boolean gameBoxButtonVisibility;


    /**
     * @return 本次检测的状态码
     * @see #STATUS_UP_TO_DATE
     * @see #STATUS_NEED_UPGRADE
     * @see #STATUS_AUTO_CHECK_ONLY
     * @see #STATUS_SERVICE_DISABLED
     */
    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * @return 该版本的发布时间
     */
    public long dateline() {
        return dateline;
    }

    /**
     * @return 该版本是否是强制更新
     */
    public boolean isCompel() {
        return compel;
    }

    public String apkMd5() {
        return apkMd5;
    }

    public String apkSize() {
        return apkSize;
    }

    public long apkSizeByte() {
        return apkSizeByte;
    }

    /**
     * @return 完整安装包的下载地址
     */
    public String apkUrl() {
        return apkUrl;
    }

    public String patchMd5() {
        return patchMd5;
    }

    /**
     * @return 增量包的下载地址
     */
    public String patchUrl() {
        return patchUrl;
    }

    public String patchSize() {
        return patchSize;
    }

    public long patchSizeByte() {
        return patchSizeByte;
    }

    /**
     * @return 更新包的存放路径
     */
    public String tempFilePath() {
        return tempFilePath;
    }

    public int upgradeType() {
        return upgradeType;
    }

    public String apkVersionName() {
        return apkVersionName;
    }

    public int apkVersionCode() {
        return apkVersionCode;
    }

    /**
     * @return 此次更新的内容介绍
     */
    public String upgradeMsg() {
        return upgradeMsg;
    }

    /**
     * @return 更新包的大小
     */
    public float upgradeSize() {
        // Picks the byte count that matches the update type and widens it to float; e.g. type 1
        // with patchSizeByte 2048 returns 2048.0, while type 0 returns apkSizeByte.
        return upgradeType == UPGRADE_TYPE_PATCH ? patchSizeByte : apkSizeByte;
    }

    /**
     * @return 是否已经提前准备好了更新安装包
     */
    public boolean havePreparedFile() {
        // True when either the apk flag or the patch flag is set.
        return (apkPrepared || patchReady);
    }

    /**
     * @return 是否是游戏盒子的更新.
     */
    public boolean gameBoxUpgrade() {
        return gameBoxUpgrade;
    }

    /**
     * @return 是否显示游戏盒子的更新按钮.
     */
    public boolean gameBoxButtonVisibility() {
        return gameBoxButtonVisibility;
    }

    public String wapUrl() {
        return wapUrl;
    }
}
