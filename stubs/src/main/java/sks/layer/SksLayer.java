/*
 * Stand-in of the native engine sks-layer (see README): the Java side of the JNI library built from
 * stubs/src/main/c/sks-layer.c, which hands every native of com.taltavia.isd.sks.engine.Engine, with its arguments,
 * to the static method of the same name here (the SKSEngineCtx typed Object, reached by reflection).
 * It serves the providers GPK_RSA (0) and GPK_GOST (8) on the simulated card (Cards), MS_RSA (2) on key files and
 * CPRO2 (4) on key files or, for container names starting with ':', on the card's CryptoPro container; keys and
 * crypto in Keys. A key of the card is generated, takes its certificate, signs and makes a CMS only once the card's
 * PIN is accepted (Cards.pin asks for it); key files need no PIN. Answers as the engine does: 0, or an Engine.ERR_*
 * code with the ctx's error code and message.
 */
package sks.layer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.crypto.Digest;

public final class SksLayer {
    static final int ERR_INTERNAL = 1, ERR_UNRECOVERY_KEY = 5, ERR_BAD_SIGNATURE = 0x3ED, ERR_KEY_NONE = 0x3F3,
            ERR_CERT_EXPIRED = 0x3FE, ERR_INVALID_PASSWORD = 0x44C, ERR_CRYPT_E_NOT_FOUND = 0x44D;
    private static final int[] PROVIDERS = {0, 2, 4, 8}; // GPK_RSA, MS_RSA, CPRO2 (all its carriers), GPK_GOST

    private static String baseDir;
    private static byte[] caBundle;
    private static int prov = -1, slot = -1; // current provider; Container slot of the current key
    private static String cntName;
    private static boolean paired;
    private static final Map<String, Container> files = new HashMap<>(); // key file containers by name
    private static final Map<Long, Digest> digests = new HashMap<>();
    private static final Map<Long, Object[]> funCtxs = new HashMap<>();
    private static long lastId;

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private interface Body {
        int run() throws Exception;
    }

    private static synchronized int run(Object ctx, Body b) {
        try {
            return b.run();
        } catch (Fail f) {
            return Cards.fail(ctx, f.code, f.code, f.getMessage());
        } catch (Exception e) {
            return Cards.fail(ctx, ERR_INTERNAL, ERR_INTERNAL, e.toString());
        }
    }

    /** run, and for a key of the card (onCard) only once its PIN is accepted */
    private static int runWithPin(Object ctx, Body b) {
        return run(ctx, () -> {
            int r = onCard() ? Cards.pin(ctx) : 0;
            return r != 0 ? r : b.run();
        });
    }

    private static Fail fail(int code, String ru, String en, Object... args) {
        return new Fail(code, String.format(Cards.lang == 1 ? en : ru, args));
    }

    // ---- start-up, providers, contexts

    public static int _get_dll_version() {
        return 13;
    }

    public static void _set_lang(int lang) {
        Cards.lang = lang;
    }

    public static int _init(Object ctx, byte[] funLogName, byte[] funLogLvl, byte[] dir, byte[] rootCerts, Object params) {
        return run(ctx, () -> {
            baseDir = str(dir);
            caBundle = rootCerts;
            return 0;
        });
    }

    /** authorized: the bit mask of the providers served (SKS_PROVIDER ids), their count */
    public static int _getProviders(Object ctx, int[] authorized) {
        authorized[0] = 0;
        for (int p : PROVIDERS)
            authorized[0] |= 1 << p;
        authorized[1] = PROVIDERS.length;
        return 0;
    }

    /** flags: FLAG_PROVIDER_INIT_FOR_SIGN 0 selects the provider and container; verifying needs no state */
    public static int _setProv(Object ctx, int idx, byte[] args, int flags) {
        return run(ctx, () -> {
            if (Arrays.binarySearch(PROVIDERS, idx) < 0)
                throw fail(ERR_INTERNAL, "Провайдер %d не поддерживается", "Provider %d is not supported", idx);
            String name = str(args);
            if (flags == 0 && (idx != prov || !Objects.equals(name, cntName))) {
                prov = idx;
                cntName = name;
                slot = -1;
            }
            return 0;
        });
    }

    public static int _terminateProv(Object ctx) {
        return run(ctx, () -> {
            prov = slot = -1;
            cntName = null;
            return 0;
        });
    }

