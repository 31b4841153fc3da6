/*
 * Declares the JNI entry points of a native security engine and the integer codes they use: error
 * values, provider, card-family and card-type indexes, key, hash and certificate flags, and slot
 * positions in card and container records. All methods are static natives, and most take an
 * SKSEngineCtx first and return an int. Other results come back through array and
 * ByteArrayOutputStream parameters, the only ones a callee can fill, since Java passes primitives
 * and references by value.
 */
package com.taltavia.isd.sks.engine;

import java.io.ByteArrayOutputStream;

public final class Engine {
	
	public static final String SKS_LAYER = "sks-layer";

	public static final int COMPATIBLE_VERSION = 0x000D;

// SUCCESS	
	public static final int SUCCESS = 0;

// TYPICAL ERRORS
	public static final int ERR_UNKNOWN = -1;
	/**
	 * SUCCESS is zero and ERR_UNKNOWN is the only negative code; the internal errors here run 1 to
	 * 6, well below the non-contiguous range that starts at ERR_CANCELLED.
	 */
	public static final int ERR_INTERNAL = 0x00000001;
	public static final int ERR_JNI = 0x00000002;
	public static final int ERR_VB_GSS = 0x00000003;
	public static final int ERR_SYSTEM = 0x00000004;
	public static final int ERR_UNRECOVERY_KEY = 0x00000005;
	public static final int ERR_VB_GPK = 0x00000006;

	public static final int ERR_CANCELLED = 0x000003E8;
	public static final int ERR_BAD_SIGNATURE = 0x000003ED;
	public static final int ERR_KEY_NONE = 0x000003F3;
	public static final int ERR_GPK = 0x000003F6;
	public static final int ERR_CERT_EXPIRED = 0x000003FE;
	public static final int ERR_INVALID_PASSWORD = 0x0000044C;

	public static final int ERR_CRYPT_E_NOT_FOUND = 0x0000044D;

// LANGUAGES
	public static final int FLAG_LANG_RU = 0;
	public static final int FLAG_LANG_EN = 1;

// PROVIDERS
	public static final int IDX_PROVIDER_FTCGPK_RSA = 0;
	/**
	 * Provider indexes are contiguous from 0 to 11; the FLAG_PROVIDER_INIT pair below is a
	 * separate 0/1 choice, not an index.
	 */
	public static final int IDX_PROVIDER_CPRO = 1;
	public static final int IDX_PROVIDER_MS_RSA = 2;
	public static final int IDX_PROVIDER_CPRO1 = 3;
	public static final int IDX_PROVIDER_CPRO2 = 4;
	public static final int IDX_PROVIDER_BCR = 5;
	public static final int IDX_PROVIDER_MSGPRO = 6;
	public static final int IDX_PROVIDER_VIPNET = 7;
	public static final int IDX_PROVIDER_FTCGPK_GOST = 8;
	public static final int IDX_PROVIDER_BASIS2K = 9;
	public static final int IDX_PROVIDER_UKR = 10;
	public static final int IDX_PROVIDER_SUN_RSA = 11;

	public static final int FLAG_PROVIDER_INIT_FOR_SIGN = 0;
	public static final int FLAG_PROVIDER_INIT_FOR_VERIFY = 1;

// KEYS

	public static final int FLAG_CRYPT_EXPORTABLE = 0;
	/**
	 * These three are sequential values, not distinct bits: OR-ing NOT_EXPORTABLE (1) with
	 * USER_PROTECTED (2) gives 3, which no constant here names.
	 */
	public static final int FLAG_CRYPT_NOT_EXPORTABLE = 1;
	public static final int FLAG_CRYPT_USER_PROTECTED = 2;

	public static final int FLAG_KEY_TO_ENCRYPT = 0;
	public static final int FLAG_KEY_TO_SIGN = 1;

	/**
	 * Sizes are not numbered in size order: 4096 is 2 and 2048 is 3.
	 */
	public static final int FLAG_KEY_SIZE_BY_ROOT_CERT = 0;
	public static final int FLAG_KEY_SIZE_1024 = 1;
	public static final int FLAG_KEY_SIZE_4096 = 2;
	public static final int FLAG_KEY_SIZE_2048 = 3;

