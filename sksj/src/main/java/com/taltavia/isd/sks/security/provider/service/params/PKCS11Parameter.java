/*
 * Carries only a key usage. It holds no protection parameter, so getProtectionParameter always
 * returns null.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import java.security.KeyStore;

public final class PKCS11Parameter implements KeyStore.LoadStoreParameter
{
    private final int keyUsage;
    public PKCS11Parameter(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public int getKeyUsage(){ return keyUsage; }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
