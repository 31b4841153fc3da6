/*
 * Abstract SKS provider base that registers the BouncyCastle provider on initialization, removes
 * it on termination and builds DER-encoded PKCS#10 certification requests signed with SHA1withRSA.
 * genCertRequestPKCS10 takes the subject name from the request info's certificate, or from its
 * subject DN string when there is no certificate. It then signs the request with the caller's
 * private key and attaches the requested extended key usages through getAttributes. Termination
 * also drops the key field, so a later initialization starts without a key.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import cft.isd.security.sks.req.CertificateRequestInfo;

import com.taltavia.isd.sks.security.consts.PROVIDER_INIT_MODE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class SunProviderSpi extends SKSProviderSpi {

    /**
     * BouncyCastle instance that subclasses can use directly; a new one is assigned on every
     * initialization.
     */
    protected java.security.Provider providerBC;

    /**
     * Private key kept for subclasses; engineTerminateProv sets it to null.
     */
    protected PrivateKey key;

    private static final String SIG_ALG = "SHA1withRSA";

    SunProviderSpi(SKS_PROVIDER info) {
        super(info);
    }

    @Override
    protected PROVIDER_INIT_MODE engineInitializeProv(final String container, final PROVIDER_INIT_MODE mode) {
        // Registers BouncyCastle JVM-wide under the name "BC"; if a provider of that name is
        // already installed, addProvider leaves the list unchanged.
        Security.addProvider(new BouncyCastleProvider());
        providerBC = new BouncyCastleProvider();

        // The container and requested mode are ignored; initialization always reports FOR_SIGN.
        return PROVIDER_INIT_MODE.FOR_SIGN;
    }

    @Override
    protected void engineTerminateProv() {
        // Removes the "BC" provider from the whole JVM, including registrations made by other
        // code.
        Security.removeProvider("BC");
        key = null;
    }

    @Override
    public byte[] genCertRequestPKCS10(PublicKey publicKey,
                                       PrivateKey privateKey,
                                       CertificateRequestInfo requestInfo) {
        try {
            X509Certificate cert = requestInfo.getCertificate();
            String subjectDN;
            // A certificate in the request info takes priority over its subject DN string.
            if (cert == null) {
                subjectDN = requestInfo.getSubjectDN();
            } else {
                // getName() yields the RFC 2253 form, which X500Principal parses back on the next
                // step.
                subjectDN = cert.getSubjectX500Principal().getName();
            }

            PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                    SIG_ALG,
                    new X500Principal(subjectDN),
                    publicKey,
                    getAttributes(requestInfo.getEkuOIDs()),
                    privateKey
            );

            return request.getEncoded();
        } catch (Exception ex) {
            // Any failure, such as a malformed DN or a bad OID, reaches the caller as an unchecked
            // ProviderException.
            throw new ProviderException(ex);
        }
    }

    // Builds a PKCS#9 extensionRequest attribute carrying the comma-separated extended key usage OIDs.
    private ASN1Set getAttributes(String ekuOIDs) throws IOException {
        // A null OID list means the request carries no attributes.
        if (ekuOIDs == null) {
            return null;
        }

        // Entries are not trimmed, so each one must be a bare dotted OID; for example
        // "1.2.3,1.2.4" yields two key purposes.
        String[] OIDs = ekuOIDs.split(",");

        KeyPurposeId[] keyPurposeIds = new KeyPurposeId[OIDs.length];

        for (int i = 0; i < OIDs.length; i++) {
            keyPurposeIds[i] = new KeyPurposeId(OIDs[i]);
        }

        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposeIds);

        // Anonymous Hashtable subclass whose instance initializer adds one non-critical extension,
        // with the EKU sequence wrapped in an octet string.
        Hashtable<Object, Object> map = new Hashtable<Object, Object>() {
            {
                put(X509Extensions.ExtendedKeyUsage,
                        new X509Extension(false, new DEROctetString(extendedKeyUsage)));
            }
        };

        X509Extensions extensions = new X509Extensions(map);

        // The extensions are wrapped in a one-element set as the value of the PKCS#9
        // extensionRequest attribute.
        org.bouncycastle.asn1.x509.Attribute attribute = new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new DERSet(extensions)
        );

        return new DERSet(attribute);
    }
}
