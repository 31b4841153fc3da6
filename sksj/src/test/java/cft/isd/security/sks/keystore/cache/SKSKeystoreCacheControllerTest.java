/*
 * Checks that after clean() the key store cache builds a fresh entry whose private key still
 * points at the same provider and KeyStoreSpi objects the load was given. Setup points user.home
 * at a temporary folder and mounts the SKS libraries in its libraries subfolder before SKS.init;
 * SKS.terminate runs once after all tests.
 */
package cft.isd.security.sks.keystore.cache;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.cps.suncp.Provider;
import com.taltavia.isd.sks.security.cps.suncp.SunKeyStoreSpi;

import java.security.KeyStoreSpi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** the key store cache over the native engine stand-in */
public class SKSKeystoreCacheControllerTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        String lib = home.newFolder("libraries").getPath();
        SKS.mount(lib);
        SKS.init(home.getRoot().getPath(), lib);
    }

    @AfterClass
    public static void terminate() {
        SKS.terminate();
    }

    @Test
    public void keystoreLoadsToCacheAgainAfterClean() {
        Provider prov = Provider.newInstance();
        SKSKeystoreCacheController cache = new SKSKeystoreCacheController(prov.getKeystoreCacheController());
        KeyStoreSpi store = new SunKeyStoreSpi(prov);
        // The first load fills the cache, so clean() has an entry to drop.
        cache.loadKeystoreToCache(store, null, null, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
        cache.clean();
        SKSCachedKeystore cached = cache.loadKeystoreToCache(store, null, null, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
        // assertSame checks identity, not equality: the rebuilt key must reference the very
        // objects that were passed in.
        assertSame(prov, cached.getPrivateKey().getProvider());
        assertSame(store, cached.getPrivateKey().getKeyStoreSpi());
    }
}
