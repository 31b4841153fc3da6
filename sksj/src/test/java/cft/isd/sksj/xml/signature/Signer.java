package cft.isd.sksj.xml.signature;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import sks.layer.Ca;

/** test helper: a fresh RSA key with its certificate from the bank's CA (stand-in), as the tests sign with */
public class Signer {
    public final KeyPair keys;
    public final X509Certificate cert;

    public Signer(String cn) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // The key is 2048-bit RSA.
        g.initialize(2048);
        keys = g.generateKeyPair();
        // The request is signed with its own key, so the CA's check of its signature passes.
        byte[] request = new PKCS10CertificationRequest("SHA1withRSA", new X500Principal("CN=" + cn),
                keys.getPublic(), null, keys.getPrivate()).getEncoded();
        cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Ca.issue(request, 30)));
    }

    /** the DER of a request as genRequestCert gives it: base64 between its BEGIN and END lines */
    public static byte[] der(String request) {
        // "[^-]*" removes armour lines such as "-----BEGIN CERTIFICATE REQUEST-----". The MIME
        // decoder skips the line breaks left between them.
        return Base64.getMimeDecoder().decode(request.replaceAll("-----[^-]*-----", ""));
    }

    /** the CA's certificate, in base64 as putCert takes it, for such a request; Ca.issue refuses one whose signature does not verify */
    public static String issue(String request) throws Exception {
        // The basic encoder writes a single line, with no line breaks.
        return Base64.getEncoder().encodeToString(Ca.issue(der(request), 30));
    }
}
