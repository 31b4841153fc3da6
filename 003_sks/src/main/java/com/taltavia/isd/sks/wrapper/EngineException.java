package com.taltavia.isd.sks.wrapper;

import java.security.ProviderException;

public class EngineException extends ProviderException {
  public EngineException(String message) {
    super(message);
  }

  public EngineException(String message, Throwable e) {
    super(message, e);
  }

  public static class UnsatisfiedLinkError extends EngineException {
    public UnsatisfiedLinkError(String error) {
      super(String.format("Incompatible version of '%s': %s", "sks-layer", error));
    }
  }

  public static class InternalError extends EngineException {
    public InternalError(String error) {
      super("sks engine internal error: " + error);
    }
  }

  public static class OperationCanceledException extends EngineException {
    public OperationCanceledException() {
      super("Operation canceled by user");
    }
  }

  public static class NoKeyException extends EngineException {
    public NoKeyException(String error) {
      super(error);
    }
  }

  public static class UnrecoveryKeyException extends EngineException {
    public UnrecoveryKeyException(String error) {
      super(error);
    }
  }

  public static class InvalidPasswordException extends EngineException {
    public InvalidPasswordException(String error) {
      super(error);
    }
  }

  public static class CertChainBuildException extends EngineException {
    public CertChainBuildException(String msg) {
      super("Certificate chain not built, " + msg);
    }
  }

  public static class CertExpiredException extends EngineException {
    public CertExpiredException(String error) {
      super("Certificate expired, " + error);
    }
  }

  public static class BadSignatureException extends EngineException {
    public BadSignatureException(Throwable e) {
      super("Bad signature", e);
    }

  }

}
