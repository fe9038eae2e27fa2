package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.security.GeneralSecurityException;

/**
 * Holds the cipher used to encrypt data sent to the game service.
 */
public class SdkSession {
    /**
     * Single shared session for the whole process.
     */
    public static final SdkSession INSTANCE = new SdkSession();

    public static final JULLogger LOGGER = JUL.getLogger("GameService");

    private RsaAesCipher session;

    /**
     * @param publicKey The public key string used to create the cipher.
     */
    public void createSession(String publicKey) {
        // If the cipher cannot be built, the error is only printed. Any earlier session stays in
        // place, so hasSession may still report true.
        try {
            session = new RsaAesCipher(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasSession() {
        return session != null;
    }

    public RsaAesCipher getSession() {
        return session;
    }

    /**
     * Build a group of public params for post request.
     *
     * @param body The data would be encrypted.
     * @return A group of public params for post body.
     */
    public ChainedMap<String, String> buildSignedParams(String body) throws GeneralSecurityException {
        // Needs a session first; with none, session is null and the reads below throw
        // NullPointerException. "es" and "eiv" carry the cipher's encrypted key and iv, and "data"
        // carries the encrypted body.
        ChainedMap<String, String> params = new ChainedMap<>();

        params.put("es", session.encryptedKey);
        params.put("eiv", session.encryptedIv);
        params.put("data", session.encrypt(body));
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());

        return params;
    }
}
