/*
 * Private key handle with no key material: it binds an SKS provider, a context and a KeyStoreSpi
 * and returns them through the SKSCachedPrivateKey accessors. getFormat and getEncoded return
 * null, so the key cannot be exported.
 */
package com.taltavia.isd.sks.security.provider;

import cft.isd.security.sks.base.SKSCtx;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import java.security.KeyStoreSpi;

public final class CachedPrivateKey implements java.security.PrivateKey, SKSCachedPrivateKey {

    private SKSProvider prov;

    private SKSCtx ctx;

    private KeyStoreSpi store;

    public CachedPrivateKey(SKSProvider prov, final SKSCtx ctx, KeyStoreSpi store) {
        // The arguments are checked in order and the first null one aborts construction, so every
        // instance has all three set.
        if (prov == null) {
            throw new IllegalArgumentException("Provider parameter has illegal value: null");
        }

        this.prov = prov;

        if (ctx == null) {
            throw new IllegalArgumentException("Context parameter has illegal value: null");
        }

        this.ctx = ctx;

        if (store == null) {
            throw new IllegalArgumentException("Keystore parameter has illegal value: null");
        }

        this.store = store;
    }

    @Override
    public String getAlgorithm() {
        // For a provider whose mnemonic is "X" this returns "SKS_X_CACHED_PRIVATE_KEY".
        return "SKS_" + prov.getSKSInfo().getMnemonic() + "_CACHED_PRIVATE_KEY";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    @Override
    public SKSProvider getProvider() {
        return prov;
    }

    @Override
    public SKSCtx getContext() {
        return ctx;
    }

    @Override
    public KeyStoreSpi getKeyStoreSpi() {
        return store;
    }
}
