/*
 * Runs one engine call and turns its integer result into a normal return or a typed
 * EngineException. execute clears the context, calls the lambda, and on any result other than
 * Engine.SUCCESS reads the message and the major and minor codes from that same context. It then
 * logs them and throws. The lambda should report its failure through the ctx that was passed in,
 * because the details are read from it afterwards.
 */
package com.taltavia.isd.sks.wrapper;

import com.taltavia.isd.sks.engine.Engine;
import com.taltavia.isd.sks.engine.SKSEngineCtx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EngineExecutor {
    private static final Logger logger = LoggerFactory.getLogger(EngineExecutor.class);

    @FunctionalInterface
    interface Executor {
        int execute();
    }

    static void execute(SKSEngineCtx ctx, Executor executor) throws EngineException {
        // Clears the context first so that a message or code left by an earlier call is not
        // reported for this one.
        ctx.clean();
        int ret_val;
        try {
            ret_val = executor.execute();
        } catch (Throwable e) {
            logger.error("execute error - " + e.getClass() + ": " + e.getLocalizedMessage());
            throw e;
        }
        if (ret_val == Engine.SUCCESS)
            return;

        String text = ctx.getErrMessage();
        // For example, result 5 with major code 7 and minor code 0 gives (5)=7.0.
        String code = String.format("(%d)=%d.%d",
                ret_val, ctx.getMajorErrCode(), ctx.getMinorErrCode());

        // Each failed result is logged here once, before the switch picks the exception type.
        logger.error(getError("ERROR", code, text));

        switch (ret_val) {
            case Engine.ERR_INTERNAL: {
                String msg = getError("ERR_INTERNAL", code, text);
                throw new EngineException(msg);
            }

            case Engine.ERR_JNI: {
                String msg = getError("ERR_JNI", code, text);
                throw new EngineException(msg);
            }

            case Engine.ERR_VB_GSS: {
                String msg = getError("ERR_VB_GSS", code, text);
                // For ERR_VB_GSS, two specific major codes choose NoKeyException and
                // CertChainBuildException. Any other major code gets a plain EngineException.
                if (ctx.getMajorErrCode() == -2146893811L)
                    throw new EngineException.NoKeyException(msg);
                else if (ctx.getMajorErrCode() == -2146885628)
                    throw new EngineException.CertChainBuildException(msg);
                else
                    throw new EngineException(msg);
            }

            case Engine.ERR_VB_GPK: {
                String msg = getError("ERR_VB_GPK", code, text);
                // Major code 1223 becomes OperationCanceledException, whose fixed message leaves
                // out msg. That detail survives only in the log line above.
                if (ctx.getMajorErrCode() == 1223L)
                    throw new EngineException.OperationCanceledException();
                else
                    throw new EngineException(msg);
            }
            case Engine.ERR_KEY_NONE: {
                String msg = getError("ERR_KEY_NONE", code, text);
                throw new EngineException.NoKeyException(msg);
            }

            case Engine.ERR_SYSTEM: {
                String msg = getError("ERR_SYSTEM", code, text);
                throw new EngineException(msg);
            }

            case Engine.ERR_UNRECOVERY_KEY: {
                String msg = getError("ERR_UNRECOVERY_KEY", code, text);
                throw new EngineException.UnrecoveryKeyException(msg);
            }

            case Engine.ERR_INVALID_PASSWORD: {
                String msg = getError("ERR_INVALID_PASSWORD", code, text);
                throw new EngineException.InvalidPasswordException(msg);
            }

            case Engine.ERR_GPK: {
                String msg = getError("ERR_GPK", code, text);
                throw new EngineException(msg);
            }

            case Engine.ERR_CRYPT_E_NOT_FOUND: {
                String msg = getError("ERR_CRYPT_E_NOT_FOUND", code, text);
                throw new EngineException.CertChainBuildException(msg);
            }

            case Engine.ERR_CERT_EXPIRED: {
                String msg = getError("ERR_CERT_EXPIRED", code, text);
                throw new EngineException.CertExpiredException(msg);
            }

            case Engine.ERR_BAD_SIGNATURE: {
                String msg = getError("ERR_BAD_SIGNATURE", code, text);
                throw new EngineException.BadSignatureException(msg);
            }

            case Engine.ERR_CANCELLED: {
                throw new EngineException.OperationCanceledException();
            }

            // Result codes not listed above still throw, labelled ERR_UNKNOWN.
            default: {
                String msg = getError("ERR_UNKNOWN", code, text);
                throw new EngineException(msg);
            }
        }
    }

    private static String getError(String mnemonic, String code, String text) {
        // For example, text "bad key", mnemonic ERR_JNI and code (3)=0.0 give: sks engine get
        // error (bad key {ERR_JNI(3)=0.0}).
        String sksError = String.format("%s {%s%s}", text, mnemonic, code);
        return String.format("sks engine get error (%s)", sksError);
    }
}
