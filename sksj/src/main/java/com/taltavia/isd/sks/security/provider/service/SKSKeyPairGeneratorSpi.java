/*
 * Base for the provider's key pair generators. The object must first be initialized with an
 * SKSKeyParameterSpec, which sets keyUsage, keySize and the inited flag. generateKeyPair then
 * delegates to the subclass's engineGenerateKeyPair and wraps the shared provider in new PublicKey
 * and PrivateKey objects.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.security.provider.PrivateKey;
import com.taltavia.isd.sks.security.provider.PublicKey;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обеспечивает взаимодействие с приложением.
 * <p>
 * В методе <u>{@link #initialize(AlgorithmParameterSpec, SecureRandom)}</u> происходит
 * установка параметров генерации закрытых ключей.
 * <p>
 * Непосредственная генерация ключей происходит в методе
 * <u>{@link #generateKeyPair()}</u>.
 * <p>
 * Инициализация через метод
 * <u>{@link #initialize(int, SecureRandom)}</u> не поддерживается.
 *
 */
public abstract class SKSKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
    protected SKSProviderSpi prov;
    protected String algorithm;
    protected boolean inited;
    protected int keyUsage, keySize;

    private final static Logger logger = LoggerFactory.getLogger(SKSKeyPairGeneratorSpi.class);

    protected SKSKeyPairGeneratorSpi(Provider provider, String algorithm) {
        // The Provider passed in must be an SKSProviderSpi, or this cast throws
        // ClassCastException.
        prov = (SKSProviderSpi) provider;
        this.algorithm = algorithm;
        inited = false;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Only the spec-based initialize sets the fields generateKeyPair needs, and this overload
        // throws every time.
        throw new UnsupportedOperationException("It will never be supported.");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (params == null) {
            // A null spec raises IllegalArgumentException and a spec of the wrong type raises
            // InvalidAlgorithmParameterException. Neither changes state, and the SecureRandom
            // argument is ignored.
            throw new IllegalArgumentException("AlgorithmParameterSpec parameter has illegal value: null");
        }
        if (!(params instanceof SKSKeyParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                    "Parameters holder is not instance of expected class, " + params.getClass().getName());
        }
        SKSKeyParameterSpec spec = (SKSKeyParameterSpec) params;
        keyUsage = spec.getKeyUsage();
        keySize = spec.getKeySize();
        inited = true;
    }

    @Override
    public KeyPair generateKeyPair() {
        // Calling before initialize fails here, and repeated calls reuse the same keyUsage and
        // keySize.
        if (!inited)
            throw new IllegalStateException("KeyPairGenerator engine not inited");
        if (logger.isDebugEnabled())
            logger.debug("generate key pair " + keyUsage + " " + keySize);
        engineGenerateKeyPair();
        // Both keys are constructed from the shared provider instance after engineGenerateKeyPair
        // returns.
        return new KeyPair(new PublicKey(prov), new PrivateKey(prov));
    }

    protected abstract void engineGenerateKeyPair();
}
