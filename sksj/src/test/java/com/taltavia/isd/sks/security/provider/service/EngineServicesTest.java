/*
 * Tests signatures and digests of the engine providers; SKS is mounted and started once for the
 * class in a temporary home. roundTrip generates a key pair and has Ca issue a certificate for the
 * provider's PKCS#10 request. It stores that certificate in the provider and signs DATA. It then
 * expects the signature to verify over DATA and to fail over DATA without its first byte. The
 * digest test compares the GOST3411 service with Bouncy Castle's GOST3411Digest.
 */
package com.taltavia.isd.sks.security.provider.service;

import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;
import com.taltavia.isd.sks.security.provider.spec.SKSSignatureParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sks.layer.Ca;

import static org.junit.Assert.*;

/** signatures and digests of the engine providers, over the native engine stand-in */
public class EngineServicesTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static final byte[] DATA = "платёжное поручение № 1".getBytes();

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        String lib = home.newFolder("libraries").getPath();
        // The same libraries folder goes first to mount and then to init, with the home folder as
        // init's first argument.
        SKS.mount(lib);
        SKS.init(home.getRoot().getPath(), lib);
    }

    @AfterClass
    public static void terminate() {
        SKS.terminate();
    }

    /** a key pair of the provider (key files: no card, no questions) with its certificate from the bank's CA */
    private static void roundTrip(SKS_PROVIDER id, String keyAlg, int keySize, String sigAlg) throws Exception {
        SKSProviderSpi prov = (SKSProviderSpi) Security.getProvider(id.getName());
        KeyPairGenerator g = KeyPairGenerator.getInstance(keyAlg, prov);
        // The generator gets the caller's keySize value, 1 or 3 in these tests.
        g.initialize(new SKSKeyParameterSpec(1, keySize));
        KeyPair kp = g.generateKeyPair();
        // Ca.issue takes the DER request and a validity in days; putCertificate must accept the
        // 30-day certificate it returns.
        X509Certificate cert = CertificateParser.parseCertificate(Ca.issue(prov.genCertRequestPKCS10(kp.getPublic(),
                kp.getPrivate(), new CertificateRequestInfo("CN=Signer, O=Bank, C=RU")), 30));
        assertTrue(prov.putCertificate(cert));

        Signature s = Signature.getInstance(sigAlg, prov);
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] sign = s.sign();

        Signature v = Signature.getInstance(sigAlg, prov);
        // Only this verifier gets the certificate through SKSSignatureParameterSpec. The second
        // one uses the public key alone and must fail because it reads DATA without its first
        // byte.
        v.setParameter(new SKSSignatureParameterSpec(cert));
        v.initVerify(cert.getPublicKey());
        v.update(DATA);
        assertTrue(sigAlg, v.verify(sign));
        v = Signature.getInstance(sigAlg, prov);
        v.initVerify(cert.getPublicKey());
        v.update(DATA, 1, DATA.length - 1);
        assertFalse(sigAlg, v.verify(sign));
    }

    @Test
    public void rsaSignatureVerifies() throws Exception {
        roundTrip(SKS_PROVIDER.MS_RSA, "RSA", 1, "SHA1withRSA");
    }

    @Test
    public void gostSignaturesVerify() throws Exception {
        roundTrip(SKS_PROVIDER.CPRO2, "GOST3410", 1, "GOST3411withGOST3410EL");
        roundTrip(SKS_PROVIDER.CPRO2, "GOST3410-2012", 3, "GOST3411_2012_512withGOST3410_2012_512");
    }

    @Test
    public void gostDigestInPartsAndAfterReset() throws Exception {
        MessageDigest md = MessageDigest.getInstance("GOST3411", Security.getProvider(SKS_PROVIDER.GPK_GOST.getName()));
        // DATA is fed as 5 bytes, then one byte, then the rest, so the array, single-byte and
        // offset update paths must together give the one-shot hash.
        md.update(DATA, 0, 5);
        md.update(DATA[5]);
        md.update(DATA, 6, DATA.length - 6);
        assertArrayEquals(gost3411(DATA), md.digest());
        md.update(DATA);
        // reset must drop the bytes added just before, so the result equals the hash of empty
        // input.
        md.reset();
        assertArrayEquals(gost3411(new byte[0]), md.digest());
    }

    private static byte[] gost3411(byte[] data) {
        GOST3411Digest d = new GOST3411Digest();
        d.update(data, 0, data.length);
        // GOST R 34.11-94 yields a 32-byte hash, the full size of h.
        byte[] h = new byte[32];
        d.doFinal(h, 0);
        return h;
    }
}
