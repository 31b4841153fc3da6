package cft.isd.ui.view.api;

import com.taltavia.isd.sksj.api.ICertInfo;

/** Сведения о сертификате подписанта */
public interface CertificateInfo extends ICertInfo {

	/**
	 * Shown in bold in the signature tab, after HTML escaping.
	 */
	String getSubjectCN();

	/** 0 - действителен, иначе нет */
	int getStatusId();
}
