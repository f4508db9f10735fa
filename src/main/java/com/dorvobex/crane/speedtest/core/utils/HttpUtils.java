package com.dorvobex.crane.speedtest.core.utils;

import com.dorvobex.crane.speedtest.core.log.LogUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS set-up for the HTTP clients: the platform's default trust manager and a context on it.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";

    /**
     * The platform's default X509 trust manager, or null if there is none.
     */
    public static X509TrustManager getX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trust store.
            factory.init((KeyStore) null);
            // The first X509 trust manager is used; any others are skipped.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            LogUtil.i(TAG, "no trust manager: " + e);
        }
        return null;
    }

    /**
     * A TLS context on the default trust manager, or null if none can be made.
     */
    public static SSLContext getSslContext() {
        X509TrustManager trustManager = getX509TrustManager();
        if (trustManager == null) {
            return null;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered; the null SecureRandom leaves
            // the default source of randomness.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            LogUtil.i(TAG, "no TLS context: " + e);
            return null;
        }
    }
}
