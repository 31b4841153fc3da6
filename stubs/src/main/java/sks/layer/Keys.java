/*
 * Stand-in of the native engine sks-layer (see README): the software keys of the engine's providers and what
 * is done with them. RSA with the JDK (SHA1withRSA); GOST with Bouncy Castle 1.50: R 34.10-2001 and 2012-256 are
 * ECGOST3410 on the CryptoPro-A curve, R 34.11-94 is BC's GOST3411. BC 1.50 has neither Streebog nor the 512-bit
 * tc26 curves, so here GOST R 34.11-2012 256/512 are computed as SHA-256/SHA-512 and 2012-512 keys lie on
 * brainpoolP512r1 (named by its own OID in the keys); the OIDs of the 2012 algorithms are the real ones.
 * GOST keys are encoded as CryptoPro does (little-endian x||y in an OCTET STRING; signatures s||r).
 */
package sks.layer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

final class Keys {
    // indexed by the signature algorithm id of the engine: 0 RSA, 1 GOST R 34.10-2001, 2 2012-256, 3 2012-512
    static final String[] SIG_OID = {"1.2.840.113549.1.1.5", "1.2.643.2.2.3", "1.2.643.7.1.1.3.2", "1.2.643.7.1.1.3.3"};
    static final String[] DIGEST_OID = {"1.3.14.3.2.26", "1.2.643.2.2.9", "1.2.643.7.1.1.2.2", "1.2.643.7.1.1.2.3"};
    static final List<String> KEY_OID = Arrays.asList("", "1.2.643.2.2.19", "1.2.643.7.1.1.1.1", "1.2.643.7.1.1.1.2");
    static final SecureRandom RND = new SecureRandom();

    /** a GOST public or private key (d == null: public) */
    static final class Gost implements PublicKey, PrivateKey, ECKey {
        final int alg;
        final ASN1ObjectIdentifier curve;
        final ECPoint q;
        final BigInteger d;

        Gost(int alg, ASN1ObjectIdentifier curve, ECPoint q, BigInteger d) {
            this.alg = alg;
            this.curve = curve;
            this.q = q;
            this.d = d;
        }

        ECDomainParameters domain() {
            ECDomainParameters p = ECGOST3410NamedCurves.getByOID(curve);
            X9ECParameters x = p == null ? TeleTrusTNamedCurves.getByOID(curve) : null;
            return p != null ? p : new ECDomainParameters(x.getCurve(), x.getG(), x.getN(), x.getH());
        }

        int size() {
            return (domain().getN().bitLength() + 7) / 8;
        }

        AlgorithmIdentifier algId() {
            String digest = alg == 1 ? "1.2.643.2.2.30.1" : DIGEST_OID[alg];
            return new AlgorithmIdentifier(new ASN1ObjectIdentifier(KEY_OID.get(alg)),
                    new GOST3410PublicKeyAlgParameters(curve, new ASN1ObjectIdentifier(digest)));
        }

        @Override
        public ECParameterSpec getParams() {
            ECDomainParameters p = domain();
            ECCurve c = p.getCurve();
            return new ECParameterSpec(new EllipticCurve(new ECFieldFp(((ECCurve.Fp) c).getQ()),
                    c.getA().toBigInteger(), c.getB().toBigInteger()), new java.security.spec.ECPoint(
                    p.getG().normalize().getAffineXCoord().toBigInteger(), p.getG().normalize().getAffineYCoord().toBigInteger()),
                    p.getN(), p.getH().intValue());
        }

        @Override
        public String getAlgorithm() {
            return alg == 1 ? "GOST3410" : "GOST3410-2012";
        }

        @Override
        public String getFormat() {
            return d == null ? "X.509" : "PKCS#8";
        }