	/**
	 * This GOST set reuses the values 0 to 3 of the set above, so a bare 2 means 4096 there and
	 * GOST2012_256 here; which set applies has to be known from context.
	 */
	public static final int FLAG_KEY_SIZE_DEF = 0;
	public static final int FLAG_KEY_SIZE_GOST2001_256 = 1;
	public static final int FLAG_KEY_SIZE_GOST2012_256 = 2;
	public static final int FLAG_KEY_SIZE_GOST2012_512 = 3;

	public static final int FLAG_KEY_SINGLE = 0; 
	public static final int FLAG_KEY_PARED = 1;

	/**
	 * Hash indexes 0 to 2 follow the same GOST2001-256, 2012-256, 2012-512 order as the GOST key
	 * sizes 1 to 3 above, offset by one.
	 */
	public static final int IDX_HASH_GOST2001_256 = 0;
	public static final int IDX_HASH_GOST2012_256 = 1;
	public static final int IDX_HASH_GOST2012_512 = 2;

	public static final int IDX_I_PRVKEY_RSA = 0;
	public static final int IDX_I_PRVKEY_GOST2001 = 1;
	public static final int IDX_I_PRVKEY_GOST2012_32 = 2;
	public static final int IDX_I_PRVKEY_GOST2012_64 = 3;

// CARDS
	
	public static final int IDX_CARD_FAMILY_UNKNOWN = 0;
	/**
	 * Card families and the card types below are separate numberings that only partly line up:
	 * eToken GOST is 5 in both, but eToken Pro is family 6 and type 7, so the two must not be
	 * interchanged.
	 */
	public static final int IDX_CARD_FAMILY_GPK = 1;
	public static final int IDX_CARD_FAMILY_ETOKEN = 2;
	public static final int IDX_CARD_FAMILY_MULTISOFT = 3;
	public static final int IDX_CARD_FAMILY_GPK_V2 = 4;
	public static final int IDX_CARD_FAMILY_ETOKEN_GOST = 5;
	public static final int IDX_CARD_FAMILY_ETOKEN_PRO = 6;
	public static final int IDX_CARD_FAMILY_ETOKEN_RUTOKEN = 7;
	public static final int IDX_CARD_FAMILY_ESMART = 8;
	public static final int IDX_CARD_FAMILY_BIFIT_ANGARA = 9;
	public static final int IDX_CARD_FAMILY_ESMART_ANGARA = 10;

	public static final int IDX_CARD_TYPE_OBERTHUR_3_6 = 0;
	public static final int IDX_CARD_TYPE_OBERTHUR_5_X = 1;
	public static final int IDX_CARD_TYPE_OBERTHUR_7_0 = 2;
	public static final int IDX_CARD_TYPE_MSKEY = 3;
	public static final int IDX_CARD_TYPE_JCOP_2_X = 4;
	public static final int IDX_CARD_TYPE_ETOKEN_GOST = 5;
	public static final int IDX_CARD_TYPE_MSKEY_K = 6;
	public static final int IDX_CARD_TYPE_ETOKEN_PRO = 7;
	public static final int IDX_CARD_TYPE_ETOKEN_RUTOKEN = 8;
	public static final int IDX_CARD_TYPE_FILE_SYSTEM = 9;
	public static final int IDX_CARD_TYPE_SMART_PARK = 10;
	public static final int IDX_CARD_TYPE_ISBC_ESMART = 11;
	public static final int IDX_CARD_TYPE_BIFIT_ANGARA = 12;
	public static final int IDX_CARD_TYPE_ESMART_ANGARA = 13;

