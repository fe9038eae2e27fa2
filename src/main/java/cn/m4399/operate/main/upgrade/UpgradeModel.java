/*
 * Parses the upgrade check response, then tracks the local file. isSuccess accepts only the
 * need-upgrade status, and parse fills the fields. prepare chooses between apk and patch and
 * checks what is already on disk. markLocalReady and useLocalApk move that state forward as the
 * download and the merge finish.
 */
package cn.m4399.operate.main.upgrade;

import android.text.TextUtils;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.security.Sign;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The upgrade check result, with the local state of the downloaded apk or patch.
 */
public class UpgradeModel extends UpgradeInfo implements ResponseModel {
    private String sourceDir;

    public UpgradeModel setCode(int code) {
        this.code = code;
        return this;
    }

    public UpgradeModel setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean isSuccess(int status, JSONObject raw) {
        // Code and message are kept even when the status is refused, so the caller can read the
        // server's reason. org.json gives 0 and an empty string when they are missing.
        code = raw.optInt("code");
        message = raw.optString("message");
        return code == STATUS_NEED_UPGRADE;
    }

    @Override
    public void parse(JSONObject result) {
        title = result.optString("title");
        dateline = result.optLong("dateline");
        upgradeMsg = result.optString("upgrade_msg");
        // Flags are true only for 1; any other value, or a missing key, means false.
        compel = result.optInt("compel") == 1;

        patchVersionName = result.optString("patch_version_name");
        apkVersionName = result.optString("apk_version_name");
        apkVersionCode = result.optInt("apk_version_code");

        apkMd5 = result.optString("apk_md5");
        apkSize = result.optString("apk_size");
        apkSizeByte = result.optLong("apk_size_byte");
        apkUrl = result.optString("apk_url");

        patchMd5 = result.optString("patch_md5");
        patchUrl = result.optString("patch_url");
        patchSize = result.optString("patch_size");
        patchSizeByte = result.optLong("patch_size_byte");

        wapUrl = result.optString("wap_url");
        gameBoxUpgrade = result.optInt("game_box_upgrade") == 1;
        gameBoxButtonVisibility = result.optInt("game_box_button_visibility") == 1;
    }

    /**
     * Sets where the files of this upgrade are, and finds out whether an earlier download of the
     * apk or the patch is already there. The merged apk is written to the patch path without
     * ".patch" (see TaskMerge), which is the apk path.
     */
    void prepare(String sourceDir, String cacheDir) {
        this.sourceDir = sourceDir;
        // Files are named after the apk md5. For example, an md5 of m gives m.apk in cacheDir and
        // m.apk.patch beside it, so an earlier download of the same build is found again.
        apkTempFilePath = SdkFileIO.join(cacheDir, apkMd5 + ".apk");
        patchTempFilePath = apkTempFilePath + ".patch";

        // The apk counts as ready only when the file on disk matches the expected md5.
        apkPrepared = Sign.equalMd5(apkTempFilePath, apkMd5);
        // A patch is considered only when the apk is not ready and the server sent a patch url.
        patchReady = !apkPrepared && hasPatch() && Sign.equalMd5(patchTempFilePath, patchMd5);
        // A ready apk, or a missing patch url, gives the apk path. Otherwise the patch path is
        // used, whether or not the patch is already downloaded; patchReady tells which.
        if (apkPrepared || !hasPatch()) {
            upgradeType = UPGRADE_TYPE_APK;
            tempFilePath = apkTempFilePath;
        } else {
            upgradeType = UPGRADE_TYPE_PATCH;
            tempFilePath = patchTempFilePath;
        }
    }

    /**
     * @return true if there is an upgrade to show: an apk to download, or the game box to go to.
     */
    public boolean isOk() {
        return isNormalUpgrade() || gameBoxUpgrade;
    }

    public boolean isNormalUpgrade() {
        // A game-box upgrade is never a normal one, even when it has an apk url.
        return !gameBoxUpgrade && !TextUtils.isEmpty(apkUrl);
    }

    public boolean needsGameBoxInstall() {
        return gameBoxUpgrade && !AlChecker.isGameBoxInstalled();
    }

    public boolean isGameBoxInstalledUpgrade() {
        return gameBoxUpgrade && AlChecker.isGameBoxInstalled();
    }

    public boolean hasPatch() {
        return !TextUtils.isEmpty(patchUrl);
    }

    public boolean isPatchUpgrade() {
        return upgradeType == UPGRADE_TYPE_PATCH;
    }

    /**
     * The file at tempFilePath has been downloaded.
     */
    public void markLocalReady() {
        // Marks whichever file tempFilePath points at, so this must follow prepare or useLocalApk.
        if (isPatchUpgrade()) {
            patchReady = true;
        } else {
            apkPrepared = true;
        }
    }

    /**
     * The patch has been merged into the apk at the apk path, which is installed from now on.
     */
    public void useLocalApk() {
        apkPrepared = true;
        patchReady = false;
        upgradeType = UPGRADE_TYPE_APK;
        tempFilePath = apkTempFilePath;
    }

    public boolean isHaveLocalApk() {
        // Both checks use tempFilePath, which matches the upgrade type, and also require the file
        // to still be there.
        return apkPrepared && SdkFileIO.accessible(tempFilePath);
    }

    public boolean isHaveLocalPatch() {
        return patchReady && SdkFileIO.accessible(tempFilePath);
    }

    public String getSourceDir() {
        return sourceDir;
    }
}
