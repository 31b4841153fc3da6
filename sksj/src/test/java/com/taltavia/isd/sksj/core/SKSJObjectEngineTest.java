/*
 * Tests SKSJObject, initialised once for the class in a temporary home. After init the error code
 * is 0. Provider indexes 0 to 4 report ids 0, 2, 4, 8 and 11 as attribute 0, and index 3 gives its
 * description. setProvider takes an id: after 8 the current provider reports 8. createCMS with
 * provider 0 returns null and sets E_INCORRECT_OPTION.
 */
package com.taltavia.isd.sksj.core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** SKSJObject started on the native engine stand-in (its JNI library mounted and loaded as the program does) */
public class SKSJObjectEngineTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static SKSJObject sksj;

    @BeforeClass
    public static void init() {
        System.setProperty("user.home", home.getRoot().getPath());
        sksj = new SKSJObject();
        sksj.init();
    }

    @AfterClass
    public static void destroy() {
        sksj.destroy();
    }

    @Test
    public void initInstallsTheEngineProvidersAndSun() {
        assertEquals(sksj.getErrText(), 0, sksj.getErrCode());
        String[] ids = {"0", "2", "4", "8", "11"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], sksj.getProviderAttr(i, 0));
        assertEquals("FTC GPK GOST Crypto-PRO compatible provider used by SKS", sksj.getProviderAttr(3, 1));
        assertTrue(sksj.setProvider(8));
        assertEquals("8", sksj.getCurrentProviderAttr(0));
    }

    @Test
    public void createCMSWantsAGostProvider() {
        assertTrue(sksj.setProvider(0));
        assertNull(sksj.createCMS(1, "data"));
        assertEquals(SKSJException.E_INCORRECT_OPTION, sksj.getErrCode());
        // Clearing the error keeps the other test's check of a zero error code valid, whichever
        // order the tests run in.
        sksj.resetError();
    }
}
