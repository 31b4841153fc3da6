/*
 * Tests EngineWrapper.validateCertificateChain; SKS is mounted and started once in a temporary
 * home. bankCert has Ca issue a certificate, for a given number of days, to a PKCS#10 request of
 * one fixed RSA key. A 30-day certificate passes, and its subject is written to the StringBuilder.
 * A self-signed certificate from another issuer fails with CertChainBuildException. A certificate
 * issued for -1 days fails with CertExpiredException.
 */
package com.taltavia.isd.sks.wrapper;

import com.taltavia.isd.sks.security.SKS;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sks.layer.Ca;

import static org.junit.Assert.*;

/** certificate chains checked by the native engine stand-in against the bank's CA certificates */
public class EngineWrapperChainTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static KeyPair user;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        String lib = home.newFolder("libraries").getPath();
        SKS.mount(lib);
        SKS.init(home.getRoot().getPath(), lib);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // One 1024-bit pair serves every certificate here: it is the subject key, it signs each
        // request, and it signs the self-signed certificate.
        g.initialize(1024);
        user = g.generateKeyPair();
    }

    private static byte[] bankCert(int days) throws Exception {
        return Ca.issue(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Client, O=Bank, C=RU"), user.getPublic())
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(user.getPrivate())).getEncoded(), days);
    }

    @Test
    public void acceptsTheBankCAsCertificateOnly() throws Exception {
        StringBuilder dn = new StringBuilder();
        EngineWrapper.validateCertificateChain(bankCert(30), dn);
        // The subject comes back comma-joined without spaces, unlike the name given in the
        // request.
        assertEquals("CN=Client,O=Bank,C=RU", dn.toString());

        X500Principal other = new X500Principal("CN=Other CA");
        // 86_400_000 ms is one day, so this certificate is within its dates and the test expects
        // the failure from the chain lookup instead.
        byte[] foreign = new JcaX509v3CertificateBuilder(other, java.math.BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), other, user.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(user.getPrivate())).getEncoded();
        try {
            EngineWrapper.validateCertificateChain(foreign, new StringBuilder());
            fail("a certificate of another CA passed");
        } catch (EngineException.CertChainBuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ERR_CRYPT_E_NOT_FOUND"));
        }
        try {
            EngineWrapper.validateCertificateChain(bankCert(-1), new StringBuilder());
            fail("a certificate out of its dates passed");
        } catch (EngineException.CertExpiredException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ERR_CERT_EXPIRED"));
        }
    }
}
