/*
 * Buffers all data given to update in memory and hands it to the engine in one call at sign or
 * verify time, clearing the buffer afterwards whatever the outcome. Signing uses the key held by
 * the engine's current provider, so the PrivateKey given to initSign is not used. Verification
 * uses the public key from initVerify or, once engineSetParameter has set a certificate, that
 * certificate with chain validation. The certificate stays set across later inits of the same
 * instance.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.engine.EngineCtx;
import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;
import com.taltavia.isd.sks.security.provider.spec.SKSSignatureParameterSpec;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Подпись и проверка подписи нативным ядром SKS.
 * <p>
 * Подпись вычисляется ключом, загруженным в текущий провайдер ядра; проверка - открытым
 * ключом или, если задан {@link SKSSignatureParameterSpec}, сертификатом с проверкой его цепочки.
 */
public abstract class SKSSignatureSpi extends SignatureSpi implements SKSProvider.Service {

    private final SignatureAlgorithm alg;
    private final SKSEngineCtx ctx = new EngineCtx();
    /**
     * Holds every byte since the last init, sign or verify, so large inputs grow it in memory.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private PublicKey pubKey;
    /**
     * Set only by engineSetParameter; a non-null value switches verification to the certificate
     * path.
     */
    private X509Certificate crtForVrf;

    private SKSSignatureSpi(SignatureAlgorithm alg) {
        this.alg = alg;
    }

    @Override
    protected void engineInitVerify(PublicKey pk) {
        pubKey = pk;
        buf.reset();
    }

    @Override
    protected void engineInitSign(PrivateKey pk) {
        // Clearing the public key marks signing mode; the engine signs with its own loaded key.
        pubKey = null;
        buf.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        buf.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        buf.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        // Empty data is refused, so signing without any update, or a second sign without new data,
        // throws.
        if (buf.size() == 0) {
            throw new SignatureException("Data to sign not inited");
        }
        try {
            return EngineWrapper.sign(ctx, buf.toByteArray());
        } catch (Exception ex) {
            throw new SignatureException(ex);
        } finally {
            // Reset in finally so data never carries into the next operation, even when the engine
            // call fails.
            buf.reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sb) throws SignatureException {
        // Rejected with an unchecked exception before the data check, so an empty signature fails
        // even when data was given.
        if ((sb == null) || (sb.length == 0)) {
            throw new IllegalArgumentException("Illegal signature value: null or empty");
        }
        if (buf.size() == 0) {
            throw new SignatureException("Data to verify not inited");
        }
        try {
            if (crtForVrf == null) {
                // After initSign, pubKey is null, so verifying without initVerify ends in a
                // SignatureException through the catch below.
                return EngineWrapper.verify(ctx, buf.toByteArray(), sb, pubKey.getEncoded(), alg.id);
            }
            return EngineWrapper.verifyWithValidateCertificate(ctx, buf.toByteArray(), sb, crtForVrf.getEncoded(), alg.id);
        } catch (Exception ex) {
            throw new SignatureException(ex);
        } finally {
            buf.reset();
        }
    }

    @Deprecated
    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Deprecated
    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Any other spec, null included, is refused. A spec whose certificate is null switches
        // back to public-key verification.
        if (params instanceof SKSSignatureParameterSpec) {
            crtForVrf = ((SKSSignatureParameterSpec) params).getCrtForVerifying();
        } else {
            throw new InvalidAlgorithmParameterException("Only SKSSignatureParameterSpec supported");
        }
    }

    public static class RSA extends SKSSignatureSpi {
        public RSA(Provider provider) {
            super(SignatureAlgorithm.RSA);
        }
    }

    public static class GostR3410_2001 extends SKSSignatureSpi {
        public GostR3410_2001(Provider provider) {
            super(SignatureAlgorithm.GOST_R3410_2001);
        }
    }

    public static class GostR3410_2012_256 extends SKSSignatureSpi {
        public GostR3410_2012_256(Provider provider) {
            super(SignatureAlgorithm.GOST_R3410_2012_256);
        }
    }

    public static class GostR3410_2012_512 extends SKSSignatureSpi {
        public GostR3410_2012_512(Provider provider) {
            super(SignatureAlgorithm.GOST_R3410_2012_512);
        }
    }
}
