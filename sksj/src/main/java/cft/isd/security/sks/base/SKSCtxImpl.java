/*
 * Holds every context value in a plain field, set and read through setters and getters with no
 * synchronization. Passwords live in a two-slot array indexed by the signing flag and are copied
 * both on the way in and on the way out. Clearing overwrites the stored characters with zeros.
 * Paths pass through pathChecker unchanged, and the container name is the only value that is
 * validated.
 */
package cft.isd.security.sks.base;

import cft.isd.security.sks.card.SKSCardInfo;

import com.taltavia.isd.sks.engine.EngineCtx;
import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

import java.util.Arrays;

public class SKSCtxImpl implements SKSCtx {
	private String keyStorePath;
	private String extKeyStorePath;  
	private String certStorePath;
	private String containerName;
	
	private boolean keyImported;
	
	private boolean useRegValForExternKey;
	
	/**
	 * The import mode starts as CRYPT_EXPORTABLE until setImportKeyMode replaces it, and null is
	 * accepted.
	 */
	private IMPORT_KEY_MODE importKeyMode = IMPORT_KEY_MODE.CRYPT_EXPORTABLE;
	
	/**
	 * One engine context is created per instance, and getEngineCtx always returns that same
	 * object.
	 */
	private SKSEngineCtx ctx = new EngineCtx();
	
	private SKSCardInfo cardSelector = null;
	
	@Override
	public SKSEngineCtx getEngineCtx() {
		return ctx;
	}

	// Slot 1 holds the signing key store password, slot 0 the other one
	private char[][] keyStorePswd = new char[2][];
	private boolean curKeyToSign;

	
	/**
	 * Maps the flag to a slot: true gives 1 and false gives 0.
	 */
	private static int idxKeyStorePswd(boolean toSign) {
		return toSign? 1 : 0;
	}
	
	@Override
	public void setKeyStorePassword(boolean toSign, char[] pswd) {
		// Stores a clone, so the caller may wipe its own array afterwards without touching the
		// stored copy; null empties the slot.
		keyStorePswd[idxKeyStorePswd(toSign)]	 
					= (pswd == null)? null : pswd.clone();
	}

	@Override
	public char[] getKeyStorePassword(boolean toSign) {
		// Returns a new clone on each call, so changing or wiping the returned array leaves the
		// stored password intact.
		return (keyStorePswd[idxKeyStorePswd(toSign)] == null)?
				null : keyStorePswd[idxKeyStorePswd(toSign)].clone();
	}

	private static void _clearPassword(char[] p){
		if (p != null){
			// Character.MIN_VALUE is the zero character, so every position of the array is
			// overwritten in place.
			Arrays.fill(p, Character.MIN_VALUE);
			p = null;
		}
	}
	
	@Override
	public void clearPassword(boolean toSign) {
		char[] p = keyStorePswd[idxKeyStorePswd(toSign)];
		 
		_clearPassword(p);
	}

	@Override
	public void clearPasswords() {
		for(char[] p : keyStorePswd){
			_clearPassword(p);
		}
	}

	@Override
	public boolean isCurKeyToSign() {
		return curKeyToSign;
	}

	@Override
	public void setCurKeyToSign(boolean toSign) {
		this.curKeyToSign = toSign;
	}

	/**
	 * Returns its argument unchanged, so every path setter stores exactly the value given, null
	 * included.
	 */
	protected static String pathChecker(String s){
		return s;
	}
	
	@Override 
	public void setKeyStorePath(String p) {
		this.keyStorePath = pathChecker(p);
	}

	@Override
	public String getKeyStorePath() {
		return keyStorePath;
	}

	@Override
	public void setCachedKeyStorePath(String p) {
		this.extKeyStorePath = pathChecker(p);	}

	@Override
	public String getCachedKeyStorePath() {
		return extKeyStorePath;
	}

	@Override
	public void setCertStorePath(String p) {
		this.certStorePath = pathChecker(p);
	}

	@Override
	public String getCertStorePath() {
		return certStorePath;
	}
	
	@Override
	public boolean isKeyImported() {
		return keyImported;
	}

	@Override
	public void setKeyImported(boolean isKeyImported) {
		this.keyImported = isKeyImported;
	}

	@Override
	public void setImportKeyMode(IMPORT_KEY_MODE m) {
		this.importKeyMode = m;
	}

	@Override
	public IMPORT_KEY_MODE getImportKeyMode() {
		return importKeyMode;
	}

	@Override
	public String getContainerName() {
		return containerName;
	}

	@Override
	public void setContainerName(String cntName) {
		// Rejects null and the empty string with IllegalArgumentException and leaves any earlier
		// name in place.
		if(cntName == null || cntName.length() == 0) 
			throw new IllegalArgumentException("Container name parameter has illegal value: null or empty");
		
		this.containerName = cntName;
	}

	@Override
	public boolean needUseRegValForCachedKey() {
		return useRegValForExternKey;
	}

	@Override
	public void setUseRegValForCachedKey(boolean need) {
		this.useRegValForExternKey = need;
	}

	@Override
	public SKSCardInfo getCurrentCardSelector() {
		return cardSelector;
	}

	@Override
	public void setCurrentCardSelector(SKSCardInfo selector) {
		this.cardSelector = selector;
	}
}
