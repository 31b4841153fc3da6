/*
 * Generates RSA key pairs through the JDK SunRsaSign provider, choosing the length from a flag in
 * an SKSKeyParameterSpec. initialize with that spec must run first. generateKeyPair then builds
 * the pair and also stores the private key in the owning provider's key field. The keystore engine
 * of this package reads that field when it writes a PKCS12 file without a chain.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import cft.isd.security.sks.cert.CertificatesStoreManager;

import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private static final Logger logger = LoggerFactory.getLogger(SunKeyPairGeneratorSpi.class);

    private SunProviderSpi prov;
    private int keyFlags;
    private boolean inited;

    /**
     * The cast ties this engine to a SunProviderSpi; any other provider gives a
     * ClassCastException.
     */
    public SunKeyPairGeneratorSpi(java.security.Provider prov) {
        this.prov = (SunProviderSpi) prov;
    }

    @Override
    public void initialize(int keysize, SecureRandom sr) {
        throw new UnsupportedOperationException("It will never be supported.");
    }

    @Override
    public void initialize(AlgorithmParameterSpec aps, SecureRandom sr) throws InvalidAlgorithmParameterException {
        if (aps == null) {
            // A null spec gives IllegalArgumentException, not InvalidAlgorithmParameterException.
            throw new IllegalArgumentException("AlgorithmParameterSpec parameter has illegal value: null");
        }
        if (!(aps instanceof SKSKeyParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters holder is not instance of expected class, " + aps.getClass().getName());
        }
        SKSKeyParameterSpec spec = (SKSKeyParameterSpec) aps;
        // getKeySize carries a flag from 0 to 3 here, not a bit count; see keySize.
        keyFlags = spec.getKeySize();
        inited = true;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (!inited) {
            throw new IllegalStateException("KeyPairGenerator engine not inited");
        }
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            logger.debug("sun impl " + gen.getProvider().getName());
            // The SecureRandom given to initialize is not kept; a fresh one is used for each pair.
            gen.initialize(keySize(keyFlags), new SecureRandom());
            KeyPair pair = gen.generateKeyPair();
            prov.key = pair.getPrivate();
            return pair;
        } catch (Exception ex) {
            // Every failure, including an unknown flag rejected by keySize, reaches the caller as
            // a ProviderException.
            throw new ProviderException(ex);
        }
    }

    // maps key flags to RSA key length in bits
    private static int keySize(int kf) {
        // Example: flag 3 gives 2048 bits; flag 0 gives 4096 when
        // CertificatesStoreManager.has4kKey() is true and 1024 otherwise; a bit count such as 2048
        // falls to default and throws.
        switch (kf) {
            case 0:
                return CertificatesStoreManager.has4kKey() ? 4096 : 1024;
            case 1:
                return 1024;
            case 2:
                return 4096;
            case 3:
                return 2048;
            default:
                throw new IllegalArgumentException("illegal key flags, " + kf);
        }
    }

}
