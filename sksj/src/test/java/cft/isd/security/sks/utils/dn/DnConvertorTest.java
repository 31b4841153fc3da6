/*
 * Checks that toIE renames attributes, such as ST to S, EMAILADDRESS to E and the listed OID forms
 * to INN, OGRN and SNILS, keeping their order and values.
 */
package cft.isd.security.sks.utils.dn;

import org.junit.Test;

import static org.junit.Assert.*;

public class DnConvertorTest {

    @Test
    public void oidDnGetsRussianAttributeNames() {
        String dn = "CN=Иванов Иван, OID.1.2.643.3.131.1.1=770123456789, OID.1.2.643.100.1=1027700132195, "
                + "OID.1.2.643.100.3=12345678901, ST=Москва, EMAILADDRESS=ivanov@bank.ru, C=RU";
        assertEquals("CN=Иванов Иван, INN=770123456789, OGRN=1027700132195, SNILS=12345678901, "
                + "S=Москва, E=ivanov@bank.ru, C=RU", DnConvertor.toIE(dn));
    }
}
