/*
 * Adapts the JCA MessageDigestSpi contract to the native engine. Every update passes bytes to
 * EngineWrapper together with the algorithm id, and the hash state lives in the engine under this
 * instance's own EngineCtx. Each nested subclass only picks a DigestAlgorithm, whose length and id
 * drive all calls; the Provider argument is not kept.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.engine.EngineCtx;
import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.algorithms.DigestAlgorithm;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.security.MessageDigestSpi;
import java.security.Provider;
import java.util.Arrays;

/**
 * Хеширование нативным ядром SKS (ГОСТ Р 34.11-94, 34.11-2012 256 и 512).
 * Состояние хеша ядро держит в собственном контексте каждого экземпляра.
 */
public abstract class SKSMessageDigestSpi extends MessageDigestSpi implements SKSProvider.Service {

    private final DigestAlgorithm alg;
    /**
     * One context per instance, so two digests running at once keep separate state in the engine.
     */
    private final SKSEngineCtx ctx = new EngineCtx();

    private SKSMessageDigestSpi(DigestAlgorithm alg) {
        this.alg = alg;
    }

    @Override
    protected int engineGetDigestLength() {
        return alg.length;
    }

    @Override
    protected void engineUpdate(byte input) {
        EngineWrapper.updateDigest(ctx, alg.id, new byte[]{input});
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Only the len bytes starting at offset are copied out, so the engine never sees the rest
        // of the caller's array.
        EngineWrapper.updateDigest(ctx, alg.id, Arrays.copyOfRange(input, offset, offset + len));
    }

    @Override
    protected byte[] engineDigest() {
        try {
            // All data is already in the context, so the final call adds no bytes. The reset in
            // finally lets the same instance start a new hash even if the call throws.
            return EngineWrapper.calculateDigest(ctx, alg.id, new byte[0]);
        } finally {
            engineReset();
        }
    }

    @Override
    protected void engineReset() {
        EngineWrapper.resetDigest(ctx);
    }

    public static class GostR3411 extends SKSMessageDigestSpi {
        public GostR3411(Provider provider) {
            super(DigestAlgorithm.GOST_R3411);
        }
    }

    public static class GostR3411_2012_256 extends SKSMessageDigestSpi {
        public GostR3411_2012_256(Provider provider) {
            super(DigestAlgorithm.GOST_R3411_2012_256);
        }
    }

    public static class GostR3411_2012_512 extends SKSMessageDigestSpi {
        public GostR3411_2012_512(Provider provider) {
            super(DigestAlgorithm.GOST_R3411_2012_512);
        }
    }
}
