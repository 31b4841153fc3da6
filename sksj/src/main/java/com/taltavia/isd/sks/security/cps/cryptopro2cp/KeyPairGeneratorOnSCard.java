/*
 * Generates a key pair inside the provider's auxiliary container. It first reinitializes the
 * provider on that container, then loads the key for the current usage, and then asks the provider
 * to generate the pair with the configured usage and size. Two nested subclasses bind the GOST
 * 3410 and GOST 3410-2012 generator names. The private constructor means only classes nested here
 * can extend it.
 */
package com.taltavia.isd.sks.security.cps.cryptopro2cp;

import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.security.provider.service.SKSKeyPairGeneratorSpi;

import java.security.ProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class KeyPairGeneratorOnSCard extends SKSKeyPairGeneratorSpi {

    private final static Logger logger = LoggerFactory.getLogger(KeyPairGeneratorOnSCard.class.getName());

    private KeyPairGeneratorOnSCard(java.security.Provider provider, String algName) {
        super(provider, algName);
    }

    @Override
    public void engineGenerateKeyPair() {
        // select, init...
        String container = prov.AUX_CONTAINER_NAME;
        logger.debug(String.format("select slot %s to generate key pair", container));
        // Terminating and then initializing with the auxiliary name moves the provider onto that
        // container before any key loading or generation.
        prov.terminate();
        prov.initialize(container);

        logger.debug(String.format("prepare for generating for slot %s", container));
        try {
            // Any exception from loadKey is wrapped in ProviderException, so genKeyPair is never
            // reached after a failed load.
            prov.loadKey(keyUsage);
        } catch (Exception e) {
            throw new ProviderException(e);
        }

        logger.debug("generating key pair...");
        prov.genKeyPair(keyUsage, keySize);
        logger.debug("key pair generated");
    }

    public static class GOST3410onPKCS11 extends KeyPairGeneratorOnSCard {
        public GOST3410onPKCS11(java.security.Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410.getName());
        }
    }

    public static class GOST34102012onPKCS11 extends KeyPairGeneratorOnSCard {
        public GOST34102012onPKCS11(java.security.Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410_2012.getName());
        }
    }
}
