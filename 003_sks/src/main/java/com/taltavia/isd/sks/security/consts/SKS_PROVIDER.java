package com.taltavia.isd.sks.security.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * Список типов провайдеров. Как правило, каждый провайдер ассоциирован с определеным средством криптографии.
 */
public enum SKS_PROVIDER {
	
	GPK_RSA("FTCGPK_RSA_SKS", "SksFtcgpkRSA", "FTC GPK (Gemplus RSA) provider used by SKS", 0),
	CPRO("CPRO_SKS", "SksCryptoPro", "CryptoPro provider used by SKS", 1),
	MS_RSA("MSRSA_SKS", "SksMSCAPI", "Microsoft Crypto API provider used by SKS", 2),
	CPRO1("CPRO1_SKS", "SksCryptoPro1", "CryptoPro1 provider used by SKS", 3),
	CPRO2("CPRO2_SKS", "SksCryptoPro2", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	CPRO2_I("CPRO2_I_SKS", "SksCryptoPro2FirstKind", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	CPRO2_II("CPRO2_II_SKS", "SksCryptoPro2SecondKind", "Crypto-PRO GOST 2001 provider used by SKS", 4),
	BCR("BCR_SKS", "SksBicrypt", "Bicrypt provider used by SKS", 5),
	MSGPRO("MSGPRO_SKS", "SksMessagePro", "MessagePro provider used by SKS", 6),
	VIPNET("VIPNET_SKS", "SksVipNet", "VipNet provider used by SKS", 7),
	GPK_GOST("FTCGPK_GOST_SKS", "SksFtcgpkGOST", "FTC GPK GOST Crypto-PRO compatible provider used by SKS", 8),
	BASIS2K("BASIS2K_SKS", "SksBASIS2K", "BASIS2K provider used by SKS", 9),
	UKR("UKR_SKS", "SksUKR", "UniCrypt provider used by SKS", 10),
	SUN("SUN_SKS", "SksSun", "The SUN (java implementation) provider used by SKS", 11);

	private final String mnemonic;
	private final String name;
	private final String info;
	private final int id;
	
	private static Map<Integer, SKS_PROVIDER> idTypeMap = new HashMap<>();

	static {
		for (SKS_PROVIDER e: SKS_PROVIDER.values()) {
			if (!idTypeMap.containsKey(e.getId())) idTypeMap.put(e.getId(), e);
		}
	}

	private SKS_PROVIDER(String mnemonics, String name, String info, int id) {
		this.mnemonic = mnemonics;
		this.name = name;
		this.info = info;
		this.id = id;
	}

	/**
	 * Получить внутреннее имя, под которым зарегистрирован провайдер в JCE
	 * @return JCE-имя 
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Получить строку с описанием провайдера
	 * @return строка с информацией о проивайдере 
	 */
	public String getInfo() {
		return info;
	}
	
	/**
	 * Получить мнемоническое имя для используемого криптонитью API-СКЗИ
	 * @return мнемоническое имя API-СКЗИ 
	 */
	public String getMnemonic() {
		return mnemonic;
	}
	
	/**
	 * Получить спецификатор для типа провайдера
	 * @return числовой спецификатор
	 */
	public int getId() {
		return id;
	}

	public static SKS_PROVIDER getInstance(int id, int keyCarrier) {
		if (!idTypeMap.containsKey(id)) {
			throw new IllegalArgumentException(String.format("There are no registered provider with such id: %d", id));
		}
		if (id == 4) {
			switch (keyCarrier) {
				case 1:
					return CPRO2_I;
				case 2:
					return CPRO2_II;
				default:
					return CPRO2;
			}
		}
		return idTypeMap.get(id);
	}
}
