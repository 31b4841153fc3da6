/*
 * Tests a PKCS12 key store of this package's SUN provider that holds a key without a certificate.
 * Before each test, a new RSA key is generated, an empty store is loaded, and the store is written
 * to newkey.pfx under a password. The tests then load the file back. With the right password they
 * expect the same private exponent as prov.key and no certificate. A wrong password must end in an
 * IOException.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;

import java.io.File;
import java.io.IOException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FunPFXTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final char[] pwd = "secret".toCharArray();
    private Provider prov;
    private File pfx;

    // a new key without certificate stored by SunKeyStoreSpi through FunPFX, as genRequestCert does
    @Before
    public void storeNewKey() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Provider here is the class of this package, not java.security.Provider; initForVerify is
        // called on it before the generator and store are requested.
        prov = Provider.newInstance();
        prov.initForVerify();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", prov);
        gen.initialize(new SKSKeyParameterSpec(1, 1));
        gen.generateKeyPair();
        pfx = new File(tmp.getRoot(), "newkey.pfx");
        KeyStore ks = KeyStore.getInstance("PKCS12", prov);
        // Loaded with no file and no password; the file stored next is then expected to hold the
        // key the generator left in prov.key, with no certificate.
        ks.load(new FSLoadParameter(null, (char[]) null));
        ks.store(new FSStoreParameter(1, pfx, pwd, false));
    }

    private KeyStore load(char[] pswd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", prov);
        ks.load(new FSLoadParameter(pfx, pswd));
        return ks;
    }

    @Test
    public void keyStoredWithoutCertificateLoadsBack() throws Exception {
        KeyStore ks = load(pwd);
        assertEquals(((RSAPrivateKey) prov.key).getPrivateExponent(),
                ((RSAPrivateKey) ks.getKey(null, null)).getPrivateExponent());
        assertNull(ks.getCertificate(null));
    }

    @Test(expected = IOException.class)
    public void wrongPasswordIsRefused() throws Exception {
        load("wrong".toCharArray());
    }
}
