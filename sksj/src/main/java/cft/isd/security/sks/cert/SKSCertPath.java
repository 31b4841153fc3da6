/*
 * Holds the certificate to check plus at most one chain certificate as a CertPath. It hands them
 * out as a fresh list with the checked certificate first, and it offers no encoded forms.
 */
package cft.isd.security.sks.cert;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SKSCertPath extends CertPath {


    /**
     * Certificate under check; the constructor rejects null, so getCertificates always puts it at
     * index 0.
     */
    X509Certificate cer2chk;
    List<X509Certificate> chain = new ArrayList<X509Certificate>();

    SKSCertPath(String type, X509Certificate cer, List<X509Certificate> chain) {
        super(type);
        if( cer != null ) {
            cer2chk = cer;
        } else {
            throw new IllegalArgumentException("Certificate value must be not null");
        }
        // Only the first element of a non-empty chain is kept; a null or empty chain leaves this
        // list empty, and any later elements are dropped.
        if (chain != null && ! chain.isEmpty()) {
            this.chain.add(chain.get(0));
        }
    }

    @Override
    public List<? extends Certificate> getCertificates() {
        // in current version we use only one element is the chain.
        List<X509Certificate> lst = new ArrayList<X509Certificate>( );
        // A new list is built on each call. For example, a certificate plus a three-element chain
        // gives a two-element list: the certificate, then the chain's first element.
        lst.add(0, cer2chk);
        if( ! chain.isEmpty() ) {
            lst.add(1, chain.get(0));
        }
        return lst;
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // Every encoding method throws, so this path cannot be turned into bytes.
        throw new UnsupportedOperationException("It will never be supported.");
    }

    @Override
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        throw new UnsupportedOperationException("It will never be supported.");
    }

    @Override
    public Iterator<String> getEncodings() {
        throw new UnsupportedOperationException("It will never be supported.");
    }
}
