/*
 * Checks for an upgrade in two ways. checkUpgrade goes through UpgradeManager.checkLocalSource and
 * turns its callback into an AlResult. requestUpgrade posts the uid parameters, the installed
 * version code and the apk md5 to the upgrade api; when a model comes back, it tells the model
 * where its files are.
 */
package cn.m4399.operate.main.upgrade;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.network.Request;

/**
 * Asks the server whether the installed package has an upgrade.
 */
class UpgradeChecker {
    private static final String UPGRADE_CHECK_URL = "https://m.4399api.com/openapiv2/upgrade-check.html";

    /**
     * Checks the installed package in the background; the result code is the server's: 200 (an
     * upgrade, with the model), 10501 (up to date) or 610 (disabled), else an error code.
     */
    void checkUpgrade(final AlListener<UpgradeModel> listener) {
        UpgradeManager.checkLocalSource(new UpgradeProgress<UpgradeInfo>() {
            @Override
            public void onFinished(int code, String message, UpgradeInfo data) {
                // Success means data arrived, whatever the code; the code and message are passed
                // through unchanged. The data is cast to UpgradeModel, so it must be one.
                listener.onFinished(new AlResult<>(code, data != null, message, (UpgradeModel) data));
            }
        });
    }

    /**
     * Runs on the calling thread, so it must not be called on the main thread.
     *
     * @param sourceDir The path of the installed apk, the source of a patch merge.
     * @param apkMd5    The md5 of the installed apk, which tells the server the installed build.
     * @param cacheDir  Where the downloaded files go.
     */
    static AlResult<UpgradeModel> requestUpgrade(String sourceDir, String apkMd5, String cacheDir) {
        AlResult<UpgradeModel> result = Request.post()
                .api(UPGRADE_CHECK_URL)
                .body(SdkProvider.getInstance().getUidParams()
                        .chain("versioncode", String.valueOf(App.versionCode()))
                        .chain("md5", apkMd5))
                .execute(UpgradeModel.class);
        // Without a model, nothing is prepared and the result is returned as it came.
        if (result.data() != null) {
            result.data().prepare(sourceDir, cacheDir);
        }
        return result;
    }
}