	/**
	 * Each certificate kind is its own power of two, so kinds combine with OR and are tested with
	 * AND: RSA_SIG | GST_SIG is 5, and 5 & IDX_CERT_GST_CRY is 0.
	 */
	public static final int IDX_CERT_RSA_SIG = 1;
	public static final int IDX_CERT_RSA_CRY = 2;
	public static final int IDX_CERT_GST_SIG = 4;
	public static final int IDX_CERT_GST_CRY = 8;
	public static final int IDX_CERT_BCR_SIG = 16;	

	/**
	 * Slot positions in a five-entry per-card record whose length is SIZE_CARD_INFO_LSR; adding a
	 * slot means raising that size.
	 */
	public static final int ITEM_CARD_LABEL = 0;
	public static final int ITEM_CARD_SERIAL = 1;
	public static final int ITEM_CARD_READER = 2;
	public static final int ITEM_CARD_SAFETOUCH_INFO = 3;
	public static final int ITEM_CARD_AUX_SERIAL = 4;

	public static final int SIZE_CARD_INFO_LSR = 5;

 	/**
 	 * Slot positions in a second six-entry per-card record sized by SIZE_CARD_INFO_ITC; its
 	 * positions 0 to 4 share values with the record above but hold different items.
 	 */
 	public static final int ITEM_CARD_ID = 0;
 	public static final int ITEM_CARD_TYPE = 1;
 	public static final int ITEM_CARD_CERT_EXS_MSK = 2;
	public static final int ITEM_CARD_SAFETOUCH_IS_ON = 3;
	public static final int ITEM_CARD_GOST_MAX_KEY_ALG = 4;
	public static final int ITEM_CARD_GOST_MAX_HASH_ALG = 5;

	public static final int SIZE_CARD_INFO_ITC = 6;

	/**
	 * The eleven-slot multi-card record interleaves both per-card records. Label, serial and
	 * reader come first, then id, type and certificate mask, then safetouch info and state, the
	 * auxiliary serial and the two GOST maxima, and 5 + 6 = 11 = SIZE_CARDS_INFO.
	 */
	public static final int ITEM_CARDS_LABEL = 0;
	public static final int ITEM_CARDS_SERIAL = 1;
	public static final int ITEM_CARDS_READER = 2;
	public static final int ITEM_CARDS_ID = 3;
	public static final int ITEM_CARDS_TYPE = 4;
	public static final int ITEM_CARDS_CERT_EXS_MSK = 5;
	public static final int ITEM_CARDS_SAFETOUCH_INFO = 6;
	public static final int ITEM_CARDS_SAFETOUCH_IS_ON = 7;
	public static final int ITEM_CARDS_AUX_SERIAL = 8;
	public static final int ITEM_CARDS_GOST_MAX_KEY_ALG = 9;
	public static final int ITEM_CARDS_GOST_MAX_HASH_ALG = 10;

	public static final int SIZE_CARDS_INFO = 11;

	/**
	 * Container record slots run 0 to 5, and SIZE_CARD_CONTAINER_INFO equals the slot count; slots
	 * 1 to 4 hold one certificate each, in RSA sign, RSA key-exchange, GOST sign, GOST
	 * key-exchange order.
	 */
	public static final int ITEM_CARD_CONTAINER_ID = 0;
	public static final int ITEM_CARD_CONTAINER_RSA_SIGN_CERT = 1;
	public static final int ITEM_CARD_CONTAINER_RSA_KEYX_CERT = 2;
	public static final int ITEM_CARD_CONTAINER_GOST_SIGN_CERT = 3;
	public static final int ITEM_CARD_CONTAINER_GOST_KEYX_CERT = 4;
	public static final int ITEM_CARD_CONTAINERS_NAMES = 5;

	public static final int SIZE_CARD_CONTAINER_INFO = 6;

	public static final int FLAG_CARD_CONTAINER_FTCGPK = 0;
	public static final int FLAG_CARD_CONTAINER_CRYPTOPRO = 1;

