/*
 * Loads a file-based provider key store, adds the certificate and saves it. When the provider
 * reports the source file as a new key store, the store is written to the file the provider names
 * for it, and the source file is deleted afterwards.
 */
package cft.isd.sks;

import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PKCS12CertImporter extends SKSCertificateImporter {

	public PKCS12CertImporter(String algorithm, Provider prov) {
		super(algorithm, prov);
	}

	@Override
	public boolean engineImportCertificate(X509Certificate cert, KeyStore.LoadStoreParameter param)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore store = KeyStore.getInstance(algorithm,prov);
		store.load(param);

		// The parameter is cast only after load, so a non-FSLoadParameter fails here with
		// ClassCastException after the store has already been read.
		File storeFile = ((FSLoadParameter)param).getFile();
		if(storeFile==null) {
			throw new IllegalStateException("simple set state of keystore to inited");
		}

		store.setCertificateEntry(null, cert);

		// a new keystore is saved under the provider's keystore file and the source file is removed
		boolean update = prov.isNewKeystore(storeFile);
		FSStoreParameter parameter = new FSStoreParameter(1,
				update ? prov.getKeystoreFile(storeFile) : storeFile,param.getProtectionParameter(),true);

		store.store(parameter);
		if(update) {
			// A failed delete is caught and does not change the result, so the method still
			// returns true with both files left on disk.
			try {
				Files.deleteIfExists(storeFile.toPath());
			} catch (Exception ex) {
				if (log.isDebugEnabled()) {
					log.warn("can't delete "+ storeFile);
				}
			}
		}
		return true;
	}
}
