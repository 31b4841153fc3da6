/*
 * Holds the provider, an SKS context and the single cached key the cache controller works on.
 * loadKeystoreToCache must run first: it calls getFunContext on the engine context of ctx and then
 * has the subclass build the key. loadCachedKey then sets the engine function context from that
 * key, unloadCachedKey resets its id to zero and fetches it again, and clean drops the key and
 * starts a fresh context.
 */
package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.base.SKSCtx;
import cft.isd.security.sks.base.SKSCtxFactory;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;
import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.security.KeyStoreSpi;
import java.security.cert.X509Certificate;

public abstract class KeystoreCacheControllerSpiImpl implements SKSKeystoreCacheControllerSpi{
    protected SKSProviderSpi prov;
    protected SKSCtx ctx;
    private final String containerName = "3";

    private SKSProviderSpi mainProv;
    private SKSCtx mainCtx;

    private SKSCachedPrivateKey key;


    public abstract SKSCachedPrivateKey initKey(KeyStoreSpi keystore);

    protected KeystoreCacheControllerSpiImpl(SKSProviderSpi provider){
        prov = provider;
        ctx = SKSCtxFactory.newInstance();
    }

    public SKSCachedKeystore loadKeystoreToCache(KeyStoreSpi keystore, String storepath, char[] pswd, IMPORT_KEY_MODE importMode){
        X509Certificate cer = null;
        EngineWrapper.getFunContext(ctx.getEngineCtx());

        // Replaces any key cached before; the subclass receives ctx after getFunContext has been
        // called on its engine context.
        key = initKey(keystore);

        return new SKSCachedKeystore(key, cer);
    }

    public void loadCachedKey(SKSProvider curProv){
        // The cast throws ClassCastException if the provider does not implement SKSProviderSpi.
        mainProv = (SKSProviderSpi) curProv;
        // Throws NullPointerException if no key has been cached yet or clean has cleared it.
        EngineWrapper.setFunContext(key.getContext().getEngineCtx());

    }

    public void unloadCachedKey(){
        key.getContext().getEngineCtx().setFunCtxId(0);
        EngineWrapper.getFunContext(key.getContext().getEngineCtx());
        mainProv = null;
        mainCtx = null;
    }

    public void clean(){
        key = null;
        ctx = SKSCtxFactory.newInstance();
    }

}
