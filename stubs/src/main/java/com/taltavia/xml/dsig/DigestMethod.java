// Stand-in for com.taltavia.xml.dsig.DigestMethod of the maker's "appmod" XML-signature library:
// a digest named by its XML-DSig URI, computed by the JCA MessageDigest registered for that URI.
package com.taltavia.xml.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DigestMethod {
    private static final Map<String, String[]> implementations = new ConcurrentHashMap<String, String[]>();

    static {
        addImplementation("http://www.w3.org/2000/01/xmldsig/sha1", "SHA-1", null);
        addImplementation("http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1", null);
        addImplementation("http://www.w3.org/2000/01/xmldsig/md5", "MD5", null);
        addImplementation("http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256", null);
        addImplementation("http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512", null);
    }

    private final MessageDigest md;

    private DigestMethod(MessageDigest md) {
        this.md = md;
    }

    /** providerName == null: any installed provider */
    public static void addImplementation(String uri, String algorithm, String providerName) {
        implementations.put(uri, new String[] { algorithm, providerName });
    }

    public static DigestMethod getInstance(String uri) throws NoSuchAlgorithmException, NoSuchProviderException {
        String[] impl = uri == null ? null : implementations.get(uri);
        if (impl == null) {
            throw new NoSuchAlgorithmException("No digest method for " + uri);
        }
        return new DigestMethod(impl[1] == null ? MessageDigest.getInstance(impl[0]) : MessageDigest.getInstance(impl[0], impl[1]));
    }

    public void write(byte[] data) {
        md.update(data);
    }

    public byte[] getDigest() {
        return md.digest();
    }
}
