package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

public enum SKS_PROVIDER {
	// FTC GPK (Gemplus RSA) provider.
	GPK_RSA("FTCGPK_RSA_SKS", "SksFtcgpkRSA", "FTC GPK (Gemplus RSA) provider used by SKS", 0),

	// CryptoPro provider.
	CPRO("CPRO_SKS", "SksCryptoPro", "CryptoPro provider used by SKS", 1),

	// Microsoft Crypto API provider.
	MS_RSA("MSRSA_SKS", "SksMSCAPI", "Microsoft Crypto API provider used by SKS", 2),

	// CryptoPro1 provider.
	CPRO1("CPRO1_SKS", "SksCryptoPro1", "CryptoPro1 provider used by SKS", 3),

	// Crypto-PRO GOST 2001 provider for any other type of key carrier.
	CPRO2("CPRO2_SKS", "SksCryptoPro2", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	
	// Crypto-PRO GOST 2001 provider for first type of key carrier.
	CPRO2_I("CPRO2_I_SKS", "SksCryptoPro2FirstKind", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	
	// Crypto-PRO GOST 2001 provider for second type of key carrier.
	CPRO2_II("CPRO2_II_SKS", "SksCryptoPro2SecondKind", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	
	// Crypto-PRO GOST 2001 provider for third type of key carrier.
	CPRO2_III("CPRO2_III_SKS", "SksCryptoPro2ThirdKind", "Crypto-PRO GOST 2001 provider used by SKS", 4),

	// Bicrypt provider.
	BCR("BCR_SKS", "SksBicrypt", "Bicrypt provider used by SKS", 5),

	// MessagePro provider.
	MSGPRO("MSGPRO_SKS", "SksMessagePro", "MessagePro provider used by SKS", 6),

	// VipNet provider.
	VIPNET("VIPNET_SKS", "SksVipNet", "VipNet provider used by SKS", 7),

	// FTC GPK GOST provider, Crypto-PRO compatible.
	GPK_GOST("FTCGPK_GOST_SKS", "SksFtcgpkGOST", "FTC GPK GOST Crypto-PRO compatible provider used by SKS", 8),

	// BASIS2K provider.
	BASIS2K("BASIS2K_SKS", "SksBASIS2K", "BASIS2K provider used by SKS", 9),

	// UniCrypt provider.
	UKR("UKR_SKS", "SksUKR", "UniCrypt provider used by SKS", 10),

	// Constants for The SUN (java implementation) provider.
	SUN("SUN_SKS", "SksSun", "The SUN (java implementation) provider used by SKS", 11);

	private final String mnemonic;
	private final String name;
	private final String info;
	private final int id;

	/**
	 * Maps each id to the first constant declared with it. Several constants share id 4.
	 */
	private static Map<Integer, SKS_PROVIDER> idTypeMap;
	
	static {
		idTypeMap = new HashMap<Integer, SKS_PROVIDER>();
		for (SKS_PROVIDER e : values()) {
			// Keeps the first constant for a repeated id, so id 4 maps to CPRO2 and the carrier
			// variants never enter the map.
			if (!idTypeMap.containsKey(e.getId())) 
			{
				idTypeMap.put(e.getId(), e);
			}
		}
	}		

	private SKS_PROVIDER(String mnemonic, String name, String info, int id) {
		this.mnemonic = mnemonic;
		this.name = name;
		this.info = info;
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public String getInfo() {
		return this.info;
	}

	public String getMnemonic() {
		return this.mnemonic;
	}
	
	public int getId() {
		return this.id;
	}
	
	/**
	 * keyCarrier matters only for id 4. For any other id it is ignored, e.g. getInstance(8, 2)
	 * gives GPK_GOST.
	 */
	public static SKS_PROVIDER getInstance(int id, int keyCarrier) {
		if (!idTypeMap.containsKey(id)) {
			throw new IllegalArgumentException(String.format(
					"There are no registered provider with such id: %d", id));
		}
		
		// Id 4 is split by key carrier: 1, 2 and 3 give CPRO2_I, CPRO2_II and CPRO2_III. Any other
		// carrier value, including 0, gives CPRO2.
		if (id == 4) {
			switch(keyCarrier)
			{
				case 1:
					return CPRO2_I;
				case 2:
					return CPRO2_II;
				case 3:
					return CPRO2_III;
				default:
					return CPRO2;
			}
		}
		return idTypeMap.get(id);
	}
}
