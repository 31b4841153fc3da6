/*
 * Tests ProviderFactory with eight provider ids. Before each test they are installed into the JCA
 * registry under a temporary user.home, and they are removed after it. Each provider must be found
 * by name and report its own id. Each must offer Signature, KeyStore and CertPathValidator
 * services, and every one of its services must create an instance. getInstance for SUN makes that
 * provider SKS's current one until terminate clears it.
 */
package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ProviderFactoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final List<SKS_PROVIDER> CPS = Arrays.asList(SKS_PROVIDER.MS_RSA, SKS_PROVIDER.GPK_RSA,
            SKS_PROVIDER.GPK_GOST, SKS_PROVIDER.CPRO2, SKS_PROVIDER.CPRO2_I, SKS_PROVIDER.CPRO2_II,
            SKS_PROVIDER.CPRO2_III, SKS_PROVIDER.SUN);

    @Before
    public void install() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // A new ArrayList copy is passed, so whatever installProviders does to its list leaves CPS
        // intact for the loops below.
        ProviderFactory.installProviders(new ArrayList<>(CPS));
    }

    @After
    public void remove() {
        ProviderFactory.removeProviders();
    }

    @Test
    public void everyProviderRegistersServicesThatInstantiate() throws Exception {
        for (SKS_PROVIDER id : CPS) {
            Provider p = Security.getProvider(id.getName());
            assertEquals(id, ((SKSProvider) p).getSKSInfo());
            List<String> types = new ArrayList<>();
            for (Provider.Service s : p.getServices()) {
                types.add(s.getType());
                // newInstance(null) passes no constructor parameter; a null instance fails with
                // the provider id and algorithm in the message.
                assertNotNull(id + " " + s.getAlgorithm(), s.newInstance(null));
            }
            assertTrue(id + " " + types, types.containsAll(Arrays.asList("Signature", "KeyStore", "CertPathValidator")));
        }
    }

    @Test
    public void sunProviderBecomesCurrentUntilTerminated() {
        SKSProvider sun = ProviderFactory.getInstance(SKS_PROVIDER.SUN);
        assertSame(sun, SKS.getCurrentProvider());
        ((SKSProviderSpi) sun).terminate();
        assertNull(SKS.getCurrentProvider());
    }
}
