/*
 * Builds the device, app and user description sent with SDK requests and turns it into request
 * parameters. buildInfoJson writes the fields into an open JSONStringer, buildUidJson adds the UID
 * and closes the object, and buildParams puts the result either AES-encrypted under "env" or as
 * plain JSON under "device". init must run first to fill the game version, channel and model
 * overrides; until then the version fields stay empty or zero.
 */
package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.data.TimedDataSync;
import cn.m4399.operate.support.persist.PublicSetting;
import cn.m4399.operate.support.persist.SdkFileIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class DeviceProvider {

    @SuppressLint("SdCardPath")
    private static final String MODEL_FILE_PATH = "/mnt/sdcard/model.json";
    private final NetworkTypeSync networkTypeSync;

    final AntiFraudProvider sdkInfo;
    private final ChannelHelper channelHelper;
    private final GameBoxUdidProvider udidProvider;
    private final UdidManager identifierProvider;
    private final AesCipher cipher;

    /**
     * Set through setEncryptEnabled. While it is false, buildParams always puts plain JSON and
     * getEncryptedUid returns an empty string.
     */
    private boolean encryptEnabled;
    private String cloudToken;

    private String gameVersion;
    private long gameVersionCode;

    private String deviceModel = Device.Model;
    private String systemVersion = Device.SystemVersion;

    private String screenResolution;

    DeviceProvider() {
        gameVersion = "";
        gameVersionCode = 0;
        networkTypeSync = new NetworkTypeSync();
        sdkInfo = new AntiFraudProvider();
        channelHelper = new ChannelHelper();
        udidProvider = new GameBoxUdidProvider();
        identifierProvider = new UdidManager();
        cipher = new AesCipher();
    }

    /**
     * Returns the stringer with its object still open, so callers can add keys such as UID before
     * calling endObject.
     */
    private JSONStringer buildInfoJson() throws JSONException {
        final SdkProvider common = SdkProvider.getInstance();
        final OperateConfig config = OperateCenter.getInstance().getConfig();

        final JSONStringer str = new JSONStringer()
                .object()
                .key("DEVICE_IDENTIFIER").value(getIdentifier())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkProvider.getVersionName())
                .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(AlContext.appContext().getPackageName())
                .key("RUNTIME").value(App.runtime())
                .key("CANAL_IDENTIFIER").value(channelHelper.getChannel())
                .key("UDID").value(udidProvider.getUdid())
                .key("DEBUG").value(config == null ? "" : String.valueOf(config.isDebugEnabled()))
                .key("VIP_INFO").value(common.getUser() == null ? "" : common.getUser().vipInfo)
                .key("TEAM").value(common.getConfig() != null && common.getConfig().basic != null
                        ? common.getConfig().basic.team : "");
        // SERVER_SERIAL is written only when the user has a non-empty server.
        final String server = common.getUser() == null ? "" : common.getUser().server;
        if (!TextUtils.isEmpty(server)) {
            str.key("SERVER_SERIAL").value(server);
        }
        // While readNeedAgree is true, the payload stops here and leaves out the screen, model,
        // network and SM device id fields. The object is still open for the caller.
        if (common.readNeedAgree()) {
            return str;
        }

        str.key("SCREEN_RESOLUTION").value(screenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(systemVersion)
                .key("SYSTEM_VERSION").value(Device.SystemVersion)
                .key("GAME_BOX_VERSION").value(App.gameBoxVersionNameCache())
                .key("NETWORK_TYPE").value(networkTypeSync.get());

        //  支持模拟 SM device id
        final String mockSm = PublicSetting.get("game_mock_sm_key", sdkInfo.getDeviceId());
        // PublicSetting is read under game_mock_sm_key with the anti-fraud device id as its
        // fallback. The key is left out when the result is empty.
        if (!TextUtils.isEmpty(mockSm)) {
            str.key("DEVICE_IDENTIFIER_SM").value(mockSm);
        }

        return str;
    }

    private String buildUidJson(String uid) {
        try {
            return buildInfoJson().key("UID").value(uid).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Falls back to an empty JSON object when building fails.
        return "{}";
    }

    private ChainedMap<String, String> buildParams(String uidJson) {
        final ChainedMap<String, String> params = new ChainedMap<>();
        if (encryptEnabled) {
            final String envEncrypt = cipher.encrypt(uidJson);
            // If encryption fails and returns null, the plain JSON is sent under "device" instead
            // of dropping the payload.
            if (envEncrypt != null) {
                params.put("env", envEncrypt);
            } else params.put("device", uidJson);
        } else {
            params.put("device", uidJson);
        }

        return params;
    }

    private String screenResolution() {
        if (screenResolution == null) {
            // Computed once and cached as width*height, for example "1080*2340".
            screenResolution = Res.screenWidth() + "*" + Res.screenHeight();
        }
        return screenResolution;
    }

    void init() {
        // sdkInfo.init is skipped while agreement is still needed, which matches buildInfoJson
        // leaving out the SM id in that state.
        if (!SdkProvider.getInstance().readNeedAgree()) {
            sdkInfo.init();
        }
        channelHelper.updateChannel();
        udidProvider.init();

        loadModelFile();

        gameVersion = App.versionName();
        gameVersionCode = App.versionCode();

        SdkProvider.LOG.v("DeviceProvider had init: {0}", getUidPayload());
    }

    void loadModelFile() {
        if (SdkFileIO.accessible(MODEL_FILE_PATH)) {
            final String json = SdkFileIO.read(MODEL_FILE_PATH);
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Tabs and line breaks are removed before parsing. A missing "model" keeps the
                    // current model, but a missing "version" sets systemVersion to an empty
                    // string, so {"model":"X"} gives model X and version "".
                    JSONObject data = new JSONObject(json.replaceAll("[\r\n\t]", ""));
                    deviceModel = data.optString("model", deviceModel);
                    systemVersion = data.optString("version", "");
                } catch (JSONException e) {
                    SdkProvider.LOG.v(e.getMessage(), e);
                }
            }
        }
    }

    void setCloudToken(final String cloudToken) {
        this.cloudToken = cloudToken;
    }

    String getChannel() {
        return channelHelper.getChannel();
    }

    String getUdid() {
        return udidProvider.getUdid();
    }

    void setUdid(String udid) {
        udidProvider.saveUdid(udid);
    }

    String getUidPayload() {
        final OperateConfig config = getOperateConfig();
        // In cloud mode, a set cloud token is sent as the payload itself instead of the JSON.
        if (config != null && config.isForCloud() && !TextUtils.isEmpty(cloudToken)) {
            return cloudToken;
        }

        final UserModel user = SdkProvider.getInstance().getUser();
        // No user, or a user with a null uid, gives an empty UID field.
        final String uid = user == null || user.uid == null ? "" : user.uid;
        return buildUidJson(uid);
    }

    String getEncryptedUid() {
        // Can also return null when encryption is enabled but fails.
        return encryptEnabled ? cipher.encrypt(getUidPayload()) : "";
    }

    String getBaseInfoJson() {
        final OperateConfig config = getOperateConfig();
        try {
            // A smaller payload with no device identifiers, user data or device detail fields.
            return new JSONStringer().object()
                    .key("SDK_VERSION").value(SdkProvider.getVersionName())
                    .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(AlContext.appContext().getPackageName())
                    .key("RUNTIME").value(App.runtime())
                    .key("CANAL_IDENTIFIER").value(channelHelper.getChannel())
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    ChainedMap<String, String> getUidParams() {
        return buildParams(getUidPayload());
    }

    ChainedMap<String, String> getRawParams(String uid) {
        // Builds params for an explicit uid instead of the current user's, without the cloud-token
        // shortcut.
        return buildParams(buildUidJson(uid));
    }

    OperateConfig getOperateConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    String getIdentifier() {
        return identifierProvider.getUdid();
    }

    String getDeviceModel() {
        return deviceModel;
    }

    void setEncryptEnabled(boolean encryptEnabled) {
        this.encryptEnabled = encryptEnabled;
    }

    static class NetworkTypeSync extends TimedDataSync<String> {
        public NetworkTypeSync() {
            // Passes a 60,000 ms period (one minute) to TimedDataSync. load reads the current
            // network type from Device.
            super(60 * 1000L);
        }

        @Override
        protected String load() {
            return Device.networkType();
        }
    }
}
