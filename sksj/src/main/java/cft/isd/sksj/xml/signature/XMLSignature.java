package cft.isd.sksj.xml.signature;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;

import com.taltavia.isd.sksj.core.SKSJException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/*
 * Интерфейс для наследования классов, инкапсулирующих
 * функционалы работы с подписью.
 */

public interface XMLSignature {	
	/**
	 * Гуртовой метод, отвечающий за процедуру подписывания
	 * документа
	 * @param dataToken
	 * @param key
	 * @param cert
	 * @param isSafeTouchPresent
	 * @param version
	 * @param meaning
	 * @param digestMethodUri
	 * @return String
	 * @throws SKSJException
	 */
	String sign (	DataToken dataToken, 
	             		PrivateKey key,
	             		X509Certificate cert,
	             		boolean isSafeTouchPresent,
	             		String version, 
	             		int meaning,
	             		String digestMethodUri) throws SKSJException;

	/**
	 * Гуртовой метод, отвечающий за верификацию подписи.
	 * @param dataToken
	 * @param resolver
	 * @return boolean
	 * @throws SKSJException
	 */	
	boolean verify (final DataToken dataToken, final DseFileResolver resolver) throws SKSJException;
	
	/**
	 * Геттер для сертификатов
	 */
	X509Certificate[] getCertificates();
	
	/**
	 * Геттер для вложений
	 */	
	AttachmentToken[] getAttachments();
	
	/**
	 * Метод, возвращающий true, если все сертификаты
	 * действительны по сроку
	 * @return boolean
	 */
	boolean isAllCertsValid();
}
