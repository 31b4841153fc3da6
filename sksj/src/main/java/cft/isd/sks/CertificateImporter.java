package cft.isd.sks;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Generic interface for given certificate importing.
 * After succesfull import key store must be saved into current storage
 * 
 */

public interface CertificateImporter {

	/**
	 * Import X.509 certificate to key store.
	 * Key store will be saved in current storage after certificate adding.
	 * 
	 * @param cert X.509 certificate
	 * @param param parameter for loading/storing key store
	 * @return {@code true} if succesfull, otherwise {@code false}
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @see {@link java.security.KeyStore#store(KeyStore.LoadStoreParameter)}
	 */
	public boolean importCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
}
