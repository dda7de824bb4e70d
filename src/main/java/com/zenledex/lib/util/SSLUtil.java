/*
 * Builds SSLContext objects from one of three trust sources: the platform defaults, a single
 * certificate read from a stream, or a password-protected key store. Around them sit several
 * helpers: a hostname verifier that checks the peer host against exact or wildcard entries, and a
 * decoder that turns PKCS#8 bytes into a PrivateKey by trying several key factories in turn. There
 * is also a substring-based cipher-suite filter, a method that installs a process-wide default
 * socket factory for HttpsURLConnection, and two socket factories over a built context. The class
 * keeps no mutable state and every method is static. Most methods catch checked exceptions, print
 * the stack trace and return null instead of throwing, so callers must check results.
 */
package com.zenledex.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLUtil {
	public static final String PROTOCOL_SSL_V3 = "";
	public static final String PROTOCOL_TLS_V1 = "";
	public static final String PROTOCOL_TLS_V1_1 = "";
	public static final String PROTOCOL_TLS_V1_2 = "";

	/**
	 * Standard JSSE protocol names for SSLContext.getInstance; trustAllHosts uses PROTOCOL_TLS
	 * when it is given a null protocol.
	 */
	public static final String PROTOCOL_TLS = "TLS";
	public static final String PROTOCOL_SSL = "SSL";

	/**
	 * Checks session.getPeerHost(), not the hostName argument, against allowedHosts in array order
	 * and stops at the first match. An entry starting with "*." matches by suffix including the
	 * dot, so "*.host.example" also accepts "a.b.host.example" but not "host.example". Other
	 * entries need exact, case-sensitive equality. A null or empty list rejects every host unless
	 * allowEveryone is set, and the session details are logged before that flag is checked.
	 */
	public static final HostnameVerifier createHostnameVerifier(
			final boolean allowEveryone, final String[] allowedHosts) {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostName, SSLSession session) {
				AppTrace.d("session:" + session);
				AppTrace.d("getPeerHost:" + session.getPeerHost());
				AppTrace.d("getCipherSuite:" + session.getCipherSuite());
				AppTrace.d("getProtocol:" + session.getProtocol());
				if (allowEveryone)
					return true;
				boolean acceptable = false;

				String peerHost = session.getPeerHost();
				AppTrace.d("peerHost:" + peerHost);
				if (allowedHosts != null) {
					for (String host : allowedHosts) {
						if (host.startsWith("*.")) {
							// e.g. *.host.example matches sub.host.example
							if (peerHost.endsWith(host.substring(1))) {
								return true;
							}
						} else if (host.equals(peerHost)) {
							acceptable = true;
							AppTrace.d("Acceptable peer.");
							return acceptable;
						}
					}
				}
				return acceptable;
			}
		};
	}

	/**
	 * Delegates to createSSLContext, so it has the same contract: the stream is closed, and the
	 * result is null on failure.
	 */
	public static SSLContext createPrivateSSLContext(String certificateAlias,
			InputStream certificate) {
		AppTrace.d();
		return createSSLContext(certificateAlias, certificate);
	}

	/**
	 * Initializes a TLS context with null key managers, trust managers and random source, so JSSE
	 * falls back to its defaults for all three. Returns null only if the TLS algorithm is
	 * unavailable.
	 */
	@SuppressWarnings("deprecation")
	public static SSLContext createPublicSSLContext() {
		AppTrace.d();
		SSLContext sslcontext = null;
		try {
			sslcontext = SSLContext.getInstance("TLS");
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// A KeyStore must be loaded before use, and load(null, null) creates an empty
				// in-memory store.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

				// Use the platform's default trust managers
				sslcontext.init(null, null, null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return sslcontext;
	}

	/**
	 * Parses one certificate from ksStream and stores it in an empty key store under alias. It
	 * then builds trust managers from that store, so peers are validated against this single
	 * certificate as the trust anchor. No key managers are supplied, so the context offers no
	 * client certificate. Any listed checked exception is printed and null is returned.
	 */
	public static final SSLContext createSSLContext(final String alias,
			InputStream ksStream) {
		SSLContext sslContext = null;
		try {
			// Load the server certificate
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("");
			Certificate certificate = null;
			try {
				certificate = certificateFactory.generateCertificate(ksStream);
				AppTrace.d("cert=" + ((X509Certificate) certificate).getSubjectDN());
			} finally {
				// Closed in finally, so the stream is released even when parsing throws; the
				// caller must not reuse it.
				ksStream.close();
			}

			// Load the key store
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			// A trusted-certificate entry is what TrustManagerFactory.init reads as a trust
			// anchor.
			ks.setCertificateEntry(alias, certificate);

			// Initialize the built-in algorithm factories
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);

			// Create ssl context with the trust factories
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			// Only the server-side session cache gets this timeout, in seconds; client sockets
			// from this context use the client session context, which keeps its default.
			sslContext.getServerSessionContext().setSessionTimeout(
					Integer.MAX_VALUE);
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
	 * Loads a whole key store from the stream and uses its certificates as trust anchors. Private
	 * keys in the store are not turned into key managers. urlPassword must be non-null, because
	 * the NullPointerException from toCharArray is not caught. This method does not close the
	 * stream, so the caller owns it.
	 */
	public static SSLContext createSSLContextWithPassword(
			InputStream containerInputStream, String urlPassword) {
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("");
			keyStore.load(containerInputStream, urlPassword.toCharArray());

			// Setup trust manager factory
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			// Get the trust managers backed by the loaded key store
			TrustManager[] trustManagers;
			try {
				trustManagers = trustManagerFactory.getTrustManagers();

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagers, null);
				sslContext.getServerSessionContext().setSessionTimeout(
						Integer.MAX_VALUE);
				return sslContext;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			} catch (KeyManagementException e) {
				e.printStackTrace();
				return null;
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null without any attempt for null or empty input. Otherwise it tries four key
	 * factories in order (two RSA, then DSA, then one more) on the same spec, and returns the
	 * first key that decodes. Bytes for another algorithm raise InvalidKeySpecException, which is
	 * printed before the next attempt. Null is returned if all four attempts fail.
	 */
	public static PrivateKey generatePrivateKey(byte[] privateKeyPkcs8) {
		AppTrace.d("privateKeyPkcs8:" + privateKeyPkcs8 + ", length:"
				+ (privateKeyPkcs8 != null ? privateKeyPkcs8.length : 0));
		PrivateKey privateKey = null;
		if (privateKeyPkcs8 != null && privateKeyPkcs8.length > 0) {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyPkcs8);
			try {
				KeyFactory kf = KeyFactory.getInstance("RSA");
				privateKey = kf.generatePrivate(spec);
				AppTrace.d("privateKey:" + privateKey.getAlgorithm());
				return privateKey;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}

			try {
				KeyFactory kf = KeyFactory.getInstance("RSA", "");
				privateKey = kf.generatePrivate(spec);
				AppTrace.d("privateKey:" + privateKey.getAlgorithm());
				return privateKey;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
			try {
				KeyFactory kf = KeyFactory.getInstance("DSA");
				privateKey = kf.generatePrivate(spec);
				return privateKey;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
			try {
				KeyFactory kf = KeyFactory.getInstance("");
				privateKey = kf.generatePrivate(spec);
				return privateKey;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		}
		// Reached only for empty input or after every attempt failed, so privateKey is null here;
		// each success returned immediately.
		AppTrace.d("privateKey:" + privateKey);
		return privateKey;
	}

	/**
	 * Splits the suites into rejected and kept lists by case-insensitive substring tests, keeping
	 * input order, and only logs the rejected list. For example,
	 * "TLS_DH_anon_WITH_AES_128_CBC_SHA" is rejected for "anon", and "SSL_RSA_WITH_RC4_128_SHA" is
	 * rejected for "ssl". A null array throws from the for-each loop.
	 */
	public static String[] getCipherSuitesWhiteList(String[] cipherSuites) {
		List<String> whiteCipherSuites = new ArrayList<String>();
		List<String> blackCipherSuites = new ArrayList<String>();
		for (String c : cipherSuites) {
			String cLower = c.toLowerCase();
			if (cLower.contains("anon") || cLower.contains("export")
					|| cLower.contains("null") || cLower.contains("")
					|| cLower.contains("_des") || cLower.contains("")
					|| cLower.contains("ssl") || cLower.contains("empty")) {
				blackCipherSuites.add(c);
			} else {
				whiteCipherSuites.add(c);
			}
		}

		AppTrace.d("Rejected Cipher Suites: {}" + blackCipherSuites);
		return whiteCipherSuites
				.toArray(new String[whiteCipherSuites.size()]);
	}

	public static void trustAllHosts() {
		trustAllHosts(PROTOCOL_TLS);
	}

	/**
	 * Replaces the process-wide HttpsURLConnection default socket factory, which affects every
	 * later connection that does not set its own. On any failure the exception is printed and the
	 * previous default stays in place.
	 */
	public static void trustAllHosts(String protocol) {
		// Install the platform's default trust managers
		try {
			if (protocol == null) {
				protocol = PROTOCOL_TLS;
			}
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The cast picks the init(KeyStore) overload, and a null store means the provider's
			// default trust store.
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			SSLContext sc = SSLContext.getInstance(protocol);
			sc.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layers TLS over an existing connected socket s. With autoClose true, closing the returned
	 * socket also closes s.
	 */
	public static Socket createSocket(SSLContext sslContext, Socket s,
			String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		return sslContext.getSocketFactory().createSocket(s, host, port,
				autoClose);
	}

	/**
	 * Returns an unconnected socket; the caller must connect it before any handshake.
	 */
	public static Socket createSocket(SSLContext sslContext) throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
