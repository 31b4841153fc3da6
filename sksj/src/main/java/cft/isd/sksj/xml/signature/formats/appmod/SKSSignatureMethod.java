/*
 * Adapts a JCA Signature to the XML-DSig SignatureMethod API for one signature URI. Signing takes
 * its engine from the SKS current provider, while each verify form looks up the provider named at
 * construction. Every init call replaces the Signature, so update, sign and verify act on
 * whichever init ran last and need one to have run first. Checked lookup and parameter errors are
 * rethrown as RuntimeException naming the algorithm or provider and the URI.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.provider.spec.SKSSignatureParameterSpec;
import com.taltavia.xml.dsig.SignatureMethod;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class SKSSignatureMethod extends SignatureMethod {

    /**
     * Null until an init method runs; replaced, not reused, by every initSign or initVerify.
     */
    private Signature signature;

    private String signatureUri;
    private String digestUri;
    private String signatureAlgorithm;
    private String provider;

    /**
     * Package-private, so instances come from the factory in this package, which pairs each URI
     * with its digest, algorithm and provider.
     */
    SKSSignatureMethod(String signatureUri, String digestUri, String signatureAlgorithm, String provider) {
        this.signatureUri = signatureUri;
        this.digestUri = digestUri;
        this.signatureAlgorithm = signatureAlgorithm;
        this.provider = provider;
    }

    private Signature initSign() {
        try {
            // The provider field is ignored here; signing always goes through whatever provider
            // SKS reports as current.
            return Signature.getInstance(signatureAlgorithm, SKS.getCurrentProvider());
        } catch (NoSuchAlgorithmException e) {
            String msg = String.format("Internal error: No algorithm [%s] for uri [%s]", signatureAlgorithm, signatureUri);
            throw new RuntimeException(msg, e);
        }
    }

    private Signature initVerify() {
        try {
            return Signature.getInstance(signatureAlgorithm, provider);
        } catch (NoSuchAlgorithmException e) {
            String msg = String.format("Internal error: No algorithm [%s] for uri [%s]", signatureAlgorithm, signatureUri);
            throw new RuntimeException(msg, e);
        } catch (NoSuchProviderException e) {
            String msg = String.format("Internal error: No provider [%s] for uri [%s]", provider, signatureUri);
            throw new RuntimeException(msg, e);
        }
    }

    @Override
    public String getURI() {
        return signatureUri;
    }

    @Override
    public String getDigestUri() {
        return digestUri;
    }

    @Override
    public void initSign(PrivateKey pkey) throws InvalidKeyException {
        signature = initSign();
        signature.initSign(pkey);
    }

    @Override
    public void initVerify(PublicKey pkey) throws InvalidKeyException {
        signature = initVerify();
        signature.initVerify(pkey);
    }

    @Override
    public void initVerify(Certificate certificate) throws InvalidKeyException {
        signature = initVerify();
        signature.initVerify(certificate);
    }

    @Override
    public void initVerify(X509Certificate x509Certificate, PublicKey publicKey) throws InvalidKeyException {
        signature = initVerify();

        try {
            // The certificate is passed to the engine as a parameter spec before initVerify, and a
            // rejected spec becomes a RuntimeException rather than InvalidKeyException.
            signature.setParameter(new SKSSignatureParameterSpec(x509Certificate));
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to set certificate for verify", e);
        }
        signature.initVerify(publicKey);
    }

    @Override
    public void update(byte[] data) throws SignatureException {
        signature.update(data);
    }

    @Override
    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    @Override
    public boolean verify(byte[] signatureValue) throws SignatureException {
        return signature.verify(signatureValue);
    }
}
