/*
 * Carries the DN returned by validation and a root index; UNDEF_ROOT_INDEX marks that no chain
 * certificate was given.
 */
package cft.isd.security.sks.cert;

import java.security.cert.CertPathValidatorResult;

public final class SKSCertPathValidatorResult implements CertPathValidatorResult {

    public final static int UNDEF_ROOT_INDEX = -10;

    private int rootIndex = 0 ;
    private String dn;

    SKSCertPathValidatorResult(String dn, int index) {

        // A null or empty DN is rejected, so getDN never returns either.
        if( dn != null && dn.length() != 0 ) {
            this.dn = dn;
            rootIndex = index;
        } else {
            throw new IllegalArgumentException( "DN parameter has illegal value: null or empty");
        }
    }

    public String getDN() {
        return dn;
    }

    public int getRootIndex() {
        return rootIndex;
    }

    @Override
    public Object clone() {
        return new SKSCertPathValidatorResult(dn, rootIndex);
    }

    @Override
    public String toString() {
        // For example, dn "CN=x" with index -10 gives "root index = -10 (undefined index)".
        return String.format(
            "SKS certificates path validation result: [dn = %s, root index = %d%s].",
                dn, rootIndex, (rootIndex == UNDEF_ROOT_INDEX) ? " (undefined index)" : ""
            );
    }

}
