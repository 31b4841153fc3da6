/*
 * Wraps a non-null SKSCertPath as the result that SKSCertPathBuilder returns.
 */
package cft.isd.security.sks.cert;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;

final class SKSCertPathBuilderResult implements CertPathBuilderResult {

    private SKSCertPath certPath;

    SKSCertPathBuilderResult(SKSCertPath p) {
        if(p == null) {
            throw new IllegalArgumentException("Certificates path must be not null value");
        }
        certPath = p;
    }

    @Override
    public CertPath getCertPath() {
        // must be immutable
        return certPath;
    }

    @Override
    public Object clone() {
        // The clone shares the same path object; it does not copy it.
        return new SKSCertPathBuilderResult( certPath);
    }
}
