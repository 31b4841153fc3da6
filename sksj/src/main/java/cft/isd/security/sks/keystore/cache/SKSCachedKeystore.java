/*
 * Pairs a cached private key with its certificate in a holder that offers no setters, so both stay
 * as given.
 */
package cft.isd.security.sks.keystore.cache;

import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import java.security.cert.X509Certificate;

public class SKSCachedKeystore{
    private SKSCachedPrivateKey key;
    private X509Certificate cer;

    public SKSCachedKeystore(SKSCachedPrivateKey key, X509Certificate cer){
        // A null key is rejected here, before any field is assigned.
        if(key == null)
            throw new IllegalArgumentException("Key must has not null value");
        this.key = key;
        if(key == cer)
            throw new IllegalArgumentException("Certificate must has not null value");
        this.cer = cer;
    }

    public X509Certificate getCertificate(){
        return cer;
    }

    public SKSCachedPrivateKey getPrivateKey(){
        return key;
    }
}
