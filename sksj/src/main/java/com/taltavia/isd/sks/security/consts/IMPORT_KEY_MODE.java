package com.taltavia.isd.sks.security.consts;

/**
 * Callers may resolve constants by name, so renaming one changes the values valueOf accepts.
 */
public enum IMPORT_KEY_MODE {
	/**
	 * Exportable key import mode. 
	 */
	CRYPT_EXPORTABLE,
	
	/**
	 * Non-exportable key import mode.
	 */
	CRYPT_NOT_EXPORTABLE,
	
	/**
	 * Key protected by password import mode.
	 */
	CRYPT_USER_PROTECTED;
}