    public static int _getFunCtx(Object ctx, long[] id) {
        return run(ctx, () -> {
            funCtxs.put(id[0] = ++lastId, new Object[]{prov, cntName, slot});
            return 0;
        });
    }

    public static int _setFunCtx(Object ctx, long id) {
        return run(ctx, () -> {
            Object[] s = funCtxs.get(id);
            if (s == null)
                throw fail(ERR_INTERNAL, "Нет контекста %d", "No context %d", id);
            prov = (Integer) s[0];
            cntName = (String) s[1];
            slot = (Integer) s[2];
            return 0;
        });
    }

    /** the GPK session ends: nothing to release in the stand-in */
    public static void _ftcgpk_exe_end() {
    }

    public static int _clean(Object ctx) {
        return run(ctx, () -> {
            prov = slot = -1;
            cntName = null;
            files.clear();
            digests.clear();
            funCtxs.clear();
            return 0;
        });
    }

    /** empties the current key file container (card keys go only through _deleteCardContainer) */
    public static int _clearContainer(Object ctx) {
        return run(ctx, () -> {
            if (!onCard()) {
                Container c = container();
                Arrays.fill(c.keys, null);
                Arrays.fill(c.certs, null);
            }
            slot = -1;
            return 0;
        });
    }

    // ---- keys and certificates

    /**
     * data: 0, a key file path (or CryptoPro's ":ToSign=N") and 0; or 1, the key usage and 0. A usage selects the
     * current container's key of that usage, present or not yet (the key generators load it before generating);
     * its absence shows at _genCertRequest, _getCertificate, _sign. A key file's key becomes the container's key
     * to sign, as KeyStoreOnPKCS12 reads it.
     */
    public static int _importKey(Object ctx, byte[] data, byte[] password, int flags) {
        return run(ctx, () -> {
            String path = str(Arrays.copyOfRange(data, 1, data.length));
            if (data[0] == 1 || path.startsWith(":ToSign=")) {
                container();
                slot = Container.slot(gost(), data[0] == 1 ? data[1] : Integer.parseInt(path.substring(8)));
                return 0;
            }
            Path file = Paths.get(path);
            if (!Files.isRegularFile(file))
                throw fail(ERR_UNRECOVERY_KEY, "Нет файла ключа %s", "No key file %s", path);
            Object[] kc;
            try {
                kc = Keys.readP12(file, chars(password));
            } catch (Exception e) {
                throw fail(ERR_UNRECOVERY_KEY, "Ключ не читается из %s: %s", "Can't read the key of %s: %s", path, e);
            }
            if (kc == null)
                throw fail(ERR_INVALID_PASSWORD, "Неверный пароль ключа %s", "Wrong password of key %s", path);
            KeyPair kp = (KeyPair) kc[0];
            slot = Container.slot(Keys.alg(kp.getPrivate()) > 0, 1);
            container().keys[slot] = kp;
            container().certs[slot] = (X509Certificate) kc[1];
            return 0;
        });
    }

    /** writes the key of usage idx (with its certificate and, flags 1, the CA chain) to a PKCS#12 file */
    public static int _exportKey(Object ctx, int idx, byte[] file, byte[] password, int flags) {
        return run(ctx, () -> {
            KeyPair kp = key(idx);
            X509Certificate c = container().certs[Container.slot(gost(), idx)];
            if (file == null)
                return 0; // a card key stays on the card
            List<X509Certificate> certs = new ArrayList<>();
            if (c != null) {
                certs.add(c);
                if (flags == 1)
                    certs.addAll(chain(c));
            }
            Keys.writeP12(Paths.get(str(file)), chars(password), kp, certs);
            return 0;
        });
    }

    /** flags: usage | size << 1, size one of Engine.FLAG_KEY_SIZE_* (RSA) or FLAG_KEY_SIZE_GOST* (GOST) */
    public static int _genKeyPair(Object ctx, int flags) {
        return runWithPin(ctx, () -> {
            int usage = flags & 1, size = flags >> 1;
            if (size > 3)
                throw fail(ERR_INTERNAL, "Неверный размер ключа %d", "Wrong key size %d", size);
            Container c = container();
            slot = Container.slot(gost(), usage);
            c.keys[slot] = Keys.generate(gost(), gost() ? Math.max(size, 1) : new int[]{rootBits(), 1024, 4096, 2048}[size]);
            c.certs[slot] = null;
            return 0;
        });
    }

