/*
 * Declares a mutable context that carries the key store, cached key store and certificate store
 * paths, two key store passwords picked by a signing flag, the key import mode and whether a key
 * was imported, a container name and the currently selected card, next to an engine context
 * object.
 */
package cft.isd.security.sks.base;

import cft.isd.security.sks.card.SKSCardInfo;

import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

public interface SKSCtx {
     
	SKSEngineCtx getEngineCtx(); 
	
	void setKeyStorePath(String path); 
	
	String getKeyStorePath(); 
	
	void setCachedKeyStorePath(String path); 
	
	String getCachedKeyStorePath(); 
	
	void setCertStorePath(String path);
	
	String getCertStorePath();
	 
	void setKeyStorePassword(boolean toSign, char[] pswd); 
	 
	char[] getKeyStorePassword(boolean forSign); 
	
	void clearPassword(boolean forSign);
	 
	void clearPasswords(); 
	 
	void setCurKeyToSign(boolean val);
	
	boolean isCurKeyToSign();
	
	void setUseRegValForCachedKey(boolean need);
	
	boolean needUseRegValForCachedKey();
	
	void setImportKeyMode(IMPORT_KEY_MODE m);
	
	IMPORT_KEY_MODE getImportKeyMode();
	
	void setKeyImported(boolean isKeyImported);
	
	boolean isKeyImported(); 
	
	void setContainerName(String cntName);
	
	String getContainerName(); 
	
	void setCurrentCardSelector(SKSCardInfo selector);
	
	SKSCardInfo getCurrentCardSelector(); 
}
