package cft.isd.ui.view.api;

import java.util.Date;

/** Сведения о сертификате подписанта */
public interface CertificateInfo {

	String getSubjectCN();

	/** 0 - действителен, иначе нет */
	int getStatusId();

	String getSubjectDN();

	String getIssuerDN();

	Date getDateFrom();

	Date getDateTo();

	String getVersion();

	String getSerial();

	String getSignatureAlgorithm();

	String getPublicKeyAlgorithm();

	String getPublicKeyLength();

	String getPublicKey();

	String getSubjectKeyId();

	String getFingerPrintAlgorithm();

	String getFingerPrint();

	String getCftCAStamp();
}
