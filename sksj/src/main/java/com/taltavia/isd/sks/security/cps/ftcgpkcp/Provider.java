/*
 * Registers an RSA provider whose key pairs come from the smart-card PKCS11 generator class and
 * whose keystore is the PKCS11 one, marked as hardware. Signatures and PKIX path building and
 * validation use shared SKS classes. newInstance lazily creates one instance and then reuses it.
 * This provider supplies no key base name and no keystore cache controller.
 */
package com.taltavia.isd.sks.security.cps.ftcgpkcp;

import cft.isd.security.sks.cert.SKSCertPathBuilder;
import cft.isd.security.sks.cert.SKSCertPathValidator;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.algorithms.KeyPairGeneratorAlgorithm;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;
import com.taltavia.isd.sks.security.provider.service.KeyPairGeneratorOnSCard;
import com.taltavia.isd.sks.security.provider.service.KeyStoreOnPKCS11;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.security.provider.service.SKSSignatureSpi;

public final class Provider extends SKSProviderSpi {

    private static Provider _inst;

    /**
     * Synchronized so that two concurrent first calls cannot each construct an instance; every
     * later call returns the same object.
     */
    public synchronized static Provider newInstance() {
        if (_inst == null) _inst = new Provider();
        return _inst;
    }

    private Provider() {
        super(SKS_PROVIDER.GPK_RSA);
    }

    @Override
    protected void setup() {
        addService(SignatureAlgorithm.RSA, SKSSignatureSpi.RSA.class);
        addService(KeyPairGeneratorAlgorithm.RSA, KeyPairGeneratorOnSCard.RSAonPKCS11.class);
        addService("KeyStore", "PKCS11", KeyStoreOnPKCS11.class);
        // Formats to the JCA attribute key "KeyStore.PKCS11 ImplementedIn".
        addAlgorithm(String.format("KeyStore.%s ImplementedIn", "PKCS11"), "Hardware");
        addAlgorithm("CertPathBuilder.PKIX", SKSCertPathBuilder.class.getName());
        addService("CertPathValidator", "PKIX", SKSCertPathValidator.class);
    }

    @Override
    public String getKeyBase(boolean update) {
        return null;
    }

    @Override
    public SKSKeystoreCacheControllerSpi getKeystoreCacheController() {
        throw new UnsupportedOperationException("It will never be supported.");
    }

}
