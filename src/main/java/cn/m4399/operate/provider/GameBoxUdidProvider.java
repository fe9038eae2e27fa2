/*
 * Obtains a UDID from the cached SdkPreference value or, failing that, from a remote service in
 * the game box package over AIDL. init() chooses the path. bindGameBox() binds a
 * GameBoxConnection, whose onServiceConnected registers a callback and requests the UDID. The
 * answer arrives in onGetUdId and goes to handleUdid(), which filters it, persists a good value
 * and unbinds. Until that answer arrives, getUdid() returns the empty string; saveUdid() can also
 * fill the field from outside.
 */
package cn.m4399.operate.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkPreference;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

/**
 * 获取游戏盒子提供的 udid。
 *
 */
class GameBoxUdidProvider {

    /**
     * Preference key. A value stored here lets init() skip binding on later launches.
     */
    private static final String KEY_LOCAL_UDID = "UdidProvider.KEY_LOCAL_UDID";
    private static final String GAMEBOX_SERVICE_ACTION = "com.m4399.gamecenter.aidl.channel.service";
    private static final String EMPTY_UDID = "";
    /**
     * handleUdid() and saveUdid() reject any UDID that starts with this prefix.
     */
    private static final String INVALID_PREFIX = "1000";

    /**
     * Null until init() sets it or the bind finishes; getUdid() maps null to EMPTY_UDID.
     */
    private String udid;

    /**
     * Set when a bind starts. handleUdid() unbinds it and resets it to null, so a second
     * handleUdid() call does not unbind again.
     */
    private GameBoxConnection connection;

    /**
     * The connection will be terminated due to unbind or completion of requiring UDID.
     *
     */
    private class GameBoxConnection implements ServiceConnection {
        private ITaskBinder taskBinder;

        /**
         * 定义 AIDL 接口回调，用于传回需要的 UDID。
         *
         */
        private final ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                // handleUdid() runs before unregistering, so the value is kept even if
                // unregisterCallback throws a RemoteException.
                handleUdid(udid);
                // 获取 UDID 后，调用解绑操作，告诉游戏盒子取消回调的注册。
                taskBinder.unregisterCallback(callback);
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                taskBinder = ITaskBinder.Stub.asInterface(service);
                // The callback is registered before getGameBoxUdId() so the answer has a receiver.
                taskBinder.registerCallback(callback);
                taskBinder.getGameBoxUdId();
                // 在注册成功并启动访问 UDID 的流程后，unbind 操作将在从
                // taskBinder.onGetUdId 的回调中接收到 udid 过程中进行。
            } catch (Exception e) {
                SdkProvider.LOG.e("Read remote UDID failed: {0}", e.getMessage());
                // Any failure here, such as a RemoteException or a null binder from asInterface,
                // ends the attempt with an empty UDID and unbinds.
                handleUdid(EMPTY_UDID);
            }
        }

        /**
         * Nothing is done on disconnect: udid keeps its current value and no new bind is tried.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * 处理通过远程服务接口回调的 UDID
     *
     * @param udid 远程服务获取到的 UDID，有可能为空或 1000 开头的数据，需要过滤
     */
    private void handleUdid(String udid) {
        // Example: "1000ab" gives EMPTY_UDID and nothing is persisted, while "ab12" is kept in
        // memory and in SdkPreference. Unlike saveUdid(), this overwrites any value already in the
        // field, even with EMPTY_UDID.
        if (TextUtils.isEmpty(udid)) {
            this.udid = EMPTY_UDID;
        } else if (udid.startsWith(INVALID_PREFIX)) {
            this.udid = EMPTY_UDID;
        } else {
            this.udid = udid;
            SdkPreference.set(KEY_LOCAL_UDID, udid);
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // failures are caught and only logged.
        try {
            if (connection != null) {
                AlContext.appContext().unbindService(connection);
                connection = null;
            }
        } catch (Exception e) {
            SdkProvider.LOG.v("Unbind udid service failed: {0}", e.getMessage());
        }
    }

    private void bindGameBox() {
        // Without the game box installed there is nothing to bind, so the UDID is settled as empty
        // at once.
        if (!AlChecker.isGameBoxInstalled()) {
            udid = EMPTY_UDID;
            return;
        }

        connection = new GameBoxConnection();
        Intent intent = new Intent(GAMEBOX_SERVICE_ACTION);
        // setPackage makes the intent explicit, which bindService requires for service intents on
        // Android 5.0 and later.
        intent.setPackage("com.m4399.gamecenter");

        try {
            // A false return means no matching service could be bound; bindService may also throw,
            // for example a SecurityException. Both paths leave the UDID empty.
            if (!AlContext.appContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                SdkProvider.LOG.w("Setup udid service failed: unable to bind remote service");
                udid = EMPTY_UDID;
            }
        } catch (Exception e) {
            SdkProvider.LOG.w("Setup udid service failed: {0}", e.getMessage());
            udid = EMPTY_UDID;
        }
    }

    /**
     * 先读取本地缓存的 UDID，没有时尝试绑定游戏盒子服务获取 UDID
     */
    public void init() {
        // A cached value is used without the empty or prefix check; in this class, only values
        // that pass that check are written under this key.
        String localUdid = SdkPreference.get(KEY_LOCAL_UDID, EMPTY_UDID);
        if (TextUtils.isEmpty(localUdid)) {
            bindGameBox();
        } else {
            udid = localUdid;
        }
    }

    public String getUdid() {
        return udid == null ? EMPTY_UDID : udid;
    }

    /**
     * 保存传入的 udid，仅在当前没有 udid 时存入内存与本地缓存。
     *
     * @param udid 为空或 1000 开头时忽略
     */
    void saveUdid(String udid) {
        // Example: saveUdid("1000x") returns at once. saveUdid("ab") while udid is null or empty
        // stores "ab" in memory and in SdkPreference, and a later saveUdid("cd") is then ignored.
        if (TextUtils.isEmpty(udid) || udid.startsWith(INVALID_PREFIX)) {
            return;
        }

        // Save the latest non-empty udid that has not been initialized.
        if (TextUtils.isEmpty(this.udid)) {
            this.udid = udid;
            SdkPreference.set(KEY_LOCAL_UDID, udid);
        }
    }
}
