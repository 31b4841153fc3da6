package cft.isd.security.sks.utils.dn;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

public class DnConvertor {

    /**
     * Converts a DN to the short-keyword form (S=, E=).
     * DNs with "OID." keywords are re-rendered through FakturaX500Style.
     */
    public static String toIE(String dn) {
        if (dn.contains("OID.")) {
            X500Principal p = new X500Principal(dn);
            X500Name x500Name = X500Name.getInstance(FakturaX500Style.getInstance(), p.getEncoded());
            return x500Name.toString();
        } else {
            return _toIE(dn);
        }
    }

    /**
     * Replaces ST= and EMAILADDRESS= with S= and E=; quoted values keep
     * their quotes only if they contain special characters.
     */
    private static String _toIE(String dn) {
        String result=null;
        if (dn.contains("\"")) {
            String normalized = dn.replace(", ST=", ", S=").replace(", EMAILADDRESS=", ", E=").replace("\\\"", "\u0007");
            String[] dnParts = normalized.split("\"");
            StringBuilder sb = new StringBuilder(normalized.length());
            for (int i=0;i<dnParts.length;i++) {
                if (i%2==0) { // outside quotes
                    sb.append(dnParts[i]);
                } else {
                    boolean needQuote = false;
                    for (int charIdx=0; (charIdx<dnParts[i].length() && !needQuote);charIdx++) {
                        if (",+=\n<>#;".indexOf(dnParts[i].charAt(charIdx))>=0) {
                            needQuote=true;
                        }
                    }
                    if (needQuote) {
                        sb.append('\"').append(dnParts[i]).append('\"');
                    } else {
                        sb.append(dnParts[i]);
                    }
                }
            }
            result= sb.toString().replace("\u0007", "\"");
        } else {
            result = dn.replace(", ST=", ", S=").replace(", EMAILADDRESS=", ", E=");
        }
        return result;
    }
}
