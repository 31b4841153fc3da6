package cft.isd.security.sks.cert;

import cft.isd.security.sks.utils.CertificateParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <H2>Certificates store</H2>
 * <p>Provides methods for access to certificates storage.</p>
 */
public class CertificatesStoreManager {

    private final static Logger logger = LoggerFactory.getLogger(CertificatesStoreManager.class);

    /**
     * Loaded once at class initialization. Loading the root certificates also sets has4kKey as a
     * side effect.
     */
    private static List<byte[]> ROOTs = getCertsByType(0);
    private static List<byte[]> CAs = getCertsByType(1);
    /**
     * This field must have no initializer. Static fields initialize in textual order, so "= false"
     * here would reset the flag after ROOTs has set it.
     */
    private static boolean has4kKey;

    /**
     * get root certificates list
     */
    public static List<byte[]> getROOT() {
        return ROOTs;
    }

    /**
     * get CA certificates list
     */
    public static List<byte[]> getCA() {
        return CAs;
    }

    /**
     * Get root and ca certificates
     */
    public static byte[][] getAll() {
        // Roots come first, then CAs. Each call returns a fresh array, but the byte arrays inside
        // it are shared with the stored lists.
        List<byte[]> certs = new ArrayList<byte[]>(ROOTs);
        certs.addAll(CAs);
        return certs.toArray(new byte[][]{});
    }

    /**
     * allows checking if certificates storage contains certificate with 4K key
     *
     * @return true if store contains root certificate with 4K key
     */
    public static boolean has4kKey() {
        return has4kKey;
    }

    private static List<byte[]> getCertsByType(int type) {
        List<byte[]> bCerts = new ArrayList<byte[]>();

        logger.debug("get certs by type " + type);

        int i = 0;
        byte[] bytes;

        //fetches all certs of defined type; missing resources are skipped
        while (true) {
            // The loop ends only when an IOException is thrown. A null stream leaves a gap and the
            // next index is tried.
            try (InputStream is = ResourceResolver.getCertByType(type, i);
                 ByteArrayOutputStream buff = new ByteArrayOutputStream()) {

                if (is != null) {
                    byte[] data = new byte[4096];
                    int l;
                    while ((l = is.read(data)) >= 0) {
                        buff.write(data, 0, l);
                    }
                    bytes = buff.toByteArray();
                    bCerts.add(bytes);

                    // Parsing here is only for logging; an unparsable certificate is still kept in
                    // the list.
                    if (logger.isDebugEnabled()) {
                        try {
                            final X509Certificate crt = CertificateParser.parseCertificate(bytes);
                            logger.debug("["+crt.getSubjectDN()+"] [" + crt.getIssuerDN() + "]");
                        } catch (Exception e) {
                            logger.debug("wrong cert " + type + " " + i);
                        }
                    }
                    // has4kKey bearing in mind that there may be more than one root cert
                    if (type == 0) {
                        has4kKey = has4kKey || is4kKey(bytes);
                    }
                }
            } catch (IOException e) {
                break;
            }
            i++;
        }
        return bCerts;
    }

    /**
     * check if certificate is with 4K long key
     * @param cert     X509 certificate
     * @return true if cert key is 4k
     */
    private static boolean is4kKey(byte[] cert) {
        try {
            X509Certificate certificate = CertificateParser.parseCertificate(cert);
            int len = ((RSAPublicKey)certificate.getPublicKey()).getModulus().bitLength();
            // Accepts moduli from 2049 to 4096 bits, so a 4096-bit key gives true and a 2048-bit
            // or 8192-bit key gives false. A non-RSA key fails the cast and yields false.
            return 2048 < len && len <= 4096;
        } catch (Throwable ignored) { }
        return false;
    }
}
