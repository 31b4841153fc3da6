package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

public enum SKS_CARD_APP_TYPE	{
	// Smart-Card types.
	CARD_UNKNOWN(0, "unknown smart-card type"),      // Unknown smart-card type.
	CARD_GPK(1, "GPK smart-card type"),

	CARD_ETOKEN(2, "e-token smart-card type"),        // ROSEN Aladdin e-Token PRO.
	CARD_MULTISOFT(3, "multisoft smart-card type"),   // MultiSoft MS_KEY K.
	
	CARD_GPK_V2(4, "GPK v2 smart-card type"),
	CARD_ETOKEN_GOST(5, "e-token GOST smart-card type"),  // ROSEN Aladdin e-Token GOST.
	
	CARD_ETOKEN_PRO(6, "e-token PRO smart-card type"),    // Aladdin e-Token PRO.
	CARD_ETOKEN_RUTOKEN(7, "ruToken smart-card type"),   // Aladdin RuToken.
	
	// Other card types:
	CARD_ESMART(8, "e-smart smart-card type"), // e-smart
	
	CARD_BIFIT_ANGARA(9, "bifit angara smart-card type"),  // BIFIT Angara
	CARD_ESMART_ANGARA(10, "e-smart angara smart-card type"); // ISBC e-smart with installed applet BestService (+Angara)

	private int type_id;
	private String type_name;
	/**
	 * Filled once by the static block below, after all constants exist. Ids must stay unique, or a
	 * later constant replaces an earlier one.
	 */
	private static Map<Integer, SKS_CARD_APP_TYPE> idTypeMap;
	
	static	{
	   	idTypeMap = new HashMap<Integer, SKS_CARD_APP_TYPE>();
    	for (SKS_CARD_APP_TYPE e: values())	{
    		idTypeMap.put(e.getTypeId(), e);
    	}
	}
	
	private SKS_CARD_APP_TYPE(int id, String name)	{
		this.type_id = id;
		this.type_name = name;
	}
	
	public int getTypeId()	{
		return this.type_id;
	}

	public String getTypeName()	{
		return this.type_name;
	}
	
	/**
	 * Maps a numeric id to its constant, e.g. 9 gives CARD_BIFIT_ANGARA. An unknown id such as 11
	 * throws IllegalArgumentException instead of returning null.
	 */
	public static SKS_CARD_APP_TYPE getInstance(int id)	{
		if (!idTypeMap.containsKey(id))	{
			throw new IllegalArgumentException(
					String.format("There are no registered card type with such id: %d", id));
		}

		return idTypeMap.get(id);
	}
	
}
