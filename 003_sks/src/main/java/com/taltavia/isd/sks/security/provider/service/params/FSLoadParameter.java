package com.taltavia.isd.sks.security.provider.service.params;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

import java.io.File;
import java.security.KeyStore;

public final class FSLoadParameter extends LoadProtectionParameter {
  private final File file;

  /**
   * For import non-exportable key.
   */
  public FSLoadParameter(File file, char[] password) {
    this(file, new KeyStore.PasswordProtection(password), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
  }

  /**
   * For import non-exportable key.
   */
  public FSLoadParameter(File file, KeyStore.ProtectionParameter param) {
    this(file, param, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
  }

  public FSLoadParameter(File file, char[] password, IMPORT_KEY_MODE importMode) {
    this(file, new KeyStore.PasswordProtection(password), importMode);
  }

  public FSLoadParameter(File file, KeyStore.ProtectionParameter param, IMPORT_KEY_MODE importMode) {
    super(-1, param, importMode);
    this.file = file;
  }

  public FSLoadParameter(SKSParameter param) {
    super(-1, param.getProtectionParameter(), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
    this.file = param.getFile();
  }

  public FSLoadParameter(SKSParameter param, IMPORT_KEY_MODE importMode) {
    super(-1, param.getProtectionParameter(), importMode);
    this.file = param.getFile();
  }

  public File getFile() {
    return file;
  }

}
