/*
 * Turns the raw per-slot data of a card container into parsed X.509 certificates, plus flags
 * showing which of four slots were supplied: RSA and GOST, each for signing and for key exchange.
 * Every field is set once in the constructor and only read afterwards. A certificate that cannot
 * be parsed becomes null instead of raising an error.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.tools.binary.Hex;

import java.security.cert.X509Certificate;

public class SKSCardContainer {
	private int id;
	
	private X509Certificate rsaCertForSign;
	private X509Certificate rsaCertForCrypt;
	private X509Certificate gostCertForSign;
	private X509Certificate gostCertForCrypt;
	
	private boolean rsaKeyForSignPresent;
	private boolean rsaKeyForCryptPresent;
	private boolean gostKeyForSignPresent;
	private boolean gostKeyForCryptPresent;
	
	private String name;
	
	public SKSCardContainer(
			int id,
			byte[] rsa_sign_cert, 
			byte[] rsa_keyx_cert, 
			byte[] gost_sign_cert, 
			byte[] gost_keyx_cert,
			byte[] name
			) {
		this.id = id;
		
		// Presence depends only on the array being non-null, while the certificate also needs
		// content that parses, so an empty array gives a key flag of true with a null certificate.
		this.rsaKeyForSignPresent = parseKeyPresent(rsa_sign_cert);
		this.rsaCertForSign = parseCertificate(rsa_sign_cert);
		
		this.rsaKeyForCryptPresent = parseKeyPresent(rsa_keyx_cert);
		this.rsaCertForCrypt = parseCertificate(rsa_keyx_cert);
		
		this.gostKeyForSignPresent = parseKeyPresent(gost_sign_cert);
		this.gostCertForSign = parseCertificate(gost_sign_cert);
		
		this.gostKeyForCryptPresent = parseKeyPresent(gost_keyx_cert);
		this.gostCertForCrypt = parseCertificate(gost_keyx_cert);
		
		
		// The raw name bytes are kept only as a hex string.
		this.name = Hex.encodeToString(name);
	}

	public int getId() {
		return id;
	}

	public X509Certificate getRSASignCert() {
		return rsaCertForSign;
	}

	public X509Certificate getRSACryptCert() {
		return rsaCertForCrypt;
	}

	public X509Certificate getGOSTSignCert() {
		return gostCertForSign;
	}

	public X509Certificate getGOSTCryptCert() {
		return gostCertForCrypt;
	}	
	
	public boolean getRSASignKeyPresent(){
		return rsaKeyForSignPresent;
	}
	
	public boolean getRSACryptKeyPresent(){
		return rsaKeyForCryptPresent;
	}

	public boolean getGOSTSignKeyPresent(){
		return gostKeyForSignPresent;
	}
	
	public boolean getGOSTCryptKeyPresent(){
		return gostKeyForCryptPresent;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return "SKSCardContainer id = " + id + ": [" 
		+ "\n  rsa_sign_cert  = [" + rsaKeyForSignPresent 
				+ "], [" +  print(rsaCertForSign)
				+ "], \n  rsa_keyx_cert  = [" + rsaKeyForCryptPresent 
				+ "], [" + print(rsaCertForCrypt)			
				+ "], \n  gost_sign_cert = [" + gostKeyForSignPresent 
				+ "], [" + print(gostCertForSign)
				+ "], \n  gost_keyx_cert = [" + gostKeyForCryptPresent 
				+ "], [" + print(gostCertForCrypt) 
				+ "] \n  name = ["
				+ name
			+ "] \n]";
	}
	
	private String print(X509Certificate cert){
		// Shows NO CERT for an absent certificate and the subject distinguished name otherwise.
		return (cert == null)? "NO CERT" : cert.getSubjectDN().toString();
	}
	
	private boolean parseKeyPresent(byte[] crt){
		return (crt != null);
	}
	
	private X509Certificate parseCertificate(byte[] crt){
		if(crt == null) return null;
		 
		// Empty input returns null before the parser sees it.
		if(crt.length == 0) return null;
		
		try {
			 
			return CertificateParser.parseCertificate(crt);
		 
		} catch (Exception e) {
			return null;
		} 
	}
}
