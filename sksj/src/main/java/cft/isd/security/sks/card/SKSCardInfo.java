/*
 * Builds a snapshot of one card from raw values. Byte arrays become strings, and integer codes
 * become SKS_CARD_PROD_TYPE, SKS_CARD_APP_TYPE and a list of certificate types. The SafeTouch
 * bytes become a grouped hex string. Everything is computed once in the constructor; the getters
 * only return stored fields, and the raw serial arrays are returned by reference.
 */
package cft.isd.security.sks.card;

import cft.isd.security.sks.consts.SKS_CERT_TYPE;

import com.taltavia.isd.sks.security.consts.SKS_CARD_APP_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.tools.binary.Hex;

import java.util.List;

public class SKSCardInfo {
	private byte[] serial;
	private byte[] auxSerial;
	private SKS_CARD_PROD_TYPE id;
	private SKS_CARD_APP_TYPE type;
	private List<SKS_CERT_TYPE> certExistenceList;
	
	private String serialNumber;
	private String auxSerialNumber;
	private String reader;
	private String label;
	private int cardTypeIndex;
	
	private int safeTouchIsOn;
	private String safeTouchInfo;
	
	
	private int gostMaxKeyAlg;
	private int gostMaxHashAlg;
	
	public SKSCardInfo (
		byte[] label, 
		byte[] serial, 
		byte[] rdrName, 
		int id, 
		int type,
		int cert_existence_mask,
		int safeTouchIsOn,
		byte[] bSafeTouchInfo,
		byte[] auxSerial,
		int gost_max_key_alg,
		int gost_max_hash_alg) {
		
		// The label, the reader name and the aux serial are decoded with the platform default
		// charset, and a null array for any of them throws NullPointerException.
		this.label = new String(label);
		this.reader = new String(rdrName);
		
		// The serial arrays are stored without copying, so later changes to the caller's arrays
		// show through getSerial and getAUXSerial.
		this.serial = serial;
		this.auxSerial = auxSerial;
		
		this.id = SKS_CARD_PROD_TYPE.getInstance(id);
		this.type = SKS_CARD_APP_TYPE.getInstance(type);
		
		// The mask is expanded into a list of certificate types by
		// SKS_CERT_TYPE.getCertExistenceList.
		this.certExistenceList = SKS_CERT_TYPE.getCertExistenceList(cert_existence_mask);
		this.safeTouchIsOn = safeTouchIsOn;
		
		this.serialNumber = Hex.encodeToString(serial);
		this.auxSerialNumber = new String(auxSerial);
		// cardTypeIndex is the type id of the product enum resolved from the id argument.
		this.cardTypeIndex = this.id.getTypeId();
		
		this.safeTouchInfo = convertSTInfo(bSafeTouchInfo);
		
		this.gostMaxKeyAlg = gost_max_key_alg;
		this.gostMaxHashAlg = gost_max_hash_alg;
	}

	public byte[] getSerial() {
		return serial;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public byte[] getAUXSerial() {
		return auxSerial;
	}

	public String getAUXSerialNumber() {
		return auxSerialNumber;
	}

	public SKS_CARD_PROD_TYPE getProdType() {
		return id;
	}

	public SKS_CARD_APP_TYPE getAppType() {
		return type;
	}

	public int getCardTypeIndex() {
		return cardTypeIndex;
	}

	public String getReaderName() {
		return reader;
	}
	
	public String getCardLabel() {
		return label;
	}

	/**
	 * Returns the raw integer flag as passed in, not a boolean.
	 */
	public int isSafeTouchPresent() {
		return safeTouchIsOn;
	}

	public String getSafeTouchInfo() {
		return safeTouchInfo;
	}

	public int getGostMaxKeyAlg() {
		return gostMaxKeyAlg;
	}

	public int getGostMaxHashAlg() {
		return gostMaxHashAlg;
	}

	public List<SKS_CERT_TYPE> getCertsExistenceList(){
		return certExistenceList;
	}
	
	@Override
	public String toString(){
		return "SKSCardInfo: ["
			+ "\n  card reader = ["   + reader + "]" 
			+ ", \n  card type index = [" + cardTypeIndex + "]"
			+ ", \n  app type index = [" + type.getTypeId() + "]"
			+ ", \n  serial number = [" + serialNumber + "]"
			+ ", \n  AUX serial = [" + auxSerialNumber + "]"
			+ ", \n  label = ["    + label + "]"
			+ ", \n  isSafeTouchPresent = ["    + safeTouchIsOn + "]"
			+ ", \n  safeTouchInfo = ["    + safeTouchInfo + "]"
			+ " \n  certExistenceList = [" + certExistenceList + "]"
			+ " \n  gostMaxKeyAlg = [" + gostMaxKeyAlg + "]"
			+ " \n  gostMaxHashAlg = [" + gostMaxHashAlg + "]"
			+ " \n]";			
	}
	
	// Splits the hex-encoded SafeTouch info into comma-separated groups
	private String convertSTInfo(byte[] info){
		// A string shorter than 20 characters comes back unsplit. From 20 characters on, the first
		// 20 are cut into groups of 6, 6, 2 and 6 and the rest is dropped, so A1B2C3D4E5F60718293A
		// gives A1B2C3,D4E5F6,07,18293A.
		String stInfo = Hex.encodeToString(info);
		
		if(stInfo.length() < 20) return stInfo;
		
		return stInfo.substring(0, 6) + "," + stInfo.substring(6, 12) + "," + stInfo.substring(12, 14) + "," + stInfo.substring(14, 20);
	}
}
