/*
 * Holds the encoded bytes of a PKCS#10 certificate request, either given directly or generated by
 * the provider from a key pair and request info. Renders them as plain Base64 or as a block framed
 * by BEGIN and END NEW CERTIFICATE REQUEST lines. Equality and hashing depend only on the byte
 * contents.
 */
package cft.isd.security.sks.req;

import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

/**
 * Encapsulates PKCS10 certificate request
 */
public class PKCS10Request{
    private byte[] encoded;

    /**
     * Constructs PKCS10Request object from byte array
     *
     */
    public PKCS10Request( byte[] bytes ){
        encoded = bytes;
    }

    /**
     * Constructs new certificate request object.
     *
     * @param prov Instance of SKSProviderSpi for the key staff.
     * @param key Public key
     * @param signingKey Private key for sign the request
     * @param requestInfo Information about requested certificate.{@link cft.isd.security.sks.req.CertificateRequestInfo CertificateRequestInfo}
     */
    public PKCS10Request( SKSProvider prov, PublicKey key, PrivateKey signingKey,
                          CertificateRequestInfo requestInfo ){
        if( key == null )
            throw new IllegalArgumentException("public key must not be null");
        if( signingKey == null )
            throw new IllegalArgumentException("private key must not be null");
        // Any failure, including a ClassCastException from the cast when the provider does not
        // implement SKSProviderSpi, is rethrown as ProviderException with the original as its
        // cause.
        try{
            encoded = ((SKSProviderSpi) prov).genCertRequestPKCS10(key, signingKey, requestInfo);
        }
        catch( Exception ex ){
            throw new ProviderException(ex);
        }
    }

    public byte[] getEncoded(){
        return encoded;
    }

    public String getBase64(){

        // A null array yields the empty string instead of throwing.
        return encoded == null
                ? ""
                : new String(Base64.getEncoder().encode(encoded));
    }

    public String getFTCGPKBase64(){
        String EOL = System.getProperty("line.separator");
        final int CHUNK_LEN = 76;
        StringBuilder builder = new StringBuilder();
        builder.append("-----BEGIN NEW CERTIFICATE REQUEST-----").append(EOL);
        String b64enc = getBase64();
        // Each pass takes at most 76 characters, so a 200-character body gives lines of 76, 76 and
        // 48; an empty body gives only the two marker lines.
        for( int i = 0; i < b64enc.length(); i += CHUNK_LEN ){
            builder.append(b64enc.substring(i,
                                            i + (b64enc.length() - i > CHUNK_LEN
                                                    ? CHUNK_LEN
                                                    : b64enc.length() - i)));
            builder.append(EOL);
        }
        builder.append("-----END NEW CERTIFICATE REQUEST-----").append(EOL);
        return builder.toString();
    }


    public boolean equals(Object other){

        if( this == other )
            return true;

        // Two distinct requests with null bytes are never equal, and neither is any object that is
        // not a PKCS10Request.
        if( encoded == null || !(other instanceof PKCS10Request) )
            return false;

        byte[] otherEncoded = ((PKCS10Request) other).encoded;

        return otherEncoded!=null && Arrays.equals(encoded, otherEncoded);
    }


    public int hashCode(){

        int hash = 0;

        if( encoded != null )
            for( int i = 1; i < encoded.length; i++ )
                hash += encoded[i]*i;

        return hash;
    }

}