    public static int _genCertRequest(Object ctx, int idx) {
        return run(ctx, () -> {
            key(idx);
            return 0;
        });
    }

    /** args: subject DN; crt: the certificate re-registered (its subject is taken); oid: EKU OIDs, comma-separated */
    public static int _genCertRequestPKCS10(Object ctx, int idx, byte[] args, byte[] crt, ByteArrayOutputStream out,
                                            int flags, byte[] oid) {
        return run(ctx, () -> {
            KeyPair kp = key(idx);
            X500Principal subject = crt != null && crt.length > 0 ? Keys.cert(crt).getSubjectX500Principal()
                    : new X500Principal(str(args));
            paired = flags == 1;
            out.write(Keys.request(kp, subject, str(oid)));
            return 0;
        });
    }

    /** stores the certificate with the container's key it belongs to, once its chain is built */
    public static int _putCertificate(Object ctx, byte[] src, boolean[] flags) {
        return runWithPin(ctx, () -> {
            X509Certificate c = Keys.cert(src);
            chain(c);
            Container k = container();
            for (int i = 0; i < 4; i++)
                if (k.keys[i] != null && Arrays.equals(k.keys[i].getPublic().getEncoded(), c.getPublicKey().getEncoded())) {
                    k.certs[i] = c;
                    flags[0] = true;
                    return 0;
                }
            throw fail(ERR_KEY_NONE, "Нет ключа для сертификата %s", "No key for certificate %s", c.getSubjectX500Principal());
        });
    }

    /** the certificate of the key of usage idx; nothing while the key has none yet */
    public static int _getCertificate(Object ctx, int idx, ByteArrayOutputStream dst) {
        return run(ctx, () -> {
            key(idx);
            X509Certificate c = container().certs[Container.slot(gost(), idx)];
            if (c != null)
                dst.write(c.getEncoded());
            return 0;
        });
    }

    // ---- digests, signatures, CMS

    /** idx: DigestAlgorithm id (0 GOST R 34.11-94, 1 34.11-2012 256, 2 34.11-2012 512); the digest lives in ctx's handle */
    public static int _updateDigest(Object ctx, int idx, byte[] src) {
        return run(ctx, () -> {
            digest(ctx, idx).update(src, 0, src.length);
            return 0;
        });
    }

    public static int _calculateDigest(Object ctx, int idx, byte[] src, ByteArrayOutputStream c) {
        return run(ctx, () -> {
            Digest d = digest(ctx, idx);
            if (src != null)
                d.update(src, 0, src.length);
            byte[] h = new byte[d.getDigestSize()];
            d.doFinal(h, 0);
            c.write(h);
            return _resetDigest(ctx);
        });
    }

    public static int _resetDigest(Object ctx) {
        return run(ctx, () -> {
            if ((Boolean) call(ctx, "isDigesterHandleValid"))
                digests.remove((Long) call(ctx, "getDigesterHandle"));
            call(ctx, "clearDigesterHandle");
            return 0;
        });
    }

    /** signs src with the current key (the one imported or generated last); t gets its certificate's DN */
    public static int _sign(Object ctx, byte[] src, ByteArrayOutputStream c, ByteArrayOutputStream t) {
        return runWithPin(ctx, () -> {
            KeyPair kp = slot < 0 ? null : container().keys[slot];
            if (kp == null)
                throw fail(ERR_KEY_NONE, "Ключ не загружен", "No key loaded");
            c.write(Keys.sign(kp.getPrivate(), src));
            if (container().certs[slot] != null)
                t.write(dn(container().certs[slot]));
            return 0;
        });
    }