        @Override
        public byte[] getEncoded() {
            try {
                if (d != null)
                    return new PrivateKeyInfo(algId(), new ASN1Integer(d)).getEncoded(ASN1Encoding.DER);
                int n = size();
                byte[] xy = concat(le(q.getAffineXCoord().toBigInteger(), n), le(q.getAffineYCoord().toBigInteger(), n));
                return new SubjectPublicKeyInfo(algId(), new DEROctetString(xy)).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA of the given bits, or GOST of the given algorithm (1 2001, 2 2012-256, 3 2012-512) */
    static KeyPair generate(boolean gost, int param) throws Exception {
        if (!gost) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(param);
            return g.generateKeyPair();
        }
        ASN1ObjectIdentifier curve = param < 3 ? CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A
                : TeleTrusTObjectIdentifiers.brainpoolP512r1;
        BigInteger n = new Gost(param, curve, null, null).domain().getN(), d;
        do {
            d = new BigInteger(n.bitLength(), RND);
        } while (d.signum() == 0 || d.compareTo(n) >= 0);
        return gostPair(param, curve, d);
    }

    static KeyPair gostPair(int alg, ASN1ObjectIdentifier curve, BigInteger d) {
        Gost pub = new Gost(alg, curve, null, null);
        pub = new Gost(alg, curve, pub.domain().getG().multiply(d).normalize(), null);
        return new KeyPair(pub, new Gost(alg, curve, null, d));
    }

    static PublicKey publicKey(byte[] spki) throws Exception {
        SubjectPublicKeyInfo i = SubjectPublicKeyInfo.getInstance(spki);
        int alg = KEY_OID.indexOf(i.getAlgorithm().getAlgorithm().getId());
        if (alg < 1)
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
        ASN1ObjectIdentifier curve = GOST3410PublicKeyAlgParameters.getInstance(i.getAlgorithm().getParameters())
                .getPublicKeyParamSet();
        byte[] xy = ASN1OctetString.getInstance(i.parsePublicKey()).getOctets();
        int n = xy.length / 2;
        Gost g = new Gost(alg, curve, null, null);
        ECPoint q = g.domain().getCurve().createPoint(le(xy, 0, n), le(xy, n, n));
        return new Gost(alg, curve, q, null);
    }

    static KeyPair keyPair(PrivateKeyInfo pi) throws Exception {
        int alg = KEY_OID.indexOf(pi.getPrivateKeyAlgorithm().getAlgorithm().getId());
        if (alg < 1) {
            KeyFactory f = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) f.generatePrivate(new PKCS8EncodedKeySpec(pi.getEncoded()));
            return new KeyPair(f.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())), k);
        }
        return gostPair(alg, GOST3410PublicKeyAlgParameters.getInstance(pi.getPrivateKeyAlgorithm().getParameters())
                .getPublicKeyParamSet(), ASN1Integer.getInstance(pi.parsePrivateKey()).getValue());
    }

    /** the signature algorithm id of a key */
    static int alg(Object key) {
        return key instanceof Gost ? ((Gost) key).alg : 0;
    }

    /** digests by signature algorithm id; the engine's DigestAlgorithm ids are these less one */
    static Digest digest(int alg) {
        switch (alg) {
            case 0: return new SHA1Digest();
            case 1: return new GOST3411Digest();
            case 2: return new SHA256Digest(); // stands for GOST R 34.11-2012 256, see top
            case 3: return new SHA512Digest(); // stands for GOST R 34.11-2012 512, see top
            default: throw new IllegalArgumentException("digest " + alg);
        }
    }

    static byte[] hash(int alg, byte[] data) {
        Digest d = digest(alg);
        d.update(data, 0, data.length);
        byte[] h = new byte[d.getDigestSize()];
        d.doFinal(h, 0);
        return h;
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        if (key instanceof Gost) {
            Gost g = (Gost) key;
            ECGOST3410Signer s = new ECGOST3410Signer();
            s.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(g.d, g.domain()), RND));
            BigInteger[] rs = s.generateSignature(hash(g.alg, data));
            return concat(be(rs[1], g.size()), be(rs[0], g.size()));
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static boolean verify(PublicKey key, int alg, byte[] data, byte[] sig) throws Exception {
        if (key instanceof Gost) {
            Gost g = (Gost) key;
            int n = sig.length / 2;
            ECGOST3410Signer s = new ECGOST3410Signer();
            s.init(false, new ECPublicKeyParameters(g.q, g.domain()));
            return n == g.size() && s.verifySignature(hash(alg > 0 ? alg : g.alg, data),
                    new BigInteger(1, Arrays.copyOfRange(sig, n, 2 * n)), new BigInteger(1, Arrays.copyOf(sig, n)));
        }
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    static ContentSigner signer(KeyPair kp) {
        int alg = alg(kp.getPrivate());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg == 0 ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(SIG_OID[0]), DERNull.INSTANCE)
                        : new AlgorithmIdentifier(new ASN1ObjectIdentifier(SIG_OID[alg]));
            }

            public OutputStream getOutputStream() {
                return buf;
            }

            public byte[] getSignature() {
                try {
                    return sign(kp.getPrivate(), buf.toByteArray());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** PKCS#10 signed by the key; ekuOids: comma-separated extended key usage OIDs, asked as extension request */
    static byte[] request(KeyPair kp, X500Principal subject, String ekuOids) throws Exception {
        PKCS10CertificationRequestBuilder b = new PKCS10CertificationRequestBuilder(
                X500Name.getInstance(subject.getEncoded()), SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        if (ekuOids != null && !ekuOids.trim().isEmpty()) {
            List<KeyPurposeId> ids = new ArrayList<>();
            for (String oid : ekuOids.split(","))
                ids.add(new KeyPurposeId(oid.trim()));
            ExtensionsGenerator eg = new ExtensionsGenerator();
            eg.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(ids.toArray(new KeyPurposeId[0])));
            b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, eg.generate());
        }
        return b.build(signer(kp)).getEncoded();
    }

    /** CMS SignedData holding the data, signed by the key, with its certificate */
    static byte[] cms(KeyPair kp, X509Certificate cert, byte[] data) throws Exception {
        int alg = alg(kp.getPrivate());
        X509CertificateHolder h = new X509CertificateHolder(cert.getEncoded());
        AlgorithmIdentifier dig = new AlgorithmIdentifier(new ASN1ObjectIdentifier(DIGEST_OID[alg]));
        DERSet attrs = new DERSet(new Attribute[]{
                new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)),
                new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash(alg, data))))});
        ContentSigner s = signer(kp);
        s.getOutputStream().write(attrs.getEncoded(ASN1Encoding.DER));
        SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(h.getIssuer(), h.getSerialNumber())),
                dig, attrs, s.getAlgorithmIdentifier(), new DEROctetString(s.getSignature()), null);
        SignedData sd = new SignedData(new DERSet(dig), new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(data)),
                new DERSet(h.toASN1Structure()), null, new DERSet(si));
        return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
    }

    /** a PKCS#12 file: the key (shrouded) and the certificates, the first one being the key's */
    static void writeP12(Path file, char[] pwd, KeyPair kp, List<X509Certificate> certs) throws Exception {
        PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
        DEROctetString id = new DEROctetString(hash(0, kp.getPublic().getEncoded()));
        for (X509Certificate c : certs) {
            PKCS12SafeBagBuilder cb = new PKCS12SafeBagBuilder(new X509CertificateHolder(c.getEncoded()));
            if (c == certs.get(0))
                cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id);
            pfx.addData(cb.build());
        }
        PKCS12SafeBagBuilder kb = new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded()),
                new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
                        new CBCBlockCipher(new DESedeEngine())).build(pwd));
        kb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id);
        pfx.addData(kb.build());
        Files.write(file, pfx.build(new BcPKCS12MacCalculatorBuilder(), pwd).getEncoded());
    }

    /** reads a PKCS#12 file: {KeyPair, its X509Certificate or null}; null when the password is wrong */
    static Object[] readP12(Path file, char[] pwd) throws Exception {
        PKCS12PfxPdu pfx = new PKCS12PfxPdu(Files.readAllBytes(file));
        if (pfx.hasMac() && !pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), pwd))
            return null;
        Object[] res = new Object[2];
        List<X509Certificate> certs = new ArrayList<>();
        for (org.bouncycastle.asn1.pkcs.ContentInfo ci : pfx.getContentInfos()) {
            for (PKCS12SafeBag bag : new PKCS12SafeBagFactory(ci).getSafeBags()) {
                if (bag.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo)
                    res[0] = keyPair(((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue())
                            .decryptPrivateKeyInfo(new BcPKCS12PBEInputDecryptorProviderBuilder().build(pwd)));
                else if (bag.getBagValue() instanceof X509CertificateHolder)
                    certs.add(cert(((X509CertificateHolder) bag.getBagValue()).getEncoded()));
            }
        }
        if (res[0] == null)
            throw new IOException("no key in " + file);
        for (X509Certificate c : certs)
            if (Arrays.equals(c.getPublicKey().getEncoded(), ((KeyPair) res[0]).getPublic().getEncoded()))
                res[1] = c;
        return res;
    }

    static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** big-endian unsigned, n bytes */
    static byte[] be(BigInteger v, int n) {
        byte[] b = v.toByteArray(), r = new byte[n];
        int k = Math.min(b.length, n);
        System.arraycopy(b, b.length - k, r, n - k, k);
        return r;
    }

    static byte[] le(BigInteger v, int n) {
        byte[] b = be(v, n), r = new byte[n];
        for (int i = 0; i < n; i++)
            r[i] = b[n - 1 - i];
        return r;
    }

    /** the unsigned number of n little-endian bytes at off */
    static BigInteger le(byte[] b, int off, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++)
            r[i] = b[off + n - 1 - i];
        return new BigInteger(1, r);
    }
}
