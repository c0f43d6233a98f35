/*
 * Builds HTTPS connections for the SDK's calls. In the PRE environment only, getConn first
 * replaces the process-wide default SSL socket factory with a TLSv1.2 context. That context's
 * trust manager forwards every check to the platform's default X509 trust manager. getConn then
 * opens the URL and sets method, timeouts and caching. Failures in SSL setup or in opening are
 * rethrown as OpenConnException, while URL parsing and method errors propagate unchanged.
 */
package com.zenmeto.sdk.model.interactors;

import com.zenmeto.sdk.exceptions.OpenConnException;
import com.zenmeto.sdk.utils.EnvConfig;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UrlConnUtil {

    public static String GET = "GET";
    public static String POST = "POST";

    /**
     * Each method builds a fresh platform trust manager and delegates to it, so checks follow the
     * default trust store that TrustManagerFactory loads from a null KeyStore.
     */
    public final static TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platformTrustManager().checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    platformTrustManager().checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    try {
                        return platformTrustManager().getAcceptedIssuers();
                    } catch (CertificateException e) {
                        // When no platform manager can be built, an empty issuer list is returned
                        // instead of throwing, since this interface method declares no checked
                        // exception.
                        return new X509Certificate[0];
                    }
                }
            }
    };

    /**
     * Initialising the default-algorithm factory with a null KeyStore loads the platform's default
     * trust anchors, and the first X509TrustManager found is returned. Lookup and keystore
     * failures are wrapped as CertificateException, so the trust checks above report them as
     * certificate failures.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }


    public static HttpsURLConnection getConn(String urlCall, String method, int timeout) throws MalformedURLException, ProtocolException, OpenConnException {

        // The default socket factory is static on HttpsURLConnection, so in PRE it affects every
        // later HTTPS connection in the process, not just this one; other environments leave it
        // untouched.
        if(EnvConfig.getInstance().getEnvironment() == EnvConfig.PRE) {
            try {
                // Install the TLSv1.2 context with the platform trust manager
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                throw new OpenConnException(e.getMessage());
            }
        }

        URL url = new URL(urlCall);


        HttpsURLConnection conn;
        try {
            // openConnection does not connect yet; the setters below must run before the caller
            // connects or writes, or they throw.
            conn = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            throw new OpenConnException(e.getMessage());
        }


        // Only POST turns on output so that a body can be written; setRequestMethod throws
        // ProtocolException for a name the connection does not accept.
        if(POST.equals(method)) conn.setDoOutput(true);
        conn.setRequestMethod(method);
        // The same timeout in milliseconds bounds both connecting and each read; 0 means no limit
        // for either.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);

        Thread thMessageWatcher = new Thread(new InterruptThread(Thread.currentThread(), conn, timeout));

        return conn;
    }
}
