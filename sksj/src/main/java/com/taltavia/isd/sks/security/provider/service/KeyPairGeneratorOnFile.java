/*
 * Generates a key pair into the provider's auxiliary container for file-based storage. The three
 * nested classes only bind an algorithm name from KeyPairGeneratorAlgorithm. The base class
 * SKSKeyPairGeneratorSpi stores keyUsage and keySize in initialize, then calls
 * engineGenerateKeyPair from generateKeyPair, which does the work here.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;

import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обеспечивает генерацию ключей в файл.
 * <p>
 * В качестве слота для генерации ключей используется вспомогательный контейнер
 * провайдера (AUX_CONTAINER_NAME), который перед генерацией очищается.
 * 
 * @see KeyPairGeneratorOnSCard
 */
public abstract class KeyPairGeneratorOnFile extends SKSKeyPairGeneratorSpi {
    private final static Logger logger = LoggerFactory.getLogger(KeyPairGeneratorOnFile.class.getName());

    /**
     * Private, so only the nested classes below can extend this class.
     */
    private KeyPairGeneratorOnFile(Provider provider, String algorithm) {
        super(provider, algorithm);
    }

    @Override
    public void engineGenerateKeyPair() {
        String slot = prov.AUX_CONTAINER_NAME;
        logger.debug(String.format("select slot %s to generate key pair", slot));
        // The provider is terminated and re-initialized on the auxiliary slot, and that container
        // is cleared, before genKeyPair runs with the parameters set by initialize; unlike the
        // smart-card variant, no check for an existing key is made.
        prov.terminate();
        prov.initialize(slot);
        logger.debug(String.format("prepare for generating for slot %s", slot));
        prov.clearContainer();
        logger.debug("generating key pair...");
        prov.genKeyPair(keyUsage, keySize);

        logger.debug("key pair generated");
    }

    public static class RSAonPKCS12 extends KeyPairGeneratorOnFile {

        public RSAonPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.RSA.getName());
        }
    }

    public static class GOST3410onPKCS12 extends KeyPairGeneratorOnFile {

        public GOST3410onPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410.getName());
        }
    }

    public static class GOST34102012onPKCS12 extends KeyPairGeneratorOnFile {

        public GOST34102012onPKCS12(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410_2012.getName());
        }
    }
}
