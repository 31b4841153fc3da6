/*
 * Pairs each GOST algorithm object identifier with a readable algorithm name and looks up names by
 * identifier string; names are not unique, since both 2012 key sizes map to GOST R 34.10-2012.
 */
package cft.isd.security.sks.consts;

public enum OID_GOST{
    R3411( "1.2.643.2.2.9", "GOST R 34.11-94"),
    R3410( "1.2.643.2.2.20", "GOST R 34.10-94"),
    R3410EL( "1.2.643.2.2.19", "GOST R 34.10-2001"),
    R3411_R3410( "1.2.643.2.2.4", "GOST R 34.11/34.10-94"),
    R3411_R3410EL( "1.2.643.2.2.3", "GOST R 34.11/34.10-2001"),
    GOST_R3410_12_256( "1.2.643.7.1.1.1.1", "GOST R 34.10-2012"),
    GOST_R3410_12_512( "1.2.643.7.1.1.1.2", "GOST R 34.10-2012");

    private final String index;
    private final String algorithm;

    OID_GOST(String index, String algorithm){
        this.index = index;
        this.algorithm = algorithm;
    }

    public String getIndex(){
        return index;
    }

    public String getAlgorithm(){
        return algorithm;
    }

    /**
     * Scans all constants in declaration order; an identifier with no match, such as 1.2.3, comes
     * back unchanged instead of raising an error.
     */
    public static String getAlgorithm(String stringIndex){
        for( OID_GOST oid : values() )
            if( oid.index.equals(stringIndex) )
                return oid.algorithm;
        return stringIndex;
    }
}