    /**
     * verifies sign of data with cert (a certificate, then its chain and dates are checked too, or a public key
     * SubjectPublicKeyInfo); flags: SignatureAlgorithm id; d[0]: the result; e: the signer's DN
     */
    public static int _verify(Object ctx, byte[] data, byte[] sign, byte[] cert, boolean[] d, ByteArrayOutputStream e,
                              int flags) {
        return run(ctx, () -> {
            X509Certificate c = null;
            try {
                c = Keys.cert(cert);
            } catch (CertificateException ex) {
                // a public key
            }
            PublicKey pk = Keys.publicKey(c != null ? c.getPublicKey().getEncoded() : cert);
            d[0] = Keys.verify(pk, flags, data, sign);
            if (!d[0])
                throw fail(ERR_BAD_SIGNATURE, "Подпись неверна", "The signature is not valid");
            if (c != null) {
                if (e != null)
                    e.write(dn(c));
                try {
                    chain(c);
                } catch (Fail f) {
                    d[0] = f.code == ERR_CERT_EXPIRED; // the signature itself is valid
                    throw f;
                }
            }
            return 0;
        });
    }

    /** src: the data as a C string; CMS SignedData of it with the key of usage idx and its certificate */
    public static int _cms_sign(Object ctx, int idx, byte[] src, ByteArrayOutputStream out) {
        return runWithPin(ctx, () -> {
            KeyPair kp = key(idx);
            X509Certificate c = container().certs[Container.slot(gost(), idx)];
            if (c == null)
                throw fail(ERR_CRYPT_E_NOT_FOUND, "Нет сертификата ключа", "The key has no certificate");
            out.write(Keys.cms(kp, c, str(src).getBytes()));
            return 0;
        });
    }

    public static int _validateCertificatesChain(Object ctx, byte[] src, ByteArrayOutputStream out) {
        return run(ctx, () -> {
            X509Certificate c = Keys.cert(src);
            chain(c);
            out.write(dn(c));
            return 0;
        });
    }

    // ---- cards (Cards)

    public static int _acceptCard(Object ctx) { return Cards._acceptCard(ctx); }
    public static int _changeCardPIN(Object ctx) { return Cards._changeCardPIN(ctx); }
    public static int _changeCardPUC(Object ctx) { return Cards._changeCardPUC(ctx); }
    public static int _unblockCardPIN(Object ctx) { return Cards._unblockCardPIN(ctx); }
    public static int _getCardType(Object ctx, int[] type) { return Cards._getCardType(ctx, type); }
    public static int _getCardSerial(Object ctx, ByteArrayOutputStream sn) { return Cards._getCardSerial(ctx, sn); }
    public static int _putCardLabel(Object ctx, byte[] label) { return Cards._putCardLabel(ctx, label); }
    public static int _get_prvkey_flags() { return Cards._get_prvkey_flags(); }
    public static int _getCardCertsExistenceMask(Object ctx, int[] mask) { return Cards._getCardCertsExistenceMask(ctx, mask); }
    public static int _getCurrentCardInfo(Object ctx, byte[][] info, int[] a) { return Cards._getCurrentCardInfo(ctx, info, a); }
    public static int _getCardsInfo(Object ctx, Object[] info) { return Cards._getCardsInfo(ctx, info); }
    public static int _setCardByHandle(Object ctx, int handle, byte[] sn) { return Cards._setCardByHandle(ctx, handle, sn); }
    public static int _getCardContainers(Object ctx, int flags, Object[] res) { return Cards._getCardContainers(ctx, flags, res); }
    public static int _setCardContainer(Object ctx, int idx, int flags) { return Cards._setCardContainer(ctx, idx, flags); }
    public static int _deleteCardContainer(Object ctx, int idx, int flags) { return Cards._deleteCardContainer(ctx, idx, flags); }

    // ---- this machine

    /** args[0]: 0, there is no CryptoPro behind the stand-in */
    public static int _getCryptoProInfo(Object ctx, int[] args) {
        args[0] = 0;
        return 0;
    }

    public static int _getSysInfo(Object ctx, int flags, ByteArrayOutputStream args) {
        return run(ctx, () -> {
            String[] p = {"os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.home", "user.name"};
            StringBuilder b = new StringBuilder(Cards.lang == 1 ? "sks-layer stand-in 13" : "sks-layer (замена) 13");
            for (String k : p)
                b.append('\n').append(k).append(": ").append(System.getProperty(k));
            b.append(Cards.lang == 1 ? "\nprocessors: " : "\nпроцессоров: ").append(Runtime.getRuntime().availableProcessors())
                    .append(Cards.lang == 1 ? "\nbase dir: " : "\nбазовый каталог: ").append(baseDir);
            args.write(b.toString().getBytes());
            return 0;
        });
    }

    // ---- helpers

