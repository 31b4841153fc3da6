/*
 * Builds a display and XML record of an X.509 certificate. The static build methods take or parse
 * a certificate and derive every field as text through the private helpers: DN conversion, hex
 * encoding, algorithm name mapping, the SHA-1 fingerprint and extension extraction. The private
 * constructor then only assigns these values. The original certificate is transient and kept for
 * getStatusId, while JAXB writes the derived strings and dates. The CN getters split the stored
 * DNs each time they are called.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.consts.OID_GOST;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.security.sks.utils.dn.DnConvertor;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.utils.UIUtils;

import com.taltavia.isd.sksj.api.ICertInfo;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Информация о сертификате
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertInfo implements ICertInfo, CertificateInfo {
	@XmlElement private String version; // Версия сертификата
	@XmlElement private String serial; // Серийный номер
	@XmlElement private String signatureAlgorithm; // Алгоритм подписи
	@XmlElement private String subjectDN; // Полное имя субъекта
	@XmlElement private String issuerDN; // Полное имя издателя
	@XmlElement private String publicKey; // Публичный ключ

	@XmlElement private String publicKeyAlgorithm; // Алгоритм ключа

	@XmlElement private String publicKeyLength; // Длина публичного ключа
	@XmlElement private String subjectKeyId; // Идентификатор ключа субъекта
	@XmlElement private String fingerPrintAlgorithm; // Алгоритм отпечатка
	@XmlElement private String fingerPrint;  // Отпечаток сертификата
	@XmlElement private String cftCAStamp; // ЦФТ ЕЦ
	@XmlElement private String cert; // Сертификат в base64
	@XmlElement private Date dateFrom; // Действителен с
	@XmlElement private Date dateTo; // Действителен до

	@XmlTransient static final String FINGER_PRINT_ALG = "SHA-1";
	@XmlTransient private X509Certificate x509Certificate; // Исходный сертификат

	public CertInfo() {}

	/* Заполнение информации о сертификате */
	private CertInfo(String subjectDn, String issuerDn, Date dateFrom, Date dateTo, int certVersion, String serialHex, String sgn_alg, String key_alg, int bits, String key,
					 String keyId, String digest, String stamp, X509Certificate x509, String certInBase64) {
		// Numbers are stored as strings, so version 3 becomes "3" and a key length of 2048 becomes
		// "2048".
		version = "" + certVersion;
		serial = serialHex;
		signatureAlgorithm = sgn_alg;
		issuerDN = issuerDn;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		subjectDN = subjectDn;
		publicKey = key;
		publicKeyAlgorithm = key_alg;
		publicKeyLength = "" + bits;
		subjectKeyId = keyId;
		fingerPrintAlgorithm = FINGER_PRINT_ALG;
		fingerPrint = digest;
		cftCAStamp = stamp;
		x509Certificate = x509;
		cert = certInBase64;
	}

	/**
	 * A failure in any helper, such as hashing or encoding, propagates as an exception, and no
	 * object is built.
	 */
	public static CertInfo build(X509Certificate crt) throws Exception {
		return new CertInfo(toFakturaX500Style(crt.getSubjectDN().getName()),
							toFakturaX500Style(crt.getIssuerDN().getName()),
							crt.getNotBefore(), crt.getNotAfter(),
							crt.getVersion(), getCertSerial(crt), getSigAlgName(crt),
							getPublicKeyAlgorithm(crt), getPublicKeyLength(crt), getPublicKey(crt),
							getSubjectKeyId(crt), getCertFingerPrint(crt), getCftCAStamp(crt),
							crt, CertificateParser.getFTCGPKBase64(crt));
	}

	public static CertInfo build(String crt) throws Exception {
		// getBytes uses the platform default charset, so the text must encode correctly under it;
		// the parsed certificate then goes through the other build method.
		X509Certificate cert = CertificateParser.parseCertificate(crt.getBytes());
		return build(cert);
	}

	private static String toFakturaX500Style(String dn) {
		return DnConvertor.toIE(dn);
	}

	/**
	 * toByteArray gives two's complement bytes, so a serial with its top bit set gains a leading
	 * zero byte: serial 128 becomes bytes 00 80 before hex encoding.
	 */
	private static String getCertSerial(X509Certificate cert) throws Exception {
		return (UIUtils.encodeHex(cert.getSerialNumber().toByteArray()));
	}

	private static String getSigAlgName(X509Certificate cert) {
		String alg = cert.getSigAlgName();
		return OID_GOST.getAlgorithm(alg);
	}

	private static String getPublicKeyAlgorithm(X509Certificate cert) {
		String alg = cert.getPublicKey().getAlgorithm();
		return OID_GOST.getAlgorithm(alg);
	}

	/**
	 * RSA keys report the modulus bit count, such as 2048. Any other key type triggers the
	 * ClassCastException and reports the length of the hex text of its encoded key, at two
	 * characters per byte, so a 66-byte encoding gives 132.
	 */
	private static int getPublicKeyLength(X509Certificate cert) throws Exception {
		try {
			return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
		} catch (ClassCastException ex) {
			return UIUtils.encodeHex(cert.getPublicKey().getEncoded()).length();
		}
	}

	private static String getPublicKey(X509Certificate cert) throws Exception {
		return (UIUtils.encodeHex(cert.getPublicKey().getEncoded()));

	}

	private static String getSubjectKeyId(X509Certificate cert) throws Exception {
		byte extension[] = cert.getExtensionValue("2.5.29.14");
		byte extVal[] = null;
		if (extension != null) {
			// The extension value arrives as an outer OCTET STRING around an inner one; dropping
			// four bytes removes both tag and length pairs when each length fits in one byte. If
			// the extension is absent, null is passed to encodeHex.
			extVal = new byte[extension.length - 4];
			System.arraycopy(extension, 4, extVal, 0, extVal.length);
		}
		return (UIUtils.encodeHex(extVal));
	}

	private static String getCertFingerPrint(X509Certificate cert) throws Exception {
		MessageDigest md = MessageDigest.getInstance(FINGER_PRINT_ALG);
		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();
		return UIUtils.encodeHex(digest);
	}

	private static String getCftCAStamp(X509Certificate cert) {
		// Uses the same four-byte unwrapping; the remaining bytes are decoded with the default
		// charset, and an absent extension gives an empty string.
		byte extension[] = cert.getExtensionValue("2.16.840.1.113730.1.13");
		if (extension != null) {
			byte extVal[] = new byte[extension.length - 4];
			System.arraycopy(extension, 4, extVal, 0, extVal.length);
			return new String(extVal);
		}
		return "";
	}

	private String getCN(String dn) {
		// For example, "CN=Test, O=Org" gives "Test", and a DN with no CN part is returned whole.
		// Parts are split only at ", ", so a DN joined by bare commas stays a single part.
		String arr[] = dn.split(", ");
		for (String part : arr) {
			if (part.startsWith("CN=")) {
				return part.substring(3);
			}
		}
		return dn;
	}

	@Override
	public String getSubjectDN() {
		return subjectDN;
	}

	@Override
	public String getIssuerDN() {
		return issuerDN;
	}

	public String getSubjectCN() {
		return getCN(subjectDN);
	}

	public String getIssuerCN() {
		return getCN(issuerDN);
	}

	@Override
	public Date getDateFrom() {
		return dateFrom;
	}

	@Override
	public Date getDateTo() {
		return dateTo;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getSerial() {
		return serial;
	}

	@Override
	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	@Override
	public String getPublicKey() {
		return publicKey;
	}

	@Override
	public String getPublicKeyAlgorithm() {
		return publicKeyAlgorithm;
	}

	@Override
	public String getPublicKeyLength() {
		return publicKeyLength;
	}

	@Override
	public String getSubjectKeyId() {
		return subjectKeyId;
	}

	@Override
	public String getFingerPrintAlgorithm() {
		return fingerPrintAlgorithm;
	}

	@Override
	public String getFingerPrint() {
		return fingerPrint;
	}

	@Override
	public String getCftCAStamp() {
		return cftCAStamp;
	}

    /**
     * Returns 0 when Utils.checkCertificateValidity accepts the stored certificate and 1
     * otherwise. An instance made by the public constructor or by JAXB has no certificate stored
     * here.
     */
    public int getStatusId() {
        return Utils.checkCertificateValidity(x509Certificate) ? 0 : 1;
    }
	@Override
	public String getCert() {
		return cert;
	}
}
