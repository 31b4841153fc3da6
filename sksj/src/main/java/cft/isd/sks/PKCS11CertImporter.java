/*
 * Loads a provider key store of the configured type from the given parameter, adds the certificate
 * under a null alias and writes the store back with that same parameter. It returns true whenever
 * no exception is thrown.
 */
package cft.isd.sks;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PKCS11CertImporter extends SKSCertificateImporter {

	public PKCS11CertImporter(String algorithm, Provider prov) {
		super(algorithm, prov);
	}

	@Override
	public boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(algorithm,prov);
		store.load(param);
		store.setCertificateEntry(null, cert);
		store.store(param);
		return true;
	}
}
