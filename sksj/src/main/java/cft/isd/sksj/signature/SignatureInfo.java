/*
 * Carries the result of checking one signature: the signer's certificate details, the signing
 * date, a numeric meaning code and the check outcome. build reads the date and meaning from the
 * signature's XML and wraps the certificate. The certificate getters delegate to the wrapped
 * ICertInfo.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.security.CertInfo;

import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISignatureInfo;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public class SignatureInfo implements ISignatureInfo {
    private final int meaning;
    private final String dateSignature;
    private final SIGNATURE_STATUS status;
    /**
     * Kept apart from status; getStatus reports this flag, while status appears only in toString.
     */
    private final boolean isValid;
    private final ICertInfo certInfo;

    public SignatureInfo(int meaning, String dateSignature, SIGNATURE_STATUS status, boolean isValid, ICertInfo certInfo) {
        this.meaning = meaning;
        this.dateSignature = dateSignature;
        this.status = status;
        this.isValid = isValid;
        this.certInfo = certInfo;
    }

    /**
     * Reads the first ds:Object under siDom, and the date is the text of its first date element.
     * meaning comes from the first meaning element inside that object's first child node and
     * defaults to 0 when there is none. A non-numeric meaning throws NumberFormatException.
     */
    public static SignatureInfo build(Element siDom, SIGNATURE_STATUS status, boolean isValid, X509Certificate cert) throws Exception {
        Element e = (Element) siDom.getElementsByTagName("ds:Object").item(0);
        String date = e.getElementsByTagName("date").item(0).getTextContent();
        e = (Element) e.getFirstChild();
        int meaning = 0;
        if (e.getElementsByTagName("meaning").getLength() > 0) {
            meaning = Integer.parseInt(e.getElementsByTagName("meaning").item(0).getTextContent());
        }
        return new SignatureInfo(meaning, date, status, isValid, CertInfo.build(cert));
    }

    @Override
    public String getSubjectDN() {
        return certInfo.getSubjectDN();
    }

    @Override
    public String getIssuerDN() {
        return certInfo.getIssuerDN();
    }

    @Override
    public String getDateFrom() {
        // Concatenating with an empty string turns the value into text, giving "null" when it is
        // null.
        return "" + certInfo.getDateFrom();
    }

    @Override
    public String getDateTo() {
        return "" + certInfo.getDateTo();
    }

    @Override
    public String getAlgorithm() {
        return certInfo.getPublicKeyAlgorithm();
    }

    @Override
    public ICertInfo gerCertInfo() {
        return certInfo;
    }

    @Override
    public int getMeaning() {
        return meaning;
    }

    @Override
    public String getSignatureDate() {
        return dateSignature;
    }

    /**
     * Returns the boolean validity flag, not the SIGNATURE_STATUS value.
     */
    @Override
    public boolean getStatus() {
        return isValid;
    }

    @Override
    public String toString() {
        return String.format("SignatureInfo {\n" +
                        "    subject = [%s], \n" +
                        "    issuer = [%s], \n" +
                        "    from = [%s], \n" +
                        "    to = [%s], \n" +
                        "    algorithm = [%s], \n" +
                        "    meaning = [%d], \n" +
                        "    date = [%s], \n" +
                        "    state = [%s], \n" +
                        "    status = [%s]\n" +
                        '}',
                getSubjectDN(),
                getIssuerDN(),
                getDateFrom(),
                getDateTo(),
                getAlgorithm(),
                meaning,
                dateSignature,
                status.name(),
                isValid);
    }
}
