/*
 * Builds an SKSCertPath from SKSCertPathParameters and wraps it in an SKSCertPathBuilderResult.
 * engineBuild reads the certificate to check and an optional chain list from the parameter map by
 * PARAM_NAMES keys, then checks their types. No signature or trust check is made here.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.consts.PARAM_NAMES;

import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.X509Certificate;
import java.util.List;

public final class SKSCertPathBuilder extends CertPathBuilderSpi implements SKSProvider.Service {

    @Override
    public CertPathBuilderResult engineBuild(CertPathParameters params)
            throws CertPathBuilderException, InvalidAlgorithmParameterException
    {
        X509Certificate cer = null;
        List<X509Certificate> chain = null;

        // Any other parameter type, null included, is rejected with IllegalArgumentException
        // rather than InvalidAlgorithmParameterException.
        if( ! (params instanceof SKSCertPathParameters) )
            throw  new IllegalArgumentException("This parameters type is not allowed");
        SKSCertPathParameters sksParams = (SKSCertPathParameters)params;

        // get parameters and checks on provide by client
        if( (sksParams.getParameter(PARAM_NAMES.CERT2CHK.getName())) instanceof X509Certificate ) {
            // The certificate parameter is mandatory; a missing key and a value of another type
            // both end in the exception below.
            cer = (X509Certificate)sksParams.getParameter(PARAM_NAMES.CERT2CHK.getName());
        } else {
            throw new IllegalArgumentException("There are no required parameter: certificate for validating");
        }

        if( (sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName())) instanceof List ) {

            // Only the List type is checked here, not the element types. An absent chain leaves
            // chain null, which SKSCertPath treats as no chain.
            chain = (List<X509Certificate>)(sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName()));
        } else if( (sksParams.getParameter(PARAM_NAMES.CERTCHAIN.getName())) != null ) {
            throw new IllegalArgumentException(
                    String.format("Certificates chain parameter must be instance of %s type",
                            List.class.getName()));
        }

        // create certificates path
        SKSCertPath p = new SKSCertPath(null, cer, chain);

        // The path carries a null type string and holds at most the certificate and the first
        // chain element.
        return new SKSCertPathBuilderResult(p);
    }
}
