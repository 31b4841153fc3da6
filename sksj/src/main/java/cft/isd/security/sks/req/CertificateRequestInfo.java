package cft.isd.security.sks.req;

import java.security.cert.X509Certificate;

/**
 * Encapsulates info about requested certificate. It can be {@link #subjectDN subject DN string } or
 * {@link #certificate certificate for update } and type of certificate {@link #paired single or paired }.
 */
public class CertificateRequestInfo{
    /**
     * Exactly one of subjectDN and certificate is non-null, depending on which constructor was
     * used.
     */
    private String subjectDN;
    private X509Certificate certificate;
    /**
     * Stays false unless setPaired is called.
     */
    private boolean paired = false;
    /**
     * Null until set. The string is stored as given, with no check of its content.
     */
    private String ekuOIDs = null;

    /**
     * Constructs object for new certificate request.
     *
     * @param subjectDN Subject DN string. Can't be null.
     */
    public CertificateRequestInfo( String subjectDN ){
        if( subjectDN == null )
            throw new IllegalArgumentException("subject DN can't be null");
        this.subjectDN = subjectDN;
        this.certificate = null;
    }

    /**
     * Constructs object for update existing certificate.
     *
     * @param cert Existing certificate. Can't be null.
     */
    public CertificateRequestInfo( X509Certificate cert ){
        if( cert == null )
            throw new IllegalArgumentException("certificate for update can't be null");
        this.subjectDN = null;
        this.certificate = cert;
    }



    /**
     * Get subject DN string of requested certificate.
     *
     * @return Subject DN string
     */
    public String getSubjectDN(){
        return subjectDN;
    }

    /**
     * Get certificate for update.
     *
     * @return Certificate or null.
     */
    public X509Certificate getCertificate(){
        return certificate;
    }


    public void setPaired( boolean paired ){
        this.paired = paired;
    }

    public boolean isPaired(){
        return paired;
    }

    /**
     * Accepts null, which restores the unset state.
     */
    public void setEkuOIDs(String ekuOIDs){
      this.ekuOIDs = ekuOIDs;
    }

    public String getEkuOIDs(){
      return this.ekuOIDs;
    }


}
