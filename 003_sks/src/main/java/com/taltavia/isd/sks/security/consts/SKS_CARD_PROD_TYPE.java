package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Типы производителей смарт-карт
 */
public enum SKS_CARD_PROD_TYPE {
	
	CARD_TYPE_OBERTHUR_3_6(0),// обертюр 3.6
	CARD_TYPE_OBERTHUR_5_X(1),// обертюр 5.x
	CARD_TYPE_OBERTHUR_7_0(2),// обертюр 7.0
	CARD_TYPE_MSKEY(3),
	CARD_TYPE_JCOP_2_X(4),
	CARD_TYPE_ETOKEN_GOST(5),
	CARD_TYPE_MSKEY_K(6),
	CARD_TYPE_ETOKEN_PRO(7),
	CARD_TYPE_ETOKEN_RUTOKEN(8),
	CARD_TYPE_SMART_PARK(10),
	CARD_TYPE_ISBC_ESMART(11),
	CARD_TYPE_BIFIT_ANGARA(12);
	
	private int id;

	private static Map<Integer, SKS_CARD_PROD_TYPE> idTypeMap = new HashMap<>();

	static {
		for (SKS_CARD_PROD_TYPE e: SKS_CARD_PROD_TYPE.values()) {
			idTypeMap.put(e.getTypeId(), e);
		}
	}

	private SKS_CARD_PROD_TYPE(int id ) {
		this.id = id;
	}
	
	public int getTypeId() {
		return id;
	}

	public static SKS_CARD_PROD_TYPE getInstance(int id) {
		if (!idTypeMap.containsKey(id)) {
			throw new IllegalArgumentException(String.format("There are no registered card type with such id: %d", id));
		}
		return idTypeMap.get(id);
	}
}
