/*
 * Registers a software RSA provider that signs with the shared RSA signature class and generates
 * key pairs with the file-based PKCS12 generator. It keeps keys in a PKCS12 keystore flagged as
 * software and adds PKIX path building and validation. One instance is created lazily and reused.
 * Unlike the card providers, it supplies key base names and a keystore cache controller.
 */
package com.taltavia.isd.sks.security.cps.msrsacp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.keystore.cache.KeystoreCacheControllerImpl;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;
import com.taltavia.isd.sks.security.provider.service.KeyPairGeneratorOnFile;
import com.taltavia.isd.sks.security.provider.service.KeyStoreOnPKCS12;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.security.provider.service.SKSSignatureSpi;

public final class Provider extends SKSProviderSpi {

    private static Provider _inst;

    public synchronized static Provider newInstance() {
        if (_inst == null) _inst = new Provider();
        return _inst;
    }

    private Provider() {
        super(SKS_PROVIDER.MS_RSA);
    }

    @Override
    protected void setup() {
        addService(SignatureAlgorithm.RSA, SKSSignatureSpi.RSA.class);
        addService(KeyPairGeneratorAlgorithm.RSA, KeyPairGeneratorOnFile.RSAonPKCS12.class);
        addService("KeyStore", "PKCS12", KeyStoreOnPKCS12.class);
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS12"), "Software");
        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean update) {
        // Picks "newkey" when update is true and "prv_key" otherwise.
        return update ? "newkey" : "prv_key";
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
        // Each call builds a new controller bound to this provider; no controller is kept in this
        // class.
        return new KeystoreCacheControllerImpl(this);
    }

}
