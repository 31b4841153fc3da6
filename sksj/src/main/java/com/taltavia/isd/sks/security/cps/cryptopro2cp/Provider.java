/*
 * Publishes a single lazily created provider bound to SKS_PROVIDER.CPRO2_II. It builds on
 * CPProviderSpi, so key loading goes through EngineWrapper.importCPKey. Setup registers GOST
 * digest and signature services, a hardware-backed PKCS11 key store and PKIX certificate path
 * services. Unlike the CPRO2_I and CPRO2_III providers, it also maps both GOST key pair generator
 * names to the smart-card generator classes. Both container names are ":1", and the keystore cache
 * controller and key base come back null.
 */
package com.taltavia.isd.sks.security.cps.cryptopro2cp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.algorithms.DigestAlgorithm;
import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;
import com.taltavia.isd.sks.security.provider.service.KeyStoreOnPKCS11;
import com.taltavia.isd.sks.security.provider.service.SKSMessageDigestSpi;
import com.taltavia.isd.sks.security.provider.service.SKSSignatureSpi;

public final class Provider extends CPProviderSpi {
    private static Provider _inst;

    /**
     * Synchronized so that only one Provider is ever created, even when first calls race.
     */
    public synchronized static Provider newInstance() {
        if (_inst == null) {
            _inst = new Provider();
        }
        return _inst;
    }

    private Provider() {
        super(SKS_PROVIDER.CPRO2_II);

        // KeyPairGeneratorOnSCard reads AUX_CONTAINER_NAME from its provider to choose the
        // container it reinitializes for generation.
        JOB_CONTAINER_NAME = ":1";
        AUX_CONTAINER_NAME = ":1";
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
        return null;
    }

    @Override
    protected void setup() {
        addService(DigestAlgorithm.GOST_R3411, SKSMessageDigestSpi.GostR3411.class);
        addService(DigestAlgorithm.GOST_R3411_2012_256, SKSMessageDigestSpi.GostR3411_2012_256.class);
        addService(DigestAlgorithm.GOST_R3411_2012_512, SKSMessageDigestSpi.GostR3411_2012_512.class);
        addService(SignatureAlgorithm.GOST_R3410_2001, SKSSignatureSpi.GostR3410_2001.class);
        addService(SignatureAlgorithm.GOST_R3410_2012_256, SKSSignatureSpi.GostR3410_2012_256.class);
        addService(SignatureAlgorithm.GOST_R3410_2012_512, SKSSignatureSpi.GostR3410_2012_512.class);
        // Both generator names resolve to nested KeyPairGeneratorOnSCard classes, which terminate
        // and reinitialize the provider on the auxiliary container.
        addService(KeyPairGeneratorAlgorithm.GOST3410, KeyPairGeneratorOnSCard.GOST3410onPKCS11.class);
        addService(KeyPairGeneratorAlgorithm.GOST3410_2012, KeyPairGeneratorOnSCard.GOST34102012onPKCS11.class);

        addService("KeyStore", "PKCS11", KeyStoreOnPKCS11.class);
        // Marks the PKCS11 key store type as hardware-backed through the standard ImplementedIn
        // attribute.
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS11"), "Hardware");

        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean create) {
        return null;
    }
}
