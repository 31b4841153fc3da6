// Stand-in for com.taltavia.xml.dsig.SignatureMethod of the maker's "appmod" XML-signature library:
// a signature algorithm (URI, its default digest URI, sign/verify); instances come from the factory set here.
package com.taltavia.xml.dsig;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public abstract class SignatureMethod {
    private static volatile SignatureMethodFactory factory;

    public static void setFactory(SignatureMethodFactory f) {
        factory = f;
    }

    public static SignatureMethod getInstance(String uri) {
        if (factory == null) {
            throw new IllegalStateException("No SignatureMethodFactory set");
        }
        return factory.getInstance(uri);
    }

    public abstract String getURI();

    public abstract String getDigestUri();

    public abstract void initSign(PrivateKey key) throws InvalidKeyException;

    public abstract void initVerify(PublicKey key) throws InvalidKeyException;

    public abstract void initVerify(Certificate certificate) throws InvalidKeyException;

    public abstract void initVerify(X509Certificate certificate, PublicKey key) throws InvalidKeyException;

    public abstract void update(byte[] data) throws SignatureException;

    public abstract byte[] sign() throws SignatureException;

    public abstract boolean verify(byte[] signatureValue) throws SignatureException;
}
