/*
 * Exposes a cached private key's provider, its SKS context and the keystore it was built from.
 */
package cft.isd.security.sks.keystore.cache.ifaces;

import cft.isd.security.sks.base.SKSCtx;

import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.security.KeyStoreSpi;

public interface SKSCachedPrivateKey{
    SKSProvider getProvider();

    SKSCtx getContext();

    KeyStoreSpi getKeyStoreSpi();
}
