/*
 * Performs the archive HTTP calls. Each request builds a JSON body with the game key, signing
 * certificate hash, app version, uid and state, signs it through the shared SdkSession, and posts
 * it to the list, save or get endpoint. A failed result becomes an exception. For list and get,
 * the response data is verified against its sign, decrypted into JSON and mapped to Archive
 * objects, while save reads nothing from the response. The constructor creates the session from
 * the public key.
 */
package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;

import cn.m4399.operate.Archive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RsaAesCipher;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.TripleString;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveApi {
    private static final String BASE_URL = "https://archive.sdk.example/archive/api/";
    private static final String LIST_URL = BASE_URL + "list";
    private static final String SAVE_URL = BASE_URL + "save";
    private static final String GET_URL = BASE_URL + "get";

    /**
     * The session is held by the SdkSession singleton rather than by this object, so later calls
     * reach it through SdkSession.INSTANCE.
     */
    CloudArchiveApi(@NonNull String publicKey) {
        SdkSession.INSTANCE.createSession(publicKey);
    }

    @NonNull
    private JSONObject parseResponse(@NonNull ArchiveResponseModel model) throws GeneralSecurityException, JSONException {
        // 数据解析
        String signature = model.data;
        String sign = model.sign;
        RsaAesCipher session = SdkSession.INSTANCE.getSession();
        // 签名验证
        if (session.verify(signature, sign)) {
            String data = session.decrypt(signature);
            return new JSONObject(data);
        } else { // 签名错误
            throw new SignatureException(Res.getString(Res.string("m4399_cloud_archive_signature_error")));
        }
    }

    /**
     * Always throws. A network error becomes an IOException with a localized text, and anything
     * else becomes a CloudArchiveResponseFailedException with the result's code and message.
     * Callers therefore never reach the parsing that follows after a failure.
     */
    private void throwOnFailure(@NonNull AlResult<ArchiveResponseModel> result) throws IOException, CloudArchiveResponseFailedException {
        if (result.isNetworkError()) {
            throw new IOException(Res.getString(Res.string("m4399_cloud_archive_network_error")));
        } else {
            throw new CloudArchiveResponseFailedException(result.code(), result.message());
        }
    }

    @NonNull
    public List<Archive> parseArchiveList(@NonNull JSONObject jsonObject) throws JSONException {
        List<Archive> result = new ArrayList<>();
        JSONArray list = jsonObject.getJSONArray("list");
        int count = list.length();
        for (int i = 0; i < count; i++) {
            JSONObject o = list.getJSONObject(i);
            int index = o.getInt("index");
            String title = o.getString("title");
            int updateTime = o.getInt("updateTime");
            Archive archive = new Archive(index, title, updateTime, null);
            result.add(archive);
        }
        return result;
    }

    @NonNull
    public Archive parseArchive(@NonNull JSONObject jsonObject) throws JSONException {
        int index = jsonObject.getInt("index");
        String title = jsonObject.getString("title");
        int updateTime = jsonObject.getInt("updateTime");
        String data = jsonObject.getString("data");
        return new Archive(index, title, updateTime, data);
    }

    /**
     * 获取存档列表
     *
     * @param user 当前登录用户
     * @return 当前账号的存档列表
     */
    @NonNull
    public List<Archive> listArchives(@NonNull TripleString user) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        // 封装待传递数据
        String jsonData = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", user.first)
                .put("state", user.second)
                .toString();

        // execute returns the parsed result directly, so this call holds the calling thread for
        // the whole request, which is why ApiCloudArchive runs it on its worker pool.
        AlResult<ArchiveResponseModel> responseResult = Request
                .post().api(LIST_URL)
                .body(SdkSession.INSTANCE.buildSignedParams(jsonData))
                .execute(ArchiveResponseModel.class);

        // 请求失败
        if (!responseResult.success()) {
            // Success here means ArchiveResponseModel's code check passed; any other result leaves
            // through the exception.
            throwOnFailure(responseResult);
        }

        JSONObject jsonObject = parseResponse(responseResult.data());
        return parseArchiveList(jsonObject);
    }

    /**
     * 保存单个存档
     *
     * @param user    当前登录用户
     * @param archive 需保存的存档
     */
    public void saveArchive(@NonNull TripleString user,
                            @NonNull Archive archive) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        // 封装待传递数据
        String jsonData = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", user.first)
                .put("state", user.second)
                .put("index", archive.index)
                .put("title", archive.title)
                .put("data", archive.data)
                .toString();

        // The archive's index, title and data are sent as given; ArchiveManager has already
        // rejected an empty title or empty data.
        AlResult<ArchiveResponseModel> responseResult = Request
                .post().api(SAVE_URL)
                .body(SdkSession.INSTANCE.buildSignedParams(jsonData))
                .execute(ArchiveResponseModel.class);

        // 请求失败
        if (!responseResult.success()) {
            // On success nothing from the response is read, so no signature check happens for
            // saves.
            throwOnFailure(responseResult);
        }
    }

    /**
     * 获取单个存档
     *
     * @param user  当前登录用户
     * @param index 需获取的存档索引
     * @return 指定索引的存档
     */
    @NonNull
    public Archive getArchive(@NonNull TripleString user, int index) throws GeneralSecurityException, JSONException, CloudArchiveResponseFailedException, IOException {
        // 封装待传递数据
        String jsonData = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", App.signCertSha256())
                .put("version", App.versionName())
                .put("uid", user.first)
                .put("state", user.second)
                .put("index", index)
                .toString();

        AlResult<ArchiveResponseModel> responseResult = Request
                .post().api(GET_URL)
                .body(SdkSession.INSTANCE.buildSignedParams(jsonData))
                .execute(ArchiveResponseModel.class);

        // 请求失败
        if (!responseResult.success()) {
            throwOnFailure(responseResult);
        }

        // The requested index is not compared with the index in the decrypted reply.
        JSONObject jsonObject = parseResponse(responseResult.data());
        return parseArchive(jsonObject);
    }
}