    private static boolean gost() {
        return prov == 4 || prov == 8;
    }

    private static boolean onCard() {
        return prov == 0 || prov == 8 || prov == 4 && cntName != null && cntName.startsWith(":");
    }

    private static Container container() throws Fail {
        if (prov < 0)
            throw fail(ERR_INTERNAL, "Провайдер не выбран", "No provider set");
        return onCard() ? prov == 4 ? Cards.cryptoProContainer() : Cards.currentContainer() : files.computeIfAbsent(String.valueOf(cntName), Container::new);
    }

    /** the current container's key of the usage (Engine.FLAG_KEY_TO_SIGN 1, FLAG_KEY_TO_ENCRYPT 0) */
    private static KeyPair key(int usage) throws Fail {
        KeyPair kp = container().keys[Container.slot(gost(), usage)];
        if (kp == null)
            throw fail(ERR_KEY_NONE, "Нет ключа (%d)", "No key (%d)", usage);
        return kp;
    }

    /** the CA certificates: the bundle given to _init or, without one, those dalrenex.sksj.get_ca_cers() gives */
    private static List<X509Certificate> cas() throws Exception {
        List<X509Certificate> res = new ArrayList<>();
        if (caBundle != null && caBundle.length > 0)
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(caBundle)))
                res.add((X509Certificate) c);
        else
            for (byte[] b : (byte[][]) Cards.ui("get_ca_cers"))
                res.add(Keys.cert(b));
        return res;
    }

    /** the issuers of c up to a root, each found among the CA certificates by name and signature; dates checked */
    private static List<X509Certificate> chain(X509Certificate c) throws Exception {
        List<X509Certificate> cas = cas(), res = new ArrayList<>();
        for (X509Certificate x = c; res.size() < 8; x = res.get(res.size() - 1)) {
            X509Certificate is = null;
            for (X509Certificate a : cas)
                if (a.getSubjectX500Principal().equals(x.getIssuerX500Principal()) && signedBy(x, a))
                    is = a;
            if (is == null)
                throw fail(ERR_CRYPT_E_NOT_FOUND, "Не найден сертификат издателя «%s»", "Issuer certificate '%s' not found",
                        x.getIssuerX500Principal());
            if (is.equals(x))
                break; // a root
            res.add(is);
        }
        List<X509Certificate> all = new ArrayList<>(res);
        all.add(0, c);
        for (X509Certificate x : all)
            try {
                x.checkValidity();
            } catch (CertificateException ex) {
                throw fail(ERR_CERT_EXPIRED, "Срок действия сертификата «%s» истёк или не наступил",
                        "Certificate '%s' is out of its validity dates", x.getSubjectX500Principal());
            }
        return res;
    }

    private static boolean signedBy(X509Certificate c, X509Certificate ca) {
        try {
            c.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** RSA key size "by the root certificate": 4096 under a root with a key longer than 2048 bits, else 2048 */
    private static int rootBits() throws Exception {
        for (X509Certificate c : cas())
            if (c.getPublicKey() instanceof RSAPublicKey && ((RSAPublicKey) c.getPublicKey()).getModulus().bitLength() > 2048)
                return 4096;
        return 2048;
    }

    private static Digest digest(Object ctx, int idx) throws Exception {
        if (idx < 0 || idx > 2)
            throw fail(ERR_INTERNAL, "Неизвестный алгоритм хеширования %d", "Unknown digest algorithm %d", idx);
        Digest d = (Boolean) call(ctx, "isDigesterHandleValid") ? digests.get((Long) call(ctx, "getDigesterHandle")) : null;
        if (d == null) {
            digests.put(++lastId, d = Keys.digest(idx + 1));
            call(ctx, "setDigesterHandle", lastId);
        }
        return d;
    }

    private static Object call(Object ctx, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : ctx.getClass().getMethods())
            if (m.getName().equals(name))
                return m.invoke(ctx, args);
        throw new NoSuchMethodException(name);
    }

    private static byte[] dn(X509Certificate c) {
        return c.getSubjectX500Principal().getName().getBytes();
    }

    /** the C string in b (up to its first 0); null for null */
    private static String str(byte[] b) {
        if (b == null)
            return null;
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }

    private static char[] chars(byte[] password) {
        String s = str(password);
        return s == null ? new char[0] : s.toCharArray();
    }
}
