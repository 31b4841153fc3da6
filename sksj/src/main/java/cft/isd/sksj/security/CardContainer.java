/*
 * Copies one card container's state from an SKSCardContainer into an object JAXB can marshal: an
 * id plus, for each of four slots (RSA sign, RSA crypt, GOST sign, GOST crypt), a key-present flag
 * and a certificate. The constructor stores each certificate twice, as the X509Certificate and as
 * a Base64 string made through getBase64Cert. Only the id, flags and strings reach XML, because
 * the certificate objects are transient. The getters return the copied values, and toString uses
 * the certificate objects to show subject DNs.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.sksj.api.ICardContainer;

import java.security.cert.X509Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class CardContainer implements ICardContainer {

    private int id;
    private boolean rsaSignKeyPresent, rsaCryptKeyPresent, gostSignKeyPresent, gostCryptKeyPresent;
    private String rsaSignCert, rsaCryptCert, gostSignCert, gostCryptCert;

    /**
     * Kept out of XML and read only by toString, through print.
     */
    @XmlTransient  private X509Certificate rsaSignX509Cert, rsaCryptX509Cert, gostSignX509Cert, gostCryptX509Cert;

    /**
     * No-argument constructor for JAXB unmarshalling; every field keeps its default until JAXB
     * fills it, and the certificate objects stay null.
     */
    private CardContainer() {}

    public CardContainer(SKSCardContainer sksCardContainer) {
        this.id = sksCardContainer.getId();

        this.rsaSignKeyPresent = sksCardContainer.getRSASignKeyPresent();
        this.rsaSignX509Cert = sksCardContainer.getRSASignCert();
        // Runs after the X509 field is assigned, since the string is derived from it; the same
        // order repeats for each slot.
        this.rsaSignCert = getBase64Cert(rsaSignX509Cert);

        this.rsaCryptKeyPresent = sksCardContainer.getRSACryptKeyPresent();
        this.rsaCryptX509Cert = sksCardContainer.getRSACryptCert();
        this.rsaCryptCert = getBase64Cert(rsaCryptX509Cert);

        this.gostSignKeyPresent = sksCardContainer.getGOSTSignKeyPresent();
        this.gostSignX509Cert = sksCardContainer.getGOSTSignCert();
        this.gostSignCert = getBase64Cert(gostSignX509Cert);

        this.gostCryptKeyPresent = sksCardContainer.getGOSTCryptKeyPresent();
        this.gostCryptX509Cert = sksCardContainer.getGOSTCryptCert();
        this.gostCryptCert = getBase64Cert(gostCryptX509Cert);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getRSASignCert() {
        return rsaSignCert;
    }

    @Override
    public String getRSACryptCert() {
        return rsaCryptCert;
    }

    @Override
    public String getGOSTSignCert() {
        return gostSignCert;
    }

    @Override
    public String getGOSTCryptCert() {
        return gostCryptCert;
    }

    @Override
    public boolean getRSASignKeyPresent() {
        return rsaSignKeyPresent;
    }

    @Override
    public boolean getRSACryptKeyPresent() {
        return rsaCryptKeyPresent;
    }

    @Override
    public boolean getGOSTSignKeyPresent() {
        return gostSignKeyPresent;
    }

    @Override
    public boolean getGOSTCryptKeyPresent() {
        return gostCryptKeyPresent;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CardContainer id = ")
                .append(id).append(": [\n")
                .append("  rsa_sign_cert  = [").append(rsaSignKeyPresent).append("], [").append(print(rsaSignX509Cert)).append("], [").append(rsaSignCert).append("],\n")
                .append("  rsa_keyx_cert  = [").append(rsaCryptKeyPresent).append("], [").append(print(rsaCryptX509Cert)).append("], [").append(rsaCryptCert).append("],\n")
                .append("  gost_sign_cert = [").append(gostSignKeyPresent).append("], [").append(print(gostSignX509Cert)).append("], [").append(gostSignCert).append("],\n")
                .append("  gost_keyx_cert = [").append(gostCryptKeyPresent).append("], [").append(print(gostCryptX509Cert)).append("], [").append(gostCryptCert).append("]\n")
                .append("]");
        return sb.toString();
    }

    /**
     * A null certificate means the slot had none and is shown as "NO CERT", so getSubjectDN is
     * never called on null.
     */
    private String print(X509Certificate cert) {
        return cert == null ? "NO CERT" : cert.getSubjectDN().toString();
    }

    /**
     * Any exception from the encoder becomes an empty string, so one bad or absent certificate
     * never stops construction; the caller cannot tell this apart from an empty encoding.
     */
    private String getBase64Cert(X509Certificate crt) {
        try {
            return CertificateParser.getBase64(crt);
        } catch (Exception e) {
            return "";
        }
    }
}
