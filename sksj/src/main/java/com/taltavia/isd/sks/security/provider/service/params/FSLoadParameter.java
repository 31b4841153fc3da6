/*
 * Describes a key file to load, with its protection parameter and import mode. Each constructor
 * passes key usage 1 to the superclass. The char-array forms wrap the password in a
 * KeyStore.PasswordProtection, and forms without a mode use CRYPT_NOT_EXPORTABLE.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;

import java.io.File;
import java.security.KeyStore;

public final class FSLoadParameter extends LoadProtectionParameter
{
    private final File file;

    public FSLoadParameter(File file, char[] passwd_for_key_protect)
    {
        this(file, new KeyStore.PasswordProtection(passwd_for_key_protect), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
    }

    public FSLoadParameter(File file, KeyStore.ProtectionParameter protectionParameter)
    {
        this(file, protectionParameter, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
    }

    public FSLoadParameter(File file, char[] passwd_for_key_protect, IMPORT_KEY_MODE userWantIMPORT_MODE)
    {
        this(file, new KeyStore.PasswordProtection(passwd_for_key_protect), userWantIMPORT_MODE);
    }

    public FSLoadParameter(File file, KeyStore.ProtectionParameter protectionParameter, IMPORT_KEY_MODE userWantIMPORT_MODE) {
        super(1, protectionParameter, userWantIMPORT_MODE);
        this.file = file;
    }

    /**
     * Copies the file and protection parameter from the SKSParameter but not its key usage, so the
     * usage stays 1. The file is null if the SKSParameter built none.
     */
    public FSLoadParameter(SKSParameter fsParam) {
        super(1, fsParam.getProtectionParameter(), IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE);
        this.file = fsParam.getFile();
    }

    public FSLoadParameter(SKSParameter fsParam, IMPORT_KEY_MODE userWantIMPORT_MODE) {
        super(1, fsParam.getProtectionParameter(), userWantIMPORT_MODE);
        this.file = fsParam.getFile();
    }

    public File getFile() {
        return file;
    }
}
