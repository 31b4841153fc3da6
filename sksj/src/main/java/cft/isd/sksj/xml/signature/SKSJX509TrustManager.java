/*
 * Decides server trust by testing the chain's leaf certificate against the certificates that
 * ResourceResolver.getTrustedCert returns for successive indexes. The leaf passes if it equals one
 * of them or is signed by one, and is within its validity period. An accepted leaf is added to
 * tempCertList, and a default-algorithm trust manager is rebuilt over an in-memory store of all
 * accepted leaves. That delegate then checks the full chain. Client checks and getAcceptedIssuers
 * go straight to the delegate, which is assigned only by reloadTrustManager after a successful
 * server check.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.security.sks.cert.ResourceResolver;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.tools.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SKSJX509TrustManager implements X509TrustManager {

	protected static SKSJLogger logger = new SKSJLogger(SKSJX509TrustManager.class);

	/**
	 * Delegate built by reloadTrustManager from the accepted server certificates.
	 */
	private X509TrustManager trustManager;

	/**
	 * Grows with each accepted server check and is never pruned, so the same certificate can
	 * appear many times.
	 */
	private List<Certificate> tempCertList = new ArrayList<Certificate>();

	public SKSJX509TrustManager() throws Exception {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// Bad arguments raise IllegalArgumentException, not CertificateException.
		if (chain == null || chain.length == 0) {
			throw new IllegalArgumentException("null or zero-length certificate chain");
		}

		if (authType == null || authType.length() == 0) {
			throw new IllegalArgumentException("null or zero-length authentication type");
		}

		{
			X509Certificate cert = chain[0];
			String dn = cert.getSubjectDN().getName();
			logger.debug("CHECK for trusted cert for [%s]", dn);

			boolean isTrusted = false;
			int i = 0;
			// a missing entry moves on to the next index, a read failure ends the search
			while (true) {
				try {
					InputStream is = ResourceResolver.getTrustedCert(i);
					if (is == null) {
						i++;
						continue;
					}
					byte[] crt = IOUtils.toByteArray(is);
					// A parse or verification failure is logged, and the search moves on to the
					// next index.
					try {
						Certificate caCertificate = CertificateParser.parseCertificate(crt);
						String trCrtName = ((X509Certificate) caCertificate).getSubjectDN().getName();
						logger.trace("check for trusted cert [%s]", trCrtName);
						checkCert(chain[0], caCertificate);
						isTrusted = true;
						logger.debug("certificate trusted by [%s]", trCrtName);
						break;
					} catch (CertificateException | IOException ex) {
						logger.error("ERROR: can't load certificate: " + ex);
					}
				} catch (IOException e) {
					break;
				}
				i++;
			}
			if (!isTrusted) {
				throw new CertificateException("Certificate for ssl connect is not trusted.");
			}
			logger.debug("[OK] Certificate for ssl connect is trusted.");
			// The delegate's store now contains the leaf itself. If the rebuild failed, it stays
			// silent and the previous delegate does the check.
			addServerCertAndReload(chain[0]);
			trustManager.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	/**
	 * Equality skips the signature check. Otherwise the signature must verify with the candidate's
	 * public key through the SunRsaSign provider. Validity is then checked against the current
	 * time.
	 */
	private void checkCert(X509Certificate cert, Certificate caCertificate) throws CertificateException {
		if (!cert.equals(caCertificate)) {
			try {
				cert.verify(caCertificate.getPublicKey(), "SunRsaSign");
			} catch (Exception e) {
				throw new CertificateException("Certificate not trusted: " + e.getMessage(), e);
			}
		}
		try {
			cert.checkValidity();
		} catch (Exception e) {
			throw new CertificateException("Certificate not trusted. It has expired: " + e.getMessage());
		}
	}

	private void reloadTrustManager() throws Exception {
		// in-memory trust store holding the accepted server certificates
		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		// On failure ts becomes null, and TrustManagerFactory.init(null) then uses the JVM's
		// default trust store instead.
		try {
			ts.load(null);
			for (Certificate cert : tempCertList) {
				// A random alias keeps repeated certificates from overwriting one another.
				ts.setCertificateEntry(UUID.randomUUID().toString(), cert);
				logger.trace("load cert in trust store [%s]", ((X509Certificate) cert).getSubjectDN());
			}
		} catch (Throwable ex) {
			logger.error("Failed to load cert in trust store [%s]", ex.getMessage());
			ts = null;
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);

		TrustManager tms[] = tmf.getTrustManagers();

		/*
		 * Use the first X509TrustManager returned by the factory.
		 */
		for (TrustManager tm : tms) {
			if (tm instanceof X509TrustManager) {
				trustManager = (X509TrustManager) tm;
				return;
			}
		}
		throw new NoSuchAlgorithmException("No X509TrustManager in TrustManagerFactory");
	}

	/**
	 * Failures are swallowed, and the certificate stays in tempCertList for the next rebuild.
	 */
	private void addServerCertAndReload(Certificate cert) {
		try {
			tempCertList.add(cert);
			reloadTrustManager();
		} catch (Exception e) {
			// do nothing
		}
	}
}
