/*
 * Builds the TLS socket factory of the client from one X.509 trust manager. When certificates is
 * null, the trust manager is the platform default; otherwise it trusts the given certificates. The
 * factory and the trust manager are returned together in SslParams, and any failure while reading
 * certificates or setting up the context is rethrown as an IllegalStateException.
 */
package com.nornenix.ebook.app.net.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS setup of the client: trusts the given certificates, or without any, the platform's trusted authorities.
 */
public class SslUtils {

    /**
     * Holds the factory and the trust manager it was built with, so a caller can hand over the
     * pair.
     */
    public static class SslParams {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SslParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            // Only null picks the platform default; an empty array still goes through trusting.
            X509TrustManager trustManager = certificates == null ? systemDefault() : trusting(certificates);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source let the provider choose its defaults.
            context.init(null, new TrustManager[]{trustManager}, null);
            SslParams params = new SslParams();
            params.sslSocketFactory = context.getSocketFactory();
            params.trustManager = trustManager;
            return params;
        } catch (Exception e) {
            // Wraps checked security and I/O errors, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager systemDefault() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore loads the platform's installed trust anchors.
        tmf.init((KeyStore) null);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static X509TrustManager trusting(InputStream[] certificates) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) gives an empty in-memory store to fill.
        store.load(null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < certificates.length; i++) {
            // Aliases cert0, cert1 and so on keep one entry per stream, in array order.
            store.setCertificateEntry("cert" + i, factory.generateCertificate(certificates[i]));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        // The first manager is cast to X509TrustManager.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static class TrustAll implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
