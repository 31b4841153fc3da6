/*
 * Context contract passed first to those Engine natives that take one. It bundles error codes and
 * message, a digester handle that can be checked and cleared, and a function-context id.
 */
package com.taltavia.isd.sks.engine;

public interface SKSEngineCtx {
	
	public void setMajorErrCode(long errCode);
	
	public long getMajorErrCode();
	
	public void setMinorErrCode(long errCode);
	
	public long getMinorErrCode();
	
	public void setErrMessage(byte[] errMessage);
	
	public String getErrMessage();

	
	public boolean isDigesterHandleValid();
	
	public void clearDigesterHandle();
	
	public void setDigesterHandle(long digester);
	
	public long getDigesterHandle();
	
	
	public void setFunCtxId(long fun_ctx_id);
	
	public long getFunCtxId();
	
	
	public void clean();
}
