/*
 * Generates a key pair into the provider's auxiliary container on a smart card. When a key of the
 * requested usage already exists, the user is asked through the global callback handler whether to
 * go on. The nested classes only bind an algorithm name. keyUsage and keySize come from
 * SKSKeyPairGeneratorSpi.initialize, which must run before generateKeyPair.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.auth.callback.GenKeySkippedCallback;
import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.security.Provider;
import java.security.ProviderException;

import javax.security.auth.callback.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обеспечивает генерацию ключей на смарт-карту.
 * <p>
 * В качестве слота для генерации ключей используется вспомогательный контейнер
 * провайдера (AUX_CONTAINER_NAME). Если ключ указанного типа уже существует,
 * пользователю предлагается отменить генерацию.
 * 
 * @see KeyPairGeneratorOnFile
 */
public abstract class KeyPairGeneratorOnSCard extends SKSKeyPairGeneratorSpi {
    private final static Logger logger = LoggerFactory.getLogger(KeyPairGeneratorOnSCard.class.getName());

    /**
     * Private, so only the nested classes below can extend this class.
     */
    private KeyPairGeneratorOnSCard(Provider provider, String algorithm) {
        super(provider, algorithm);
    }

    @Override
    public void engineGenerateKeyPair() {
        String slot = prov.AUX_CONTAINER_NAME;
        logger.debug(String.format("select slot %s to generate key pair", slot));
        prov.terminate();
        prov.initialize(slot);

        logger.debug(String.format("prepare for generating for slot %s", slot));
        // The key for keyUsage is loaded before checkKeyExistence is asked about it, and any
        // failure while loading aborts generation as a ProviderException.
        try {
            prov.loadKey(keyUsage);
        } catch (Exception ex) {
            throw new ProviderException(ex);
        }
        // When a key already exists, a GenKeySkippedCallback for this slot is handed to the
        // handler from EngineWrapper, and any handler failure becomes a ProviderException.
        if (prov.checkKeyExistence(keyUsage)) {
            GenKeySkippedCallback callback = new GenKeySkippedCallback(slot, GenKeySkippedCallback.SMART_CARD_CONTAINER);
            try {
                EngineWrapper.getCallbackHandler().handle(new Callback[]{callback});
            } catch (Exception ex) {
                throw new ProviderException(ex);
            }
            // If the user chose to skip, OperationCanceledException is thrown and genKeyPair is
            // never reached, so no new key is generated.
            if (callback.isSkipped()) {
                throw new OperationCanceledException();
            }
        }
        logger.debug("generating key pair...");
        prov.genKeyPair(keyUsage, keySize);

        logger.debug("key pair generated");
    }

    public static class RSAonPKCS11 extends KeyPairGeneratorOnSCard {

        public RSAonPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.RSA.getName());
        }
    }

    public static class GOST3410onPKCS11 extends KeyPairGeneratorOnSCard {

        public GOST3410onPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410.getName());
        }
    }

    public static class GOST34102012onPKCS11 extends KeyPairGeneratorOnSCard {

        public GOST34102012onPKCS11(Provider provider) {
            super(provider, KeyPairGeneratorAlgorithm.GOST3410_2012.getName());
        }
    }
}
