/*
 * Registers an RSA provider built on this package's Sun* engines, using the JDK SunRsaSign
 * generator and a Bouncy Castle PKCS12 keystore marked as software. It also adds PKIX path
 * building and validation. It is a lazily created singleton and returns the same key base names
 * and cache controller type as the software RSA provider.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.keystore.cache.KeystoreCacheControllerImpl;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;

public final class Provider extends SunProviderSpi {

    private static Provider _inst;

    public synchronized static Provider newInstance() {
        if (_inst == null) _inst = new Provider();
        return _inst;
    }

    private Provider() {
        super(SKS_PROVIDER.SUN);
    }

    @Override
    protected void setup() {
        addService(SignatureAlgorithm.RSA, SunSignatureSpi.class);
        // SunKeyPairGeneratorSpi and SunKeyStoreSpi cast the provider handed to their constructors
        // to SunProviderSpi, so they work only when registered by a subclass of it such as this
        // one.
        addService(KeyPairGeneratorAlgorithm.RSA, SunKeyPairGeneratorSpi.class);
        addService("KeyStore", "PKCS12", SunKeyStoreSpi.class);
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS12"), "Software");
        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean update) {
        return update ? "newkey" : "prv_key";
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
        return new KeystoreCacheControllerImpl(this);
    }
}
