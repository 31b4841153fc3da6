package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

public enum SKS_CARD_PROD_TYPE	{

	// Constants for CF OBERTHUR JCOP2.1+MSKEY (applet Oberthur 3-6).
	CARD_TYPE_OBERTHUR_3_6(0), 
	
	// Constants for CF OBERTHUR JCOP3 (applet Oberthur 5.X).
	CARD_TYPE_OBERTHUR_5_X(1), 
	
	// Constants for CF OBERTHUR JCOP3 (applet Oberthur v7.0).
	CARD_TYPE_OBERTHUR_7_0(2), 
	
	// Constants for CF OBERTHUR 7816 MS_KEY (applet MSKEY v1.0.).
	CARD_TYPE_MSKEY(3), 
	
	// Constants for CF JCOP 241R2 (applet GPK 2.X).
	CARD_TYPE_JCOP_2_X(4), 
	
	// Constants for CF JCOP 241R2 (applet eToken GOST).
	CARD_TYPE_ETOKEN_GOST(5), 
	
	// Constants for CF OBERTHUR 7816 MS_KEY K (applet MSKEY.Classic v2.02).
	CARD_TYPE_MSKEY_K(6), 
	
	// Constants for CF Aladdin eToken PRO.
	CARD_TYPE_ETOKEN_PRO(7), 
	
	// Constants for CF Aladdin RuToken.
	CARD_TYPE_ETOKEN_RUTOKEN(8), 
	
	// Constants for CF Smart-Park.
	CARD_TYPE_SMART_PARK(10),
	
	// Constants for CF ISBC e.Smart.
	CARD_TYPE_ISBC_ESMART(11),
	
	// Constants for BIFIT Angara.
	CARD_TYPE_BIFIT_ANGARA(12),

	// Constants for CF ISBC e.Smart with installed applet BestService (+Angara)
	CARD_TYPE_ESMART_ANGARA(13);
	
	private int id;
	private static Map<Integer, SKS_CARD_PROD_TYPE> idTypeMap;
	
	static	{
	   	// A duplicate id here would make the later constant replace the earlier one without any
	   	// error.
	   	idTypeMap = new HashMap<Integer, SKS_CARD_PROD_TYPE>();
    	for (SKS_CARD_PROD_TYPE e: values())	{
    		idTypeMap.put(e.getTypeId(), e);
    	}
	}
	
	private SKS_CARD_PROD_TYPE(int id)	{
		this.id = id;
	}
	
	public int getTypeId()	{
		return this.id;
	}
	
	/**
	 * Ids are not contiguous: no constant uses 9, so getInstance(9) throws
	 * IllegalArgumentException. Any id above 13 or below 0 throws too.
	 */
	public static SKS_CARD_PROD_TYPE getInstance(int id)	{
		if (!idTypeMap.containsKey(id))	{
			throw new IllegalArgumentException(
					String.format("There are no registered card type with such id: %d", id));
		}

		return idTypeMap.get(id);
	} 
}
