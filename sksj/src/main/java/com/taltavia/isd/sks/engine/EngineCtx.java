/*
 * Plain holder for the per-call state that Engine natives receive: major and minor error codes, an
 * error message, a digester handle with its own validity flag, and a function-context id.
 */
package com.taltavia.isd.sks.engine;

public class EngineCtx implements SKSEngineCtx {
	
	private long majorErrCode;
	private long minorErrCode;
	private String errMessage;
	
	private long digesterHandle;
	private long funCtxId;
	
	private boolean digesterHandleValid;

	@Override
	public void setMajorErrCode(long errCode) {
		this.majorErrCode = errCode;
	}

	@Override
	public long getMajorErrCode() {
		return majorErrCode;
	}

	@Override
	public void setMinorErrCode(long errCode) {
		this.minorErrCode = errCode;
	}

	@Override
	public long getMinorErrCode() {
		return minorErrCode;
	}

	@Override
	public void setErrMessage(byte[] errMessage) {
		// The bytes become text in the platform default charset, and null clears the message.
		this.errMessage = (errMessage == null) ? null : new String(errMessage);
	}

	@Override
	public String getErrMessage() {
		return errMessage;
	}

	@Override
	public boolean isDigesterHandleValid() {
		return digesterHandleValid;
	}

	@Override
	public void clearDigesterHandle() {
		digesterHandle = 0;
		digesterHandleValid = false;
	}
	
	@Override
	public void setDigesterHandle(long handle) {
		this.digesterHandle = handle;
		// Validity is kept in the flag, not in the handle value, so a handle of 0 set here still
		// counts as valid.
		this.digesterHandleValid = true;
	}

	@Override
	public long getDigesterHandle() {
		return digesterHandle;
	}

	@Override
	public void setFunCtxId(long p_funCtxId) {
		this.funCtxId = p_funCtxId;
	}

	@Override
	public long getFunCtxId() {
		return funCtxId;
	}
	
	@Override
	public void clean() {
		majorErrCode = 0;
		minorErrCode = 0;
		errMessage = null;
	}
}
