/*
 * Tests that a SUN provider Signature restarts after each sign and each verify. The second
 * signature covers DATA2 alone, as the JDK's own SHA1withRSA verifier confirms. Verifying sign1
 * and then sign2 in a row succeeds too.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

import static org.junit.Assert.*;

/** RSA signatures of the SUN provider */
public class SunSignatureSpiTest {

    private static final byte[] DATA1 = "платёжное поручение № 1".getBytes(), DATA2 = "платёжное поручение № 2".getBytes();

    @Test
    public void reusedSignatureCoversOnlyTheDataGivenSinceTheLastOne() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature s = Signature.getInstance("SHA1withRSA", Provider.newInstance());
        s.initSign(kp.getPrivate());
        s.update(DATA1);
        byte[] sign1 = s.sign();
        s.update(DATA2);
        byte[] sign2 = s.sign();

        // This JDK verifier does not depend on the tested code, so its success shows sign2 was
        // made over DATA2 only.
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initVerify(kp.getPublic());
        jdk.update(DATA2);
        assertTrue(jdk.verify(sign2));

        s.initVerify(kp.getPublic());
        s.update(DATA1);
        assertTrue(s.verify(sign1));
        s.update(DATA2);
        assertTrue(s.verify(sign2));
    }
}
