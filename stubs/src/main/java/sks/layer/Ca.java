/*
 * Stand-in of the bank's CA (see README): issues a certificate for a PKCS#10 request with the stand-in CA, whose
 * certificate is ca_0 of /cft/isd/tools/resources/resources.properties and whose key lies beside it.
 *   java sks.layer.Ca REQUEST [DAYS]
 * REQUEST: a file holding the base64 request (as genRequestCert gives it, with or without its BEGIN/END lines),
 * or that base64 itself; DAYS: validity from now (default 730), negative for a certificate whose dates are over.
 * Prints the certificate in base64 (one line, as putCert takes it). RSA and GOST requests (see Keys) are taken.
 */
package sks.layer;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public final class Ca {
    private static final String DIR = "/cft/isd/tools/resources/";

    public static void main(String[] args) throws Exception {
        Path p = Paths.get(args[0]);
        String text = Files.isRegularFile(p) ? new String(Files.readAllBytes(p)) : args[0];
        System.out.println(Base64.getEncoder().encodeToString(
                issue(Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "")),
                        args.length > 1 ? Integer.parseInt(args[1]) : 730)));
    }

    /** the DER certificate for a DER PKCS#10 request, valid days from now (days < 0: ended -days ago) */
    public static byte[] issue(byte[] request, int days) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(request);
        PublicKey pk = Keys.publicKey(req.getSubjectPublicKeyInfo().getEncoded());
        int alg = Arrays.asList(Keys.SIG_OID).indexOf(req.getSignatureAlgorithm().getAlgorithm().getId());
        if (pk instanceof Keys.Gost ? alg < 1 || !Keys.verify(pk, alg, req.toASN1Structure().getCertificationRequestInfo()
                .getEncoded(), req.getSignature()) : !req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pk)))
            throw new IllegalArgumentException("the request's signature is not valid");
        X509Certificate ca = Keys.cert(resource("standin-ca.cer"));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(resource("standin-ca.key")));
        long now = System.currentTimeMillis(), day = 86_400_000L;
        Date from = new Date(days > 0 ? now - day : now + 2 * days * day), to = new Date(from.getTime() + Math.abs(days) * day);
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(now).shiftLeft(16).add(BigInteger.valueOf(Keys.RND.nextInt(65536))), from, to,
                req.getSubject(), req.getSubjectPublicKeyInfo());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
        for (org.bouncycastle.asn1.pkcs.Attribute a : req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
            Extension eku = Extensions.getInstance(a.getAttrValues().getObjectAt(0)).getExtension(Extension.extendedKeyUsage);
            if (eku != null)
                b.addExtension(Extension.extendedKeyUsage, false, eku.getParsedValue());
        }
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = Ca.class.getResourceAsStream(DIR + name)) {
            return in.readAllBytes();
        }
    }
}
