package cft.isd.sks;

import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.req.PKCS10Request;

import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Generator of PKCS10 requests for CA certificate
 */
public interface PKCS10RequestGenerator {

	/**
	 * Generating PKCS10 request
	 * @param alg key pair generation algorithm
	 * @param parameterSpec parameters for key and location where generated keys will be saved
	 * @param requestInfo parameters for request
	 * @param params parameter for loading/storing key store.
	 * It could be {@link com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter}
	 * @return Correctly formated request
	 * @throws java.security.NoSuchAlgorithmException
	 * @throws java.security.InvalidAlgorithmParameterException
	 * @throws java.io.IOException
	 * @throws java.security.KeyStoreException
	 * @throws java.security.cert.CertificateException
	 * @see {@link PKCS10Request}
	 * @see {@link java.security.KeyPairGenerator} (getInstance())
	 */
	public PKCS10Request generate(String alg, SKSKeyParameterSpec parameterSpec, CertificateRequestInfo requestInfo, KeyStore.LoadStoreParameter params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException, KeyStoreException, CertificateException ;
}
