/*
 * Loads and stores the key of one usage on a PKCS#11 device through the shared provider.
 * engineLoad and engineStore each accept either a PKCS11Parameter or a matching protection
 * parameter, take only the key usage from it and pass that to the provider; no password is read
 * here. engineLoad also keeps the certificate in crt, which engineGetCertificate returns.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.security.provider.service.params.LoadProtectionParameter;
import com.taltavia.isd.sks.security.provider.service.params.PKCS11Parameter;
import com.taltavia.isd.sks.security.provider.service.params.StoreProtectionParameter;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CertificateException;

/**
 * Обеспечивает взаимодействие с PKCS#11 хранилищем.
 * <p>
 * PKCS#11 - смарт-карта, токен или "аппаратный ключ".
 *
 */
public class KeyStoreOnPKCS11 extends SKSKeyStoreSpi {

    public KeyStoreOnPKCS11(Provider provider) {
        super(provider);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        if (param == null)
            throw new IllegalArgumentException(
                    "LoadStoreParameter parameter has illegal value: null");

        // Either PKCS11Parameter or StoreProtectionParameter is accepted. Both only supply the key
        // usage, and the PKCS11Parameter branch is checked first.
        if (!(param instanceof StoreProtectionParameter || param instanceof PKCS11Parameter))
            throw new IllegalArgumentException(
                    "Parameters holder is not instance of expected class, " + param.getClass().getName());
        int keyUsage;
        if (param instanceof PKCS11Parameter) {
            PKCS11Parameter p11Param = (PKCS11Parameter) param;
            keyUsage = p11Param.getKeyUsage();
        } else {
            StoreProtectionParameter stpParam = (StoreProtectionParameter) param;
            keyUsage = stpParam.getKeyUsage();
        }
        // Provider failures are rewrapped as IOException, one of the checked exceptions
        // KeyStore.store declares.
        try {
            prov.storeKey(keyUsage);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {
        if (param == null)
            throw new IllegalArgumentException(
                    "LoadStoreParameter parameter has illegal value: null");
        if (!(param instanceof LoadProtectionParameter || param instanceof PKCS11Parameter))
            throw new IllegalArgumentException(
                    "Parameters holder is not instance of expected class, " + param.getClass().getName());
        // keyUsage is taken the same way as in engineStore, with LoadProtectionParameter in place
        // of StoreProtectionParameter.
        int keyUsage;
        if (param instanceof PKCS11Parameter) {
            PKCS11Parameter p11Param = (PKCS11Parameter) param;
            keyUsage = p11Param.getKeyUsage();
        } else {
            LoadProtectionParameter ldpParam = (LoadProtectionParameter) param;
            keyUsage = ldpParam.getKeyUsage();
        }
        try {
            // The provider is initialized with no slot argument before loading. NoKeyException is
            // caught first so that a missing key gets its own message rather than the generic
            // provider one.
            prov.initialize();
            prov.loadKey(keyUsage);
        } catch (EngineException.NoKeyException ex) {
            throw new IOException("no keys on smart-card", ex);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }
        // Any failure fetching the certificate becomes a CertificateException, and it happens
        // after the key has already been loaded into the provider.
        try {
            crt = prov.getCertificate(keyUsage);
        } catch (Exception ex) {
            throw new CertificateException("bad certificate", ex);
        }
    }

}
