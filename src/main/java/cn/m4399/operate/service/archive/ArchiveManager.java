/*
 * Synchronous core behind the asynchronous archive API. It validates inputs and state, then
 * delegates to a CloudArchiveApi created at init. Each of list, save and get first reports an
 * event with the user's uid and level, then checks init and login; save also checks the archive.
 * Because of that order, the event is sent even when a check then throws. Check failures are
 * thrown as IllegalStateException or IllegalArgumentException with localized messages.
 */
package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.Archive;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.TripleString;
import cn.m4399.operate.support.Res;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ArchiveManager {
    /**
     * Set only inside init's synchronized block after api is assigned, and never cleared here.
     */
    private boolean inited;

    /**
     * Null until init succeeds; checkInited runs before every use in list, save and get.
     */
    private CloudArchiveApi api;

    private void checkPublicKey(@Nullable String publicKey) throws IllegalArgumentException {
        // 公钥不能为空
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    private void checkInited() throws IllegalStateException {
        // 未初始化
        if (!isInited()) {
            throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_not_inited")));
        }
    }

    private void checkLogin(@NonNull TripleString user) throws IllegalStateException {
        // 未登录
        if (TextUtils.isEmpty(user.first) || TextUtils.isEmpty(user.second)) {
            throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_not_logged_in")));
        }
    }

    /**
     * A null archive, an empty title and empty data are rejected in that order, so only the first
     * problem is reported.
     */
    private void checkArchive(@Nullable Archive archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_cannot_be_null")));
        } else if (TextUtils.isEmpty(archive.title)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_title_cannot_be_empty")));
        } else if (TextUtils.isEmpty(archive.data)) {
            throw new IllegalArgumentException(Res.getString(Res.string("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    @NonNull
    private String buildLogInfo(@NonNull TripleString user) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cloud_archive_user_info",
                    new JSONObject()
                            .put("uid", user.first)
                            .put("level", user.third)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 是否已经初始化
     *
     * @return true - 已初始化；false - 未初始化
     */
    public boolean isInited() {
        return inited;
    }

    /**
     * 初始化
     * <p>
     * 校验并保存公钥
     *
     * @param publicKey 公钥
     */
    public void init(@NonNull String publicKey) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException {
        synchronized (this) {
            // A second init throws even with a valid key. The check runs under the lock, so two
            // concurrent inits cannot both create an api.
            if (inited) {
                throw new IllegalStateException(Res.getString(Res.string("m4399_cloud_archive_already_init")));
            }
            // If the key check or creating the api throws, inited stays false and init can be
            // called again.
            checkPublicKey(publicKey);
            api = new CloudArchiveApi(publicKey);
            inited = true;
        }
    }

    /**
     * 获取存档列表
     *
     * @param user 当前登录用户
     * @return 当前账号的存档列表
     */
    @NonNull
    public List<Archive> list(@NonNull TripleString user) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        EventReporter.reportWithExtra(58, buildLogInfo(user));

        checkInited();
        checkLogin(user);

        return api.listArchives(user);
    }

    /**
     * 保存单个存档
     *
     * @param user    当前登录用户
     * @param archive 需保存的存档
     */
    public void save(@NonNull TripleString user,
                     @NonNull Archive archive) throws IllegalStateException, IllegalArgumentException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        EventReporter.reportWithExtra(59, buildLogInfo(user));

        checkInited();
        checkLogin(user);
        checkArchive(archive);

        api.saveArchive(user, archive);
    }

    /**
     * 获取单个存档
     *
     * @param user  当前登录用户
     * @param index 需获取的存档索引
     * @return 指定索引的存档
     */
    @NonNull
    public Archive get(@NonNull TripleString user, int index) throws IllegalStateException, GeneralSecurityException, CloudArchiveResponseFailedException, JSONException, IOException {
        EventReporter.reportWithExtra(60, buildLogInfo(user));

        checkInited();
        checkLogin(user);

        return api.getArchive(user, index);
    }

}
