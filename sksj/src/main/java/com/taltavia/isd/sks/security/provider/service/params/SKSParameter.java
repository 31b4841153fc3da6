/*
 * Builds a key file path from a directory, the provider's key base and the key usage, and keeps it
 * with the usage and protection parameter. The char-array constructor wraps the password in a
 * KeyStore.PasswordProtection.
 */
package com.taltavia.isd.sks.security.provider.service.params;

import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

public class SKSParameter implements KeyStore.LoadStoreParameter{
    private final int keyUsage;
    private final File file;
    private final KeyStore.ProtectionParameter protectionParameter;

    public SKSParameter(int keyUsage, File binPath, boolean needCreate, char[] pass, SKSProvider sksProvider)
    {
        this(keyUsage, binPath, needCreate, new KeyStore.PasswordProtection(pass), sksProvider);
    }

    public SKSParameter(int keyUsage, File binPath, boolean needCreate, KeyStore.ProtectionParameter protectionParameter, SKSProvider sksProvider)
    {
        this.keyUsage = keyUsage;
        this.protectionParameter = protectionParameter;
        // needCreate is passed on to the provider. A null key base or a null directory leaves the
        // file null, and getFile then returns null.
        String keyBase = sksProvider.getKeyBase(needCreate);
        if (keyBase != null && binPath != null)
        {
            // key usage 1 uses the plain key base name, any other usage gets a "c" suffix
            Path file = Paths.get(binPath.getPath(), String.format("%s%s.pfx", keyBase, keyUsage == 1 ? "" : "c"));
            // For example, directory /data and key base K give /data/K.pfx for usage 1 and
            // /data/Kc.pfx for usage 2.
            this.file = file.toFile();
        }
        else
        {
            this.file = null;
        }
    }

    public int getKeyUsage() { return keyUsage; }

    public File getFile() {
        return file;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return protectionParameter;
    }
}
