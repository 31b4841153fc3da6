package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Типы приложений для типов смарт-карт
 */
public enum SKS_CARD_APP_TYPE { 
	
	CARD_UNKNOWN(0, "unknown smart-card type"),
	CARD_GPK(1, "GPK smart-card type"),
	CARD_ETOKEN(2, "e-token smart-card type"),
	CARD_MULTISOFT(3, "multisoft smart-card type"),
	CARD_GPK_V2(4, "GPK v2 smart-card type"),
	CARD_ETOKEN_GOST(5, "e-token GOST smart-card type"),
	CARD_ETOKEN_PRO(6, "e-token PRO smart-card type"),
	CARD_ETOKEN_RUTOKEN(7, "ruToken smart-card type"),
	CARD_ESMART(8, "e-smart smart-card type"),
	CARD_ANGARA(9, "bifit angara smart-card type");

	private int type_id;
	private String type_name;

	private static Map<Integer, SKS_CARD_APP_TYPE> idTypeMap = new HashMap<>();
	static {
		for (SKS_CARD_APP_TYPE e: SKS_CARD_APP_TYPE.values()) {
			idTypeMap.put(e.getTypeId(), e);
		}
	}
	
	private SKS_CARD_APP_TYPE(int id, String name) {
		type_id = id;
		type_name = name;
	}
	
	public int getTypeId() {
		return type_id;
	}

	public String getTypeName() {
		return type_name;
	}

	public static SKS_CARD_APP_TYPE getInstance(int id) {
		if (!idTypeMap.containsKey(id)) {
			throw new IllegalArgumentException(String.format("There are no registered card type with such id: %d", id));
		}
		return idTypeMap.get(id);
	}
}
