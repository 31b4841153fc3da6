/*
 * Base class for certificate importers bound to one key store type and one SKS provider.
 * importCertificate rejects a null certificate, logs the subject and issuer at debug level, and
 * then hands off to engineImportCertificate, which each subclass implements and whose result is
 * returned unchanged.
 */
package cft.isd.sks;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract class SKSCertificateImporter implements CertificateImporter, SKSProvider.Service {

	protected SKSJLogger log = new SKSJLogger(SKSCertificateImporter.class);
	/**
	 * Computed once at construction, so later changes to the log level or to the SKS debug setting
	 * are not reflected in it.
	 */
	protected boolean DEBUG = log.isDebugEnabled() && SKS.needDebug();
	protected String algorithm;
	protected SKSProvider prov;

	public SKSCertificateImporter(String algorithm, Provider prov) {
		// A provider that is not an SKSProvider fails here with ClassCastException, before the
		// algorithm is stored.
		this.prov = (SKSProvider) prov;
		this.algorithm = algorithm;
	}

	@Override
	public boolean importCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		if (cert == null) {
			throw new IllegalArgumentException("X509Certificate parameter has illegal value: null");
		}

		if(log.isDebugEnabled()) {
			log.debug(String.format("Import certificate to store (subject = %s, issuer = %s)",
					cert.getSubjectDN().getName(), cert.getIssuerDN().getName()));
		}

		return engineImportCertificate(cert, param);
	}

	protected abstract boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
