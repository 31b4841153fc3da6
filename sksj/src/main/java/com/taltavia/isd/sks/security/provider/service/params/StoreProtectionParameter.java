/*
 * Holds the settings that store parameters share: key usage, the protection parameter, and whether
 * to store the certificate chain. Its package-private constructor keeps subclasses in this
 * package.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import java.security.KeyStore;

public abstract class StoreProtectionParameter implements KeyStore.LoadStoreParameter{
    private int keyUsage;
    private boolean exportChain;
    private final KeyStore.ProtectionParameter protectionParameter;

    StoreProtectionParameter(int keyUsage, boolean exportChain, KeyStore.ProtectionParameter protectionParameter)
    {
        this.keyUsage = keyUsage;
        this.exportChain = exportChain;
        this.protectionParameter = protectionParameter;
    }

    public int getKeyUsage() { return keyUsage; }

    /**
     * Returns the exportChain value given to the constructor.
     */
    public boolean needStoreCertificateChain() { return this.exportChain; }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
}
