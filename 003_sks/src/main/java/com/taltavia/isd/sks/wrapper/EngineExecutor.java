package com.taltavia.isd.sks.wrapper;

import com.taltavia.isd.sks.engine.SKSEngineCtx;

import org.apache.log4j.Logger;

class EngineExecutor {
  private static final Logger logger = Logger.getLogger(EngineExecutor.class);

  static void execute(SKSEngineCtx ctx, Executor executor) throws EngineException {
    ctx.clean();
    int ret_val;

    try {
      ret_val = executor.execute();
    } catch (Throwable th) { // Java Exception
      logger.error("execute error - " + th.getClass() + ": " + th.getLocalizedMessage());
      throw th;
    }
    if (ret_val == 0) // Success operation
      return;
    String text = ctx.getErrMessage();
    String code = String.format("(%d)=%d.%d", ret_val, ctx.getMajorErrCode(), ctx.getMinorErrCode());
    logger.error(getError("ERROR", code, text));
    switch (ret_val) {
      case 1000:
        throw new EngineException.OperationCanceledException();
      case 5:
        throw new EngineException.UnrecoveryKeyException(getError("ERR_UNRECOVERY_KEY", code, text));
      case 1011:
        throw new EngineException.NoKeyException(getError("ERR_KEY_NONE", code, text));
      case 1022:
        throw new EngineException.CertExpiredException(getError("ERR_CERT_EXPIRED", code, text));
      case 1101:
        throw new EngineException.CertChainBuildException(getError("ERR_CRYPT_E_NOT_FOUND", code, text));
      case 3:
        String msg = getError("ERR_VB_GSS", code, text);
        if (ctx.getMajorErrCode() == -2146893811L)
          throw new EngineException.NoKeyException(msg);
        else if (ctx.getMajorErrCode() == -2146885628L)
          throw new EngineException.CertChainBuildException(msg);
        else
          throw new EngineException(msg);
      case 1100:
        throw new EngineException.InvalidPasswordException(getError("ERR_INVALID_PASSWORD", code, text));
      case 1:
        throw new EngineException(getError("ERR_INTERNAL", code, text));
      case 2:
        throw new EngineException(getError("ERR_JNI", code, text));
      case 4:
        throw new EngineException(getError("ERR_SYSTEM", code, text));
      case 1014:
        throw new EngineException(getError("ERR_GPK", code, text));
      case 1005:
        throw new EngineException(getError("ERR_BAD_SIGNATURE", code, text));
      case 6:
        throw new EngineException(getError("ERR_VB_GPK", code, text));
      default:
        throw new EngineException(getError("ERR_UNKNOWN", code, text));
    }
  }

  private static String getError(String type, String code, String text) {
    String error = String.format("%s {%s%s}", text, type, code);
    return String.format("sks engine get error (%s)", error);
  }

  @FunctionalInterface
  interface Executor {
    int execute();
  }

}