	/**
	 * DELETE_ALL is zero, meaning no skip bit is set; each SKIP flag is its own bit, so skipping
	 * both RSA containers is 1 | 2 = 3.
	 */
	public static final int FLAG_CARD_CONTAINER_DELETE_ALL = 0x00000000;
	public static final int FLAG_CARD_CONTAINER_SKIP_DELETE_RSA_SIGN = 0x00000001;
	public static final int FLAG_CARD_CONTAINER_SKIP_DELETE_RSA_KEYX = 0x00000002;
	public static final int FLAG_CARD_CONTAINER_SKIP_DELETE_GOST_SIGN = 0x00000004;
	public static final int FLAG_CARD_CONTAINER_SKIP_DELETE_GOST_KEYX = 0x00000008;

	/**
	 * PIN code kinds start at 1, so 0 is not one of them.
	 */
	public static final int FLAG_PIN_CODE_TYPE_PIN 	= 1;
	public static final int FLAG_PIN_CODE_TYPE_PUK 	= 2;
	public static final int FLAG_PIN_CODE_TYPE_USER = 3;
	public static final int FLAG_PIN_CODE_TYPE_ADMIN = 4;

// operations with cards
	private static final int IDX_CARD_LABELS 		= 0;
	private static final int IDX_CARD_SERIALS 	= 1;
	private static final int IDX_CARD_READERS 	= 2;
	private static final int IDX_CARD_IDS 		= 3;
	private static final int IDX_CARD_TYPES 	= 4;
	private static final int IDX_CARD_CERT_EXS_MSKS 		= 5;
	private static final int IDX_CARD_SAFETOUCH_INFOS 	= 6;
	private static final int IDX_CARD_SAFETOUCH_ISONS 	= 7;
	private static final int IDX_CARD_AUX_SERIALS = 8;
	private static final int IDX_CARD_GOST_MAX_KEY_ALGS = 9;
	private static final int IDX_CARD_GOST_MAX_HASH_ALGS = 10;

	private static final int IDX_CARD_LABEL 	= 0;
	private static final int IDX_CARD_SERIAL 	= 1;
	private static final int IDX_CARD_READER 	= 2;
	private static final int IDX_CARD_SAFETOUCH_INFO 	= 3;
	private static final int IDX_CARD_AUX_SERIAL = 4;

 	private static final int IDX_CARD_ID 		= 0;
 	private static final int IDX_CARD_TYPE 	= 1;
 	private static final int IDX_CARD_CERT_EXS_MSK 	= 2;
	private static final int IDX_CARD_SAFETOUCH_ISON 	= 3;
	private static final int IDX_CARD_GOST_MAX_KEY_ALG	 = 4;
	private static final int IDX_CARD_GOST_MAX_HASH_ALG = 5;

	private static final int IDX_CARD_CONTAINERS_IDS = 0;
	private static final int IDX_CARD_CONTAINERS_RSA_SIGN_CERTS = 1;
	private static final int IDX_CARD_CONTAINERS_RSA_KEYX_CERTS = 2;
	private static final int IDX_CARD_CONTAINERS_GOST_SIGN_CERTS = 3;
	private static final int IDX_CARD_CONTAINERS_GOST_KEYX_CERTS = 4;
	private static final int IDX_CARD_CONTAINERS_NAMES = 5;
	
	public static native int _get_dll_version();
	
	public static native void _set_lang(int lang);

	/**
	 * Log name, log level, base directory and root certificates are passed as raw byte arrays, so
	 * the caller chooses their encoding.
	 */
	public static native int _init(SKSEngineCtx ctx, byte[] funLogName, byte[] funLogLvl, byte[] baseDir, byte[] rootCerts, Object classLoader);

	public static native int _getProviders(SKSEngineCtx ctx, int[] authorized);

	public static native int _setProv(SKSEngineCtx ctx, int idx, byte[] args, int flags);
	
	public static native int _terminateProv(SKSEngineCtx ctx);
	
	/**
	 * The id comes back through the array because a long parameter could not carry it out;
	 * SKSEngineCtx also has a function-context id field.
	 */
	public static native int _getFunCtx(SKSEngineCtx ctx, long[] p_fun_ctx_id);

	public static native int _setFunCtx(SKSEngineCtx ctx, long fun_ctx_id);

