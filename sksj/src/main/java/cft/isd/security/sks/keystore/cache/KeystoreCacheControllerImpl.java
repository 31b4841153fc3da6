/*
 * Supplies the concrete cached key: each initKey call wraps the keystore in a new CachedPrivateKey
 * that shares the inherited provider and the context made by the base constructor.
 */
package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import com.taltavia.isd.sks.security.provider.CachedPrivateKey;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.security.KeyStoreSpi;

public final class KeystoreCacheControllerImpl extends KeystoreCacheControllerSpiImpl{

    public SKSCachedPrivateKey initKey(KeyStoreSpi keystore){
        return new CachedPrivateKey(prov, ctx, keystore);
    }


    public KeystoreCacheControllerImpl(SKSProviderSpi provider){
        super(provider);
    }

}
