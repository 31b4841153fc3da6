/*
 * Holds the settings that load parameters share: key usage, import key mode, protection parameter
 * and a cache flag. The constructor is package-private, so subclasses live in this package, and
 * with no setters the usage and mode stay as built.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

import java.security.KeyStore;

public abstract class LoadProtectionParameter implements KeyStore.LoadStoreParameter{
    private int keyUsage;
    private IMPORT_KEY_MODE importKeyMode;
    private final KeyStore.ProtectionParameter protectionParameter;
    /**
     * The constructor does not set this flag, so it stays false until setCache is called.
     */
    private boolean needCache;

    LoadProtectionParameter(int keyUsage, KeyStore.ProtectionParameter protectionParameter, IMPORT_KEY_MODE importKeyMode)
    {
        this.keyUsage = keyUsage;
        this.importKeyMode = importKeyMode;
        this.protectionParameter = protectionParameter;
    }

    public int getKeyUsage() { return keyUsage; }

    public IMPORT_KEY_MODE getImportKeyMode() { return importKeyMode; }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }

    public void setCache(boolean needCache) { this.needCache = needCache; }

    public boolean needCache() { return this.needCache; }
}
