/*
 * Defines unchecked exceptions for engine failures. The base class extends ProviderException, a
 * RuntimeException, so callers need not declare it. Each nested subclass marks one kind of
 * failure, and several add a fixed prefix so the message shows that kind. The nested
 * UnsatisfiedLinkError and InternalError are EngineException subclasses, not the java.lang errors
 * with the same names.
 */
package com.taltavia.isd.sks.wrapper;

import com.taltavia.isd.sks.engine.Engine;

import java.security.ProviderException;

public class EngineException extends ProviderException {
    public EngineException(String message) {
        super(message);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class UnsatisfiedLinkError extends EngineException {

        public UnsatisfiedLinkError(String message) {
            // The message names Engine.SKS_LAYER before the given text.
            super(String.format("Incompatible version of '%s': %s", Engine.SKS_LAYER, message));
        }
    }

    public static class InternalError extends EngineException {

        public InternalError(String message) {
            super("sks engine internal error: " + message);
        }
    }

    public static class OperationCanceledException extends EngineException {

        /**
         * Takes no argument, so every instance carries the same fixed message.
         */
        public OperationCanceledException() {
            super(String.format("Operation canceled by user"));
        }
    }

    /**
     * Passes the message on unchanged, as UnrecoveryKeyException and InvalidPasswordException also
     * do.
     */
    public static class NoKeyException extends EngineException {
        public NoKeyException(String message) {
            super(message);
        }
    }

    public static class UnrecoveryKeyException extends EngineException {
        public UnrecoveryKeyException(String message) {
            super(message);
        }
    }

    public static class InvalidPasswordException extends EngineException {
        public InvalidPasswordException(String message) {
            super(message);
        }
    }

    public static class CertChainBuildException extends EngineException {
        public CertChainBuildException(String message) {
            super("Certificate chain not built, " + message);
        }
    }

    public static class CertExpiredException extends EngineException {
        public CertExpiredException(String message) {
            super("Certificate expired, " + message);
        }
    }

    public static class BadSignatureException extends EngineException {
        public BadSignatureException(String message) {
            super("Bad signature, " + message);
        }
    }
}
