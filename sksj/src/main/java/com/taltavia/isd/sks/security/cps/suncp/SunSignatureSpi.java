/*
 * JCA SignatureSpi that collects all update data in memory and, at sign or verify time, hands it
 * to a JDK SHA1withRSA Signature from SunMSCAPI on Windows or SunRsaSign elsewhere. initSign and
 * initVerify pick the key, clear the other key and empty the buffer. Sign and verify always empty
 * the buffer in finally, so each operation needs fresh data. When engineSetParameter has supplied
 * a certificate, verification first validates its chain through EngineWrapper and then uses the
 * certificate's public key. Without a certificate it uses the key passed to initVerify.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import com.taltavia.isd.sks.security.provider.spec.SKSSignatureParameterSpec;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunSignatureSpi extends SignatureSpi {

    private static final Logger logger = LoggerFactory.getLogger(SunSignatureSpi.class);
    private static final String SIG_ALG = "SHA1withRSA";
    private static final String SIG_PROVIDER;

    static {
        // Lower-casing with Locale.ROOT keeps the substring test independent of the default
        // locale; "Windows 10" selects SunMSCAPI and "Linux" selects SunRsaSign.
        SIG_PROVIDER = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win")
                ? "SunMSCAPI" : "SunRsaSign";
    }

    /**
     * The cast makes construction fail with ClassCastException for any provider that is not a
     * SunProviderSpi.
     */
    private SunProviderSpi prov;

    /**
     * Holds the entire message until sign or verify, so memory use grows with the input size.
     */
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();

    private PrivateKey prvKey;

    private PublicKey pubKey;

    /**
     * Set only by engineSetParameter and not cleared by either init method, so it stays in effect
     * for later verifications on this instance.
     */
    private X509Certificate crtForVrf;

    public SunSignatureSpi(java.security.Provider provider) {
        prov = (SunProviderSpi) provider;
    }

    @Override
    protected void engineInitVerify(PublicKey pk) {
        // Clearing the private key leaves this instance holding only the verification key.
        prvKey = null;
        pubKey = pk;
        buf.reset();
    }

    @Override
    protected void engineInitSign(PrivateKey pk) {
        prvKey = pk;
        pubKey = null;
        buf.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        buf.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int length) {
        buf.write(b, off, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // An empty buffer is rejected; this includes a second sign call without new updates,
        // because the previous call emptied it.
        if (buf.size() == 0) {
            throw new SignatureException("Data to sign not inited");
        }

        try {
            // A new JDK Signature is obtained on every call; a missing provider is wrapped as
            // SignatureException.
            Signature sig = Signature.getInstance(SIG_ALG, SIG_PROVIDER);

            logger.debug("sun impl " + sig.getProvider().getName());

            // prvKey is null after initVerify, so signing without initSign fails here and is
            // reported as SignatureException.
            sig.initSign(prvKey);

            sig.update(buf.toByteArray());

            return sig.sign();
        } catch (Exception ex) {
            throw new SignatureException(ex);
        } finally {
            // Runs even on failure, so the caller must feed the data again before retrying.
            buf.reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sb) throws SignatureException {
        // Checked before the buffer test and outside the try, so a bad signature value throws an
        // unchecked exception and leaves the buffered data in place.
        if ((sb == null) || (sb.length == 0)) {
            throw new IllegalArgumentException("Illegal signature value: null or empty");
        }

        if (buf.size() == 0) {
            throw new SignatureException("Data to verify not inited");
        }

        try {
            // A configured certificate takes precedence over any key given to initVerify.
            if (crtForVrf == null) {
                return engineVerify(buf.toByteArray(), sb, pubKey);
            } else {
                return engineVerify(buf.toByteArray(), sb, crtForVrf);
            }
        } catch (Throwable ex) {
            // Catches Throwable, so even Errors from the delegate reach the caller as
            // SignatureException.
            throw new SignatureException(ex);
        } finally {
            buf.reset();
        }
    }

    private boolean engineVerify(byte[] data, byte[] sign, PublicKey pubKey) throws SignatureException {
        try {
            Signature sig = Signature.getInstance(SIG_ALG, SIG_PROVIDER);

            logger.debug("sun impl " + sig.getProvider().getName());

            sig.initVerify(pubKey);

            sig.update(data);

            return sig.verify(sign);
        } catch (Exception ex) {
            throw new SignatureException(ex);
        }
    }

    private boolean engineVerify(byte[] data, byte[] sign, X509Certificate certificate) throws SignatureException {
        try {
            Signature signature = Signature.getInstance(SIG_ALG, SIG_PROVIDER);

            logger.debug("sun impl " + signature.getProvider().getName());

            // The chain check runs before the key is used, so a rejected chain ends verification
            // with an exception instead of returning false.
            checkCertChainValidity(certificate);

            signature.initVerify(certificate.getPublicKey());

            signature.update(data);

            return signature.verify(sign);
        } catch (Exception ex) {
            throw new SignatureException(ex);
        }
    }

    private void checkCertChainValidity(java.security.cert.X509Certificate cer) throws CertPathValidatorException,
            CertificateEncodingException {
        // Passed to the wrapper to receive DN details; its contents are not read here.
        StringBuilder dnInfo = new StringBuilder();
        try {
            EngineWrapper.validateCertificateChain(cer.getEncoded(), dnInfo);
        } catch (EngineException.CertExpiredException ex) {
            throw new CertPathValidatorException("Certificate expired");
        }
    }

    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // The legacy string-keyed parameter API is rejected unconditionally.
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Deprecated
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // A null argument fails this test and is rejected; a spec whose certificate is null
        // switches verification back to the public key.
        if (params instanceof SKSSignatureParameterSpec) {
            SKSSignatureParameterSpec sigParam = (SKSSignatureParameterSpec) params;
            crtForVrf = sigParam.getCrtForVerifying();
        } else {
            throw new InvalidAlgorithmParameterException("Only SKSSignatureParameterSpec supported");
        }
    }
}