	public static native void _ftcgpk_exe_end();

	public static native int _clean(SKSEngineCtx ctx);

	public static native int _clearContainer(SKSEngineCtx ctx);

	public static native int _importKey(SKSEngineCtx ctx, byte[] data, byte[] password, int flags);

	public static native int _exportKey(SKSEngineCtx ctx, int idx, byte[] keyFile, byte[] password, int flags);

	public static native int _genKeyPair(SKSEngineCtx ctx, int flags);

	public static native int _genCertRequest(SKSEngineCtx ctx, int idx);
	
	/**
	 * Subject DN, certificate and OID arrive as raw bytes, and the request is written into the out
	 * stream rather than returned.
	 */
	public static native int _genCertRequestPKCS10(
			SKSEngineCtx ctx, int idx, byte[] subjectDN, byte[] crt, ByteArrayOutputStream out, int flags, byte[] oid);

	public static native int _putCertificate(SKSEngineCtx ctx, byte[] src, boolean[] flags);
	
	public static native int _getCertificate(SKSEngineCtx ctx, int idx, ByteArrayOutputStream dst);
	
	/**
	 * The digest calls share the context, which holds the digester handle and its validity flag on
	 * the Java side.
	 */
	public static native int _updateDigest(SKSEngineCtx ctx, int idx, byte[] src);

	public static native int _calculateDigest(SKSEngineCtx ctx, int idx, byte[] src, ByteArrayOutputStream digest);

	public static native int _resetDigest(SKSEngineCtx ctx);
	
	/**
	 * The signature and the DN information come back through two separate streams.
	 */
	public static native int _sign(SKSEngineCtx ctx, byte[] src, ByteArrayOutputStream sign, ByteArrayOutputStream dnInfo);
	
	/**
	 * The verdict arrives in the boolean array, a channel separate from the int return, so the two
	 * have to be read apart.
	 */
	public static native int _verify(SKSEngineCtx ctx, byte[] data, byte[] sign, byte[] cert, boolean[] result, ByteArrayOutputStream dnInfo, int sigAlg);
	
	public static native int _cms_sign(SKSEngineCtx ctx, int idx, byte[] src, ByteArrayOutputStream out);
	
	public static native int _validateCertificatesChain(SKSEngineCtx ctx, byte[] src, ByteArrayOutputStream out);
	
	public static native int _acceptCard(SKSEngineCtx ctx);
	
	public static native int _changeCardPIN(SKSEngineCtx ctx);
	
	public static native int _changeCardPUC(SKSEngineCtx ctx);
	
	public static native int _unblockCardPIN(SKSEngineCtx ctx);
	
	public static native int _getCardType(SKSEngineCtx ctx, int[] card_type);
	
	public static native int _getCardSerial(SKSEngineCtx ctx, ByteArrayOutputStream serial);
	
	public static native int _putCardLabel(SKSEngineCtx ctx, byte[] label);
	
	public static native int _get_prvkey_flags();
	
	public static native int _getCardCertsExistenceMask(SKSEngineCtx ctx, int[] certs_existence);

	/**
	 * Takes both a byte[][] and an int[], so byte-valued and integer-valued card items travel in
	 * separate arrays.
	 */
	public static native int _getCurrentCardInfo(SKSEngineCtx ctx, byte[][] info, int[] args);	
	
	public static native int _getCardsInfo(SKSEngineCtx ctx, Object[] info);
	
	public static native int _setCardByHandle(SKSEngineCtx ctx, int handle, byte[] card_args);
	
	public static native int _getCardContainers(SKSEngineCtx ctx, int flags, Object[] containers);
	
	public static native int _setCardContainer(SKSEngineCtx ctx, int idx, int flags);
	
	public static native int _deleteCardContainer(SKSEngineCtx ctx, int idx, int flags);
	
	public static native int _getCryptoProInfo(SKSEngineCtx ctx, int[] args);
	
	public static native int _getSysInfo(SKSEngineCtx ctx, int flags, ByteArrayOutputStream info);

}
