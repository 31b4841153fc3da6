/*
 * Renders an X500Name the way the class comment describes by extending BouncyCastle's BCStyle. The
 * constructor adds extra keywords to the OID-to-keyword table it inherits, and one shared instance
 * is handed out through getInstance. toString walks the RDNs from last to first and joins them
 * with ", ". IETFUtils.appendRDN formats each RDN, so any OID with a keyword in the table prints
 * as that keyword instead of in dotted form.
 */
package cft.isd.security.sks.utils.dn;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Представление DN как в IE: от CN к C, через ", ", ключевые слова S, E, SN, G
 * и имена российских атрибутов (ИНН, ОГРН, СНИЛС ...) вместо их OID.
 */
public class FakturaX500Style extends BCStyle {

    public static final ASN1ObjectIdentifier INN = new ASN1ObjectIdentifier("1.2.643.3.131.1.1");
    public static final ASN1ObjectIdentifier OGRN = new ASN1ObjectIdentifier("1.2.643.100.1");
    public static final ASN1ObjectIdentifier SNILS = new ASN1ObjectIdentifier("1.2.643.100.3");
    public static final ASN1ObjectIdentifier INNLE = new ASN1ObjectIdentifier("1.2.643.100.4");
    public static final ASN1ObjectIdentifier OGRNIP = new ASN1ObjectIdentifier("1.2.643.100.5");

    /**
     * A single shared instance. The constructor is protected, so a subclass can still add to the
     * keyword table.
     */
    private static final X500NameStyle instance = new FakturaX500Style();

    public static X500NameStyle getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    protected FakturaX500Style() {
        // defaultSymbols is the inherited map that toString passes to appendRDN. A put for an OID
        // that BCStyle already maps replaces its keyword, so ST now prints as "S".
        defaultSymbols.put(ST, "S");
        defaultSymbols.put(EmailAddress, "E");
        defaultSymbols.put(SURNAME, "SN");
        defaultSymbols.put(GIVENNAME, "G");
        // Without these entries the five attributes above would print as dotted OIDs.
        defaultSymbols.put(INN, "INN");
        defaultSymbols.put(OGRN, "OGRN");
        defaultSymbols.put(SNILS, "SNILS");
        defaultSymbols.put(INNLE, "INNLE");
        defaultSymbols.put(OGRNIP, "OGRNIP");
    }

    @Override
    public String toString(X500Name name) {
        StringBuffer buf = new StringBuffer();
        RDN[] rdns = name.getRDNs();
        // Goes through the RDNs in reverse of their stored order. For example, RDNs stored as
        // C=XX, O=Org, CN=Name print as "CN=Name, O=Org, C=XX".
        for (int i = rdns.length - 1; i >= 0; i--) {
            // A separator goes only before the second and later RDNs, so there is no leading
            // comma, and a name with no RDNs gives "".
            if (buf.length() > 0) {
                buf.append(", ");
            }
            IETFUtils.appendRDN(buf, rdns[i], defaultSymbols);
        }
        return buf.toString();
    }
}
