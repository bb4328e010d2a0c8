/*
 * Wraps the platform's default X509 trust manager, built from a given keystore, and forwards all
 * three trust checks to it. The one added rule is that a null or empty server chain fails with
 * CertificateException before the check is delegated.
 */
package com.flipkart.api.jackson;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {

	private X509TrustManager standardTrustManager = null;

	public EasyX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {
		// Uses the JSSE default algorithm; passing a null keystore makes the factory use the
		// system's default trust store.
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();

		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager the factory returns is kept, and it is cast to X509TrustManager,
		// so a manager of another kind in that slot throws ClassCastException.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];

	}

	@Override
	public void checkClientTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
		standardTrustManager.checkClientTrusted(certificates, authType);

	}

	@Override
	public void checkServerTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
		if ((certificates == null) || (certificates.length == 0)) {
			throw new CertificateException("empty server certificate chain");
		}
		standardTrustManager.checkServerTrusted(certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return standardTrustManager.getAcceptedIssuers();
	}

}
