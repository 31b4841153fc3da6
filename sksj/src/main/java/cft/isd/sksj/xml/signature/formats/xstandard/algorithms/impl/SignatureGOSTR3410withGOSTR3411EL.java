/*
 * Adapts a JCA Signature from the current SKS provider to Santuario's SignatureAlgorithmSpi for
 * one XML signature URI. The constructor fetches the Signature once. Every engine method then
 * forwards to that object and turns a GeneralSecurityException into an XMLSignatureException.
 * Signing needs engineInitSign, then any number of engineUpdate calls, then engineSign. Verifying
 * needs engineInitVerify, the updates, then engineVerify.
 */
package cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

/**
 * Алгоритм подписи ГОСТ Р 34.10-2001 / ГОСТ Р 34.11-94 для Santuario:
 * подпись и проверка через SksGostR2001Signature текущего провайдера SKS.
 */
public class SignatureGOSTR3410withGOSTR3411EL extends SignatureAlgorithmSpi {

    /**
     * The algorithm URI that engineGetURI reports for this SPI.
     */
    private static final String URI = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

    /**
     * One Signature per SPI instance. It holds the state of the current sign or verify operation,
     * and each initSign or initVerify call resets it.
     */
    private final Signature signature;

    public SignatureGOSTR3410withGOSTR3411EL() throws XMLSignatureException {
        try {
            // The provider is the one current when the SPI is built. Changing the current provider
            // later does not affect an instance that already exists.
            signature = Signature.getInstance(SignatureAlgorithm.GOST_R3410_2001.getName(), SKS.getCurrentProvider());
        } catch (Exception ex) {
            // Any failure to get the algorithm (no provider, unknown name) is reported under the
            // NoSuchAlgorithm key, with the algorithm name and the cause's message.
            throw new XMLSignatureException("algorithms.NoSuchAlgorithm",
                    new Object[] { SignatureAlgorithm.GOST_R3410_2001.getName(), ex.getLocalizedMessage() });
        }
    }

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected String engineGetJCEAlgorithmString() {
        // This is the name as resolved by the Signature object, not the constant passed to
        // getInstance.
        return signature.getAlgorithm();
    }

    @Override
    protected String engineGetJCEProviderName() {
        return signature.getProvider().getName();
    }

    @Override
    protected void engineUpdate(byte[] input) throws XMLSignatureException {
        // The whole-array and single-byte forms both go through the ranged overload, so the
        // exception wrapping lives in one place.
        engineUpdate(input, 0, input.length);
    }

    @Override
    protected void engineUpdate(byte input) throws XMLSignatureException {
        // Wraps the byte in a one-element array, e.g. 0x2A becomes {0x2A} with offset 0 and length
        // 1.
        engineUpdate(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
        try {
            // Throws SignatureException when the Signature has not been initialised, and that is
            // wrapped like any other failure.
            signature.update(buf, offset, len);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitSign(Key privateKey) throws XMLSignatureException {
        // Passing a null SecureRandom makes the next overload use the one-argument initSign, so
        // the provider chooses its own randomness.
        engineInitSign(privateKey, (SecureRandom) null);
    }

    @Override
    protected void engineInitSign(Key privateKey, SecureRandom secureRandom) throws XMLSignatureException {
        // instanceof is also false for null, so a null key is rejected here, with null given as
        // its class name in the message.
        if (!(privateKey instanceof PrivateKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[] { privateKey == null ? null : privateKey.getClass().getName(), PrivateKey.class.getName() });
        }
        try {
            if (secureRandom == null) {
                signature.initSign((PrivateKey) privateKey);
            } else {
                signature.initSign((PrivateKey) privateKey, secureRandom);
            }
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitSign(Key privateKey, AlgorithmParameterSpec algorithmParameterSpec) throws XMLSignatureException {
        // The parameters are applied before initialisation, so a failure in setParameter stops the
        // sign operation before any key is bound.
        engineSetParameter(algorithmParameterSpec);
        engineInitSign(privateKey);
    }

    @Override
    protected byte[] engineSign() throws XMLSignatureException {
        try {
            // After sign() the Signature goes back to its signing-initialised state, so the same
            // key can sign more data after new updates.
            return signature.sign();
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineInitVerify(Key publicKey) throws XMLSignatureException {
        // Rejects null and private keys before they reach the Signature.
        if (!(publicKey instanceof PublicKey)) {
            throw new XMLSignatureException("algorithms.WrongKeyForThisOperation",
                    new Object[] { publicKey == null ? null : publicKey.getClass().getName(), PublicKey.class.getName() });
        }
        try {
            signature.initVerify((PublicKey) publicKey);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signatureValue) throws XMLSignatureException {
        try {
            // Returns false for a value that does not match, and throws only for a value the
            // provider cannot process.
            return signature.verify(signatureValue);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
        try {
            signature.setParameter(params);
        } catch (GeneralSecurityException ex) {
            throw new XMLSignatureException("empty", ex);
        }
    }

    @Override
    protected void engineSetHMACOutputLength(int hmacOutputLength) throws XMLSignatureException {
        // Always throws, because this signature has no HMAC output length.
        throw new XMLSignatureException("algorithms.HMACOutputLengthOnlyForHMAC");
    }
}
