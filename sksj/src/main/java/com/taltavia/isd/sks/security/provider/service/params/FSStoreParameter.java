/*
 * Describes a key file to store to, with a key usage, a protection parameter and a flag for
 * writing the certificate chain. Key usage comes from the caller or from the SKSParameter.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import java.io.File;
import java.security.KeyStore;

public final class FSStoreParameter extends StoreProtectionParameter
{
    private final File file;

    /**
     * Wraps the password in a KeyStore.PasswordProtection before passing it up.
     */
    public FSStoreParameter(int keyUsage, File file, char[] passwd_for_key_protect, boolean exportToStoreCertChain)
    {
        super(keyUsage, exportToStoreCertChain, new KeyStore.PasswordProtection(passwd_for_key_protect));
        this.file = file;
    }

    public FSStoreParameter(int keyUsage, File file, KeyStore.ProtectionParameter protectionParameter, boolean exportToStoreCertChain)
    {
        super(keyUsage, exportToStoreCertChain, protectionParameter);
        this.file = file;
    }

    public FSStoreParameter(SKSParameter param, boolean exportToStoreCertChain) {
        super(param.getKeyUsage(), exportToStoreCertChain, param.getProtectionParameter());
        this.file = param.getFile();
    }

    public File getFile() {
        return file;
    }
}
