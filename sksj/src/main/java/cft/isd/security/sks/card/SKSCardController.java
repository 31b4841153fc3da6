/*
 * Implements CardController by forwarding each call to a static method of EngineWrapper; the class
 * has no fields of its own, so all instances behave alike. Only two methods do more than pass
 * values through: isSafeTouch turns an integer into a boolean, and getPrivateKeyAlgorithm wraps an
 * integer in PRVKEY_ALGORITHM.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.consts.PRVKEY_ALGORITHM;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;

import com.taltavia.isd.sks.security.consts.SKS_CARD_APP_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.util.List;

public final class SKSCardController implements CardController {
	 
	@Override
	public void accept() {
		EngineWrapper.acceptCard();
	}
		
	@Override
	public void changePIN(){
		EngineWrapper.changeCardPIN();
	}
	
	@Override
	public void changePUC(){
		EngineWrapper.changeCardPUC();
	}
	
	@Override
	public void unblockPIN(){
		EngineWrapper.unblockCardPIN();
	}

	@Override
	public SKS_CARD_APP_TYPE getCardType() {
		return EngineWrapper.getCardType();
	}

	@Override
	public byte[] getSerialNumber() {
		return EngineWrapper.getCardSerial();
	}
	
	@Override
	public void setLabel(String label){
		EngineWrapper.setCardLabel(label);
	}
	
	@Override
	public boolean isSafeTouch() {
		// Any nonzero value counts as SafeTouch present, not only 1.
		return EngineWrapper.isSafeTouch() != 0;
	}

	@Override
	public PRVKEY_ALGORITHM getPrivateKeyAlgorithm(){
		// The engine's GOST private key algorithm code is mapped to an enum value by
		// PRVKEY_ALGORITHM.getInstance.
		return PRVKEY_ALGORITHM.getInstance(EngineWrapper.getPrivateKeyGostAlg());
	}

	@Override
	public List<SKS_CERT_TYPE> getCardCertsExistenceList() {
		return EngineWrapper.getCardCertsExistenceList();
	}

	@Override
	public SKSCardInfo getCardInfo() {
		return EngineWrapper.getCardInfo();
	}

	@Override
	public List<SKSCardContainer> getCardContainers() {
		return EngineWrapper.getCardContainers();
	}

	@Override
	public List<SKSCardContainer> getCryptoProContainers() {
		return EngineWrapper.getCryptoProContainers();
	}

	@Override
	public void setCardContainer(int index) {
		// The index is passed on with no range check in this class.
		EngineWrapper.setCardContainer(index);
	}

	@Override
	public void deleteCardContainer(int id, int flags) {
		// Both the id and the flags go to the engine unchanged.
		EngineWrapper.deleteCardContainer(id, flags);
	}

	@Override
	public List<SKSCardInfo> getCardsInfoList() {
		return EngineWrapper.getCardsInfoList();
	}
	
	@Override
	public void setCardByHandle(SKS_CARD_PROD_TYPE id, String serial) {
		EngineWrapper.setCardByHandle(id, serial);
	}
}
