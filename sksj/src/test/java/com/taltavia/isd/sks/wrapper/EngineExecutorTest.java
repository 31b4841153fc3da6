/*
 * Tests how EngineExecutor.execute turns an engine call's return code into either no exception or
 * an EngineException of some kind. It also uses the major error code and message that the call set
 * in the EngineCtx. run builds a fresh context for each call, sets the major code and the text
 * inside the call, and returns the thrown exception, or null when none is thrown.
 */
package com.taltavia.isd.sks.wrapper;

import com.taltavia.isd.sks.engine.EngineCtx;

import org.junit.Test;

import static org.junit.Assert.*;

public class EngineExecutorTest {

    private static EngineException run(int code, long major) {
        EngineCtx ctx = new EngineCtx();
        try {
            EngineExecutor.execute(ctx, () -> {
                ctx.setMajorErrCode(major);
                ctx.setErrMessage("text".getBytes());
                return code;
            });
            return null;
        } catch (EngineException e) {
            return e;
        }
    }

    @Test
    public void mapsReturnCodesToExceptionKinds() {
        assertNull(run(0, 0));
        assertEquals(EngineException.class, run(1, 0).getClass());
        assertTrue(run(1, 0).getMessage().contains("text {ERR_INTERNAL(1)=0.0}"));
        // Return code 3 is decided by the major code: each of these two values chooses a subclass,
        // and another value such as 5 leaves the plain EngineException.
        assertEquals(EngineException.NoKeyException.class, run(3, -2146893811L).getClass());
        assertEquals(EngineException.CertChainBuildException.class, run(3, -2146885628L).getClass());
        assertEquals(EngineException.class, run(3, 5).getClass());
        assertEquals(EngineException.OperationCanceledException.class, run(6, 1223).getClass());
        // Without any major code, several return codes map straight to a subclass, and 1011 gives
        // the same NoKeyException as code 3 with its major value.
        assertEquals(EngineException.NoKeyException.class, run(1011, 0).getClass());
        assertEquals(EngineException.UnrecoveryKeyException.class, run(5, 0).getClass());
        assertEquals(EngineException.InvalidPasswordException.class, run(1100, 0).getClass());
        assertEquals(EngineException.CertChainBuildException.class, run(1101, 0).getClass());
        assertEquals(EngineException.CertExpiredException.class, run(1022, 0).getClass());
        assertEquals(EngineException.BadSignatureException.class, run(1005, 0).getClass());
        assertEquals(EngineException.OperationCanceledException.class, run(1000, 0).getClass());
        // A code with no mapping is still thrown, and its message names ERR_UNKNOWN.
        assertTrue(run(4242, 0).getMessage().contains("ERR_UNKNOWN"));
    }
}
