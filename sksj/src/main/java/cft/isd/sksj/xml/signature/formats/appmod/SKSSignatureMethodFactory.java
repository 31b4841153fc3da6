/*
 * Maps an XML-DSig signature URI to an SKSSignatureMethod carrying the matching digest URI, JCA
 * algorithm name and verification provider name. A null URI yields null, while any URI not listed
 * throws a RuntimeException, so callers can separate "no method given" from "unsupported method".
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.algorithms.SignatureAlgorithm;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.SignatureMethodFactory;

public class SKSSignatureMethodFactory implements SignatureMethodFactory {

    @Override
    public SignatureMethod getInstance(String uri) {

        if (uri == null) {
            return null;
        }
        switch (uri) {
            // RSA-SHA1 is accepted under both URIs
            case "http://www.w3.org/2000/01/xmldsig/rsa-sha1":
            case "http://www.w3.org/2000/09/xmldsig#rsa-sha1":
                return new SKSSignatureMethod(uri,
                        "http://www.w3.org/2000/01/xmldsig/sha1",
                        SignatureAlgorithm.RSA.getName(),
                        SKS_PROVIDER.GPK_RSA.getName());

            // All three GOST signature URIs share the GOST provider, and each is paired with the
            // digest URI of its own hash family.
            case "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411":
                return new SKSSignatureMethod(uri,
                        "http://www.w3.org/2001/04/xmldsig-more#gostr3411",
                        SignatureAlgorithm.GOST_R3410_2001.getName(),
                        SKS_PROVIDER.GPK_GOST.getName());

            // The 256 and 512 cases differ only in digest URI and algorithm size; the key must
            // match the chosen size.
            case "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256":
                return new SKSSignatureMethod(uri,
                        "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256",
                        SignatureAlgorithm.GOST_R3410_2012_256.getName(),
                        SKS_PROVIDER.GPK_GOST.getName());

            case "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512":
                return new SKSSignatureMethod(uri,
                        "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512",
                        SignatureAlgorithm.GOST_R3410_2012_512.getName(),
                        SKS_PROVIDER.GPK_GOST.getName());

            // An unknown URI is an error here rather than null.
            default:
                throw new RuntimeException("Not SignatureMethod for " + uri);
        }
    }
}
