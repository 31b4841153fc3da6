/*
 * Parameter map, inherited from Params, that SKSCertPathBuilder and SKSCertPathValidator read by
 * PARAM_NAMES keys.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.utils.params.Params;

import java.security.cert.CertPathParameters;
import java.util.Map;

public final class SKSCertPathParameters extends Params implements CertPathParameters {

    public SKSCertPathParameters() {
        super();
    }

    protected SKSCertPathParameters(Map<String, Object> map) {
        super(map);
    }

    @Override
    public Object clone() {
        // The clone is built over the base class's params map through the protected map
        // constructor.
        return new SKSCertPathParameters(params);
    }
}
