/*
 * Supplies the TLS settings the app uses to reach its servers: an SSLContext whose only trust
 * anchor is one CA certificate read from a raw resource, and a hostname verifier limited to two
 * fixed hosts. getAppSSLContext builds the context on first use through createAppSSLContext and
 * createSSLContext, then keeps it in a static field. destroy drops that field, so the next call
 * rebuilds the context from the resource. A failed build yields null and leaves the field empty,
 * so each later call tries again.
 */
package kr.alrazo.app.airpurifier;

import android.content.Context;

import com.zenledex.lib.util.Trace;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class AppSSL {
    /**
     * Null before the first build, after destroy, and after a failed build.
     */
    private static SSLContext mAppSslContext;


    // Accepts only the official and the factory test server
    private static final HostnameVerifier mAppHostnameVerifier = new HostnameVerifier() {
        // Checks the host recorded in the session, not the s argument, and that the peer's
        // certificate names it among its DNS names. The match is exact.
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            String peerHost = sslSession.getPeerHost();
            Trace.d("peerHost:" + peerHost);
            if(AppSettings.APP_SERVER_OFFICIAL_HOST.equals(peerHost)
                    ||AppSettings.APP_SERVER_TEST_HOST.equals(peerHost)) {
                try {
                    // Element 0 of the peer chain is the server's own certificate.
                    // getSubjectAlternativeNames gives null when there is no such extension, and
                    // each entry is a two-item list of a type number and a value, which is why the
                    // check compares against a list.
                    Collection<List<?>> names = ((X509Certificate) sslSession.getPeerCertificates()[0]).getSubjectAlternativeNames();
                    if (names != null && names.contains(Arrays.asList(2, peerHost))) {
                        Trace.d("Acceptable peer.");
                        return true;
                    }
                } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
                    // An unverified peer or an unparsable name extension is only printed; control
                    // falls through to the rejecting return.
                    e.printStackTrace();
                }
            }
            return false;
        }
    };

    /**
     * Contexts already handed out keep working; only later getAppSSLContext calls build a fresh
     * one.
     */
    public static final void destroy() {
        if (mAppSslContext != null)
            mAppSslContext = null;
    }

    private static final void createAppSSLContext(Context context) {
        if(mAppSslContext==null)
            mAppSslContext = createSSLContext(AppSettings.CERTIFICATE_CA_ALIAS
                    , new BufferedInputStream(context.getResources().openRawResource(getCertificateResource())));
    }

    /**
     * Can return null when the certificate cannot be loaded; AppSettings.getMqttSetting turns a
     * null context into a null socket factory.
     */
    public static final SSLContext getAppSSLContext(Context context) {
        if(mAppSslContext==null)
            createAppSSLContext(context);

        return mAppSslContext;
    }

    public static final HostnameVerifier getAppHostnameVerifier() {
        return mAppHostnameVerifier;
    }

    /**
     * Reads one X.509 certificate and closes the stream in every case. It stores the certificate
     * under caName in a fresh in-memory key store and builds TLS trust managers from that store
     * alone, so only servers chaining to that CA pass. No key managers are given, so no client
     * certificate is offered; any checked exception is printed and null returned.
     */
    private static SSLContext createSSLContext(String caName, InputStream inStream) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate cert;
            try {
                cert = certificateFactory.generateCertificate(inStream);
                Trace.d("cert=" + ((X509Certificate)cert).getSubjectDN());
            } finally {
                inStream.close();
            }
            String keyStoreType    = KeyStore.getDefaultType();
            KeyStore keyStore      = KeyStore.getInstance(keyStoreType);
            // A key store must be loaded before entries can be set; loading with null input
            // creates an empty one.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(caName, cert);

            String tmfAlgorithm       = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf   = TrustManagerFactory.getInstance(tmfAlgorithm);

            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Raw resource holding the CA certificate that createAppSSLContext reads.
     */
    public static final int getCertificateResource() {
        return R.raw.air_iot_alrazo_net;
    }
}
