/*
 * Validates an SKSCertPath through the engine wrapper and returns the certificate's DN in an
 * SKSCertPathValidatorResult. Optional SKSCertPathParameters can allow expired certificates. Only
 * the first certificate in the path is encoded and passed to
 * EngineWrapper.validateCertificateChain. Whether a chain certificate is present decides which
 * root index the result carries.
 */
package cft.isd.security.sks.cert;

import cft.isd.security.sks.consts.PARAM_NAMES;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SKSCertPathValidator extends CertPathValidatorSpi implements SKSProvider.Service {

    protected SKSProviderSpi prov;
    protected SKS_PROVIDER provider;    // mode
    
    /**
     * The provider must be an SKSProviderSpi, otherwise this cast throws ClassCastException.
     */
    public SKSCertPathValidator(Provider p) {
        prov = (SKSProviderSpi)p;
    }

    @Override
    public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException
    {
        boolean allowCertExp = false;
        // Null parameters are accepted and keep the default, which rejects expired certificates.
        if( params != null ) {

            if( ! (params instanceof SKSCertPathParameters) )
                throw  new IllegalArgumentException("This parameters type is not allowed");
            SKSCertPathParameters sksParams = (SKSCertPathParameters)params;

            // get parameters and checks on provide by client
            if( sksParams.getParameter(PARAM_NAMES.ALLOWCERTEXPIRED.getName()) instanceof Boolean ) {
                // Only a Boolean value is read; a missing key or a value of another type leaves
                // expiry disallowed.
                allowCertExp = (Boolean) sksParams.getParameter(PARAM_NAMES.ALLOWCERTEXPIRED.getName());
            }
        }

        // Paths not built by SKSCertPathBuilder are rejected before any engine call.
        if( ! (certPath instanceof SKSCertPath) )
            throw  new IllegalArgumentException("This certificates path type is not allowed");
        SKSCertPath sksCertPath = (SKSCertPath)certPath;

        // the list holds the certificate to check and at most one chain certificate
        List<X509Certificate> lst = (List<X509Certificate>)sksCertPath.getCertificates();

        // the chain certificate, if present
        List<X509Certificate> chain = null;
        // A size above one means the builder stored a chain certificate at index 1.
        if( lst.size() > 1 ) {
            chain = new ArrayList<>();
            chain.add(lst.get(1));
        }

        // validation & result
        StringBuilder dn = new StringBuilder();
        // -10 - undefined, see SKSCertPathValidatorResult.UNDEF_ROOT_INDEX
        int rootIdx[] = new int[1];
        try {

            // validate certificate chain, the DN is written into dn
            EngineWrapper.validateCertificateChain(lst.get(0).getEncoded(), dn);

        } catch( EngineException.CertExpiredException ex) {
            // When expiry is allowed, the exception is swallowed and the result is built from
            // whatever the engine wrote into dn. If dn is empty, the result constructor throws
            // IllegalArgumentException.
            if( ! allowCertExp ) {
                throw new CertPathValidatorException("Certificate expired");
            }
        } catch( Exception ex ) {
            // Any other failure, including a certificate encoding error, is wrapped as a
            // CertPathValidatorException with the original as its cause.
            throw new CertPathValidatorException(ex);
        }

        // Without a chain certificate the index is UNDEF_ROOT_INDEX (-10); with one, it is the
        // value held in rootIdx[0].
        return new SKSCertPathValidatorResult( dn.toString(), (chain == null)? SKSCertPathValidatorResult.UNDEF_ROOT_INDEX : rootIdx[0]);

    }

}
