package cn.m4399.operate.support.network;

import android.content.Context;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkContext {
    public static JULLogger networkLog = JUL.getLogger("Network");

    static RequestQueue queue;

    /**
     * Volley policy: 15000 ms timeout, zero retries, backoff multiplier 1, shared by every request
     * given to addRequest.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);

    static DomainRecovery domainRecovery = new DomainRecovery();

    public static void init(Context context) {
        // Only the first init creates the queue; later calls keep it and the context they pass is
        // not used for it.
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize the network request module with this method when recoverable need to be enabled.
     *
     * @param context  the common used context.
     * @param apis     the api list to be recovered.
     * @param fallback the fallback host names.
     * @param suffix   the suffix for recovery.
     */
    public static void init(Context context, String[][] apis, String[] fallback, String suffix, DomainRecovery.Listener listener) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        // Recovery registration runs on every call to this overload, even when the queue already
        // exists.
        domainRecovery.register(apis, fallback, suffix, listener);
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void addRequest(com.android.volley.Request<?> request) {
        // Every request is tagged with its class name, so requests of one class share a tag in the
        // queue.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy);
        // Throws if neither init has been called yet, since queue is still null.
        queue.add(request);
    }

    public static DomainRecovery recovery() {
        return domainRecovery;
    }

    public static void trustHttpsHost() throws NoSuchAlgorithmException, KeyManagementException {
        // Installs a TLS context that uses the platform's default trust managers.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, new SecureRandom());
        // Replaces the process-wide default socket factory for all HttpsURLConnection instances
        // created afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
