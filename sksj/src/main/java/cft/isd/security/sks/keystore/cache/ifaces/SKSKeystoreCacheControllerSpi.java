/*
 * Lists the operations the cache controller delegates: loading a keystore into the cache,
 * attaching and detaching the cached key for a provider, and clearing the cache.
 */
package cft.isd.security.sks.keystore.cache.ifaces;

import cft.isd.security.sks.keystore.cache.SKSCachedKeystore;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.security.KeyStoreSpi;

public interface SKSKeystoreCacheControllerSpi{

    SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode);

    void loadCachedKey(SKSProvider curProv);

    void unloadCachedKey();

    void clean();

}
