/*
 * Generates a key pair through the SKS provider, writes a PKCS12 key store file with the key usage
 * from the spec, and wraps the pair in a PKCS10Request. The target file and password come from an
 * FSLoadParameter. When that file already exists, the user is asked through the EngineWrapper
 * callback handler before anything is generated, and a refusal aborts the call.
 */
package cft.isd.sks;

import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.req.PKCS10Request;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.auth.callback.GenKeySkippedCallback;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;

import javax.security.auth.callback.Callback;

/**
 * PKCS10 request generator for software key store
 */
public class FileSystemPKCS10RequestGenerator implements PKCS10RequestGenerator {

	protected SKSProvider prov;

	public FileSystemPKCS10RequestGenerator(Provider prov) {
		this.prov = (SKSProvider) prov;
	}

	/**
	 * Generate request for CA certificate
	 */
	@Override
	public PKCS10Request generate(String alg, SKSKeyParameterSpec parameterSpec, CertificateRequestInfo requestInfo, KeyStore.LoadStoreParameter params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, KeyStoreException, CertificateException  {

		// Only FSLoadParameter carries the target file, so any other parameter type, null
		// included, is rejected before any work starts.
		if(!(params instanceof FSLoadParameter)) {
			throw new IllegalArgumentException("FSLoadParameter");
		}

		File storeFile = ((FSLoadParameter)params).getFile();
		// The protection parameter must be a KeyStore.PasswordProtection; any other type fails
		// here with ClassCastException.
		char[] pwd = ((KeyStore.PasswordProtection)params.getProtectionParameter()).getPassword();

		KeyStore.LoadStoreParameter storeParam;
		KeyStore  store;


		if(storeFile.exists()) {
			// keystore already exists. need to confirmation from user
			GenKeySkippedCallback skipped = new GenKeySkippedCallback(storeFile.getPath(),GenKeySkippedCallback.FILE_SYSTEM_CONTAINER);
			try {
				// Any failure inside the handler is rethrown as the unchecked ProviderException,
				// so it never surfaces as one of the declared checked exceptions.
				EngineWrapper.getCallbackHandler().handle(new Callback[]{skipped});
			} catch (Exception ex) {
				throw new ProviderException(ex);
			}

			if(skipped.isSkipped()) {
				// rewriting denied or canceled
				throw new OperationCanceledException();
			}
		}

		storeParam = new FSStoreParameter(parameterSpec.getKeyUsage(),storeFile,pwd,false);

		KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg,prov);
		kpg.initialize(parameterSpec);
		KeyPair keys = kpg.generateKeyPair();

		// An empty PKCS12 store is created and written with storeParam only after generateKeyPair
		// returns, so a failure in key generation leaves this method without having written the
		// file.
		store = KeyStore.getInstance("PKCS12", prov);
		store.load(new FSLoadParameter(null,(char[])null));
		store.store(storeParam);

		return new PKCS10Request(prov, keys.getPublic(), keys.getPrivate(), requestInfo);
	}
}
