/*
 * Declares card operations: PIN and PUC management, reading the card type, serial number, private
 * key algorithm, certificate presence and card info, listing cards and containers, choosing a card
 * by product type and serial, and choosing or deleting a container.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.consts.PRVKEY_ALGORITHM;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;

import com.taltavia.isd.sks.security.consts.SKS_CARD_APP_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;

import java.util.List;

public interface CardController {
	
	void accept();
	
	void changePIN();
	
	void changePUC();
	
	void unblockPIN(); 

	SKS_CARD_APP_TYPE getCardType(); 
	
	byte[] getSerialNumber(); 
	
	void setLabel(String label); 
	
	boolean isSafeTouch();
	
	PRVKEY_ALGORITHM getPrivateKeyAlgorithm();
	
	List<SKS_CERT_TYPE> getCardCertsExistenceList();
	
	SKSCardInfo getCardInfo();
	
	List<SKSCardContainer> getCardContainers(); 
	
	List<SKSCardContainer> getCryptoProContainers();
	
	void setCardContainer(int index); 
	
	void deleteCardContainer(int id, int flags);
	
	List<SKSCardInfo> getCardsInfoList();
	
	void setCardByHandle(SKS_CARD_PROD_TYPE id, String serial);
}
