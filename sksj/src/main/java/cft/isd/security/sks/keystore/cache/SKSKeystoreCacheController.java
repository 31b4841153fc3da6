/*
 * Guards the cache implementation with a three-state machine so its steps run in order:
 * loadKeystoreToCache moves NOT_INITED to KEY_LOADED_2CACHE, loadCachedKey moves on to
 * CACHED_KEY_LOADED_2PROVCONTAINER, unloadCachedKey steps back, and clean returns to NOT_INITED
 * from either later state. Out-of-order calls throw IllegalStateException and leave the state
 * unchanged. One shared controller is kept in a static field.
 */
package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.security.KeyStoreSpi;

public final class SKSKeystoreCacheController{
    /**
     * Declaration order matters, since clean compares states with compareTo and relies on
     * NOT_INITED being first.
     */
    enum STATES{
        NOT_INITED,
        KEY_LOADED_2CACHE,

        CACHED_KEY_LOADED_2PROVCONTAINER
    }

    private static SKSKeystoreCacheController instance;
    private SKSKeystoreCacheControllerSpi impl;
    private STATES state;

    public static SKSKeystoreCacheController getInstance(SKSProvider prov){
        // The provider is consulted only on the first call; later calls return the same controller
        // whatever provider they pass.
        if(instance == null)
            instance = new SKSKeystoreCacheController(prov.getKeystoreCacheController());
        return instance;
    }

    SKSKeystoreCacheController(SKSKeystoreCacheControllerSpi spi){
        if(spi == null)
            throw new IllegalArgumentException("Implementation parameter has illegal value: " + spi);
        impl = spi;
        state = STATES.NOT_INITED;
    }


    public SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode){
        SKSCachedKeystore r = null;
        if(state == STATES.NOT_INITED){
            r = impl.loadKeystoreToCache(keystore, storepath, pswd, importMode);
            // Set only after the delegate returns, so if it throws, the state stays NOT_INITED and
            // loading can be retried.
            state = STATES.KEY_LOADED_2CACHE;
        }
        else
            throw new IllegalStateException("Keystore has been loaded to cache already");
        return r;
    }

    public void loadCachedKey(SKSProvider curProv){
        if(state == STATES.KEY_LOADED_2CACHE){
            impl.loadCachedKey(curProv);
            state = STATES.CACHED_KEY_LOADED_2PROVCONTAINER;
        }
        else
            throw new IllegalStateException((state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER)
                    ? "Keystore usually loaded to provider's container"
                    : "Keystore didn't load to cache");
    }

    public void unloadCachedKey(){
        if(state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER){
            impl.unloadCachedKey();
            state = STATES.KEY_LOADED_2CACHE;
        }
        else
            throw new IllegalStateException("Keystore didn't load to provider's container");
    }

    public void clean(){
        if(state.compareTo(STATES.NOT_INITED) > 0){
            if(state == STATES.CACHED_KEY_LOADED_2PROVCONTAINER)
                unloadCachedKey();
            impl.clean();
            state = STATES.NOT_INITED;
        }
    }

}
