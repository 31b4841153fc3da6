/*
 * Generates a key pair through the SKS provider, using the given algorithm and key spec, and wraps
 * both keys together with the request info in a PKCS10Request.
 */
package cft.isd.sks;

import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.req.PKCS10Request;

import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * PKCS10 request generator for smart cards
 */
public class SmartCardPKCS10RequestGenerator implements PKCS10RequestGenerator {

	protected SKSProvider prov;

	public SmartCardPKCS10RequestGenerator(Provider prov) {
		this.prov = (SKSProvider) prov;
	}

	/**
	 * Generate request for CA certificate
	 */
	@Override
	public PKCS10Request generate(String alg, SKSKeyParameterSpec parameterSpec, CertificateRequestInfo requestInfo, KeyStore.LoadStoreParameter params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

		// Unlike the file-system generator, this path loads or writes no key store and asks the
		// user nothing; where the generated keys end up is left to the provider and the spec
		// passed to initialize.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg,prov);
		kpg.initialize(parameterSpec);
		KeyPair keys = kpg.generateKeyPair();

		return new PKCS10Request(prov, keys.getPublic(), keys.getPrivate(), requestInfo);
	}
}
