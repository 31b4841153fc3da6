/*
 * Passes an X509 certificate to a signature operation as an AlgorithmParameterSpec.
 * getCrtForVerifying returns it as stored.
 */
package com.taltavia.isd.sks.security.provider.spec;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

public class SKSSignatureParameterSpec implements AlgorithmParameterSpec {
    private X509Certificate crtForVrf;

    public SKSSignatureParameterSpec(X509Certificate crtForVrf) {
        this.crtForVrf = crtForVrf;
    }

    public X509Certificate getCrtForVerifying() {
        return crtForVrf;
    }
}
