/*
 * Maps each parameter constant to its dotted property key, returned by getName, for example PROV
 * to ftcgpk.provider.
 */
package cft.isd.security.sks.consts;

public enum PARAM_NAMES{
    TO_SIGN("ftcgpk.engine.key.usages"),
    KEY_FLAGS("ftcgpk.engine.key.flags"),
    PROV("ftcgpk.provider"),
    CERT("ftcgpk.certificate"),
    CERT2CHK("ftcgpk.certificate.2check"),
    CERTCHAIN("ftcgpk.certificates.chain"),
    ALLOWCERTEXPIRED("ftcgpk.allow.certificate.expire");

    private String name;

    private PARAM_NAMES( String n ){
        name = n;
    }

    public String getName(){
        return name;
    }
}
