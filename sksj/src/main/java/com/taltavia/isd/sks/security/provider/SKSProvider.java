/*
 * JCA Provider base whose name and info come from an SKS_PROVIDER descriptor, with version 4.1.
 * Subclasses register services through addService, which wraps each implementation class in an
 * SKSService that creates instances reflectively. The class also maps keystore file names from the
 * key base given by getKeyBase, switching between the full-cache and ordinary bases.
 */
package com.taltavia.isd.sks.security.provider;

import cft.isd.security.sks.keystore.cache.ifaces.SKSKeystoreCacheControllerSpi;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

import java.io.File;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"SameParameterValue", "serial"})
public abstract class SKSProvider extends Provider {

    private static final double version = 4.1;
    protected final SKS_PROVIDER sksInfo;

    protected SKSProvider(SKS_PROVIDER info) {
        super(info.getName(), SKSProvider.version, info.getInfo());
        sksInfo = info;
    }

    public SKS_PROVIDER getSKSInfo() {
        return sksInfo;
    }

    // Rejects a key that is already present instead of overwriting it.
    protected void addAlgorithm(String key, String value) {
        if (containsKey(key)) {
            throw new IllegalStateException("duplicate provider key (" + key + ") found");
        } else {
            put(key, value);
        }
    }

    protected void addService(String type, String algorithm, Class cls, String... aliases) {
        this.putService(new SKSService(this, type, algorithm, cls, aliases));
    }

    protected void addService(Algorithm algId, Class cls) {
        this.putService(new SKSService(this, algId.getType(), algId.getName(), cls, algId.getAliases()));
    }

    protected static final class SKSService extends Provider.Service {
        private Class<?> clazz;

        SKSService(Provider provider, String type, String algorithm,
                   Class clazz, String... aliases) {
            // The class name is taken from the class itself and no attributes are set.
            super(provider, type, algorithm, clazz.getName(), toList(aliases), null);
            this.clazz = clazz;
        }

        private static List<String> toList(String[] aliases) {
            // Null aliases stay null rather than becoming an empty list.
            return aliases == null ? null : Arrays.asList(aliases);
        }

        @Override
        public Object newInstance(Object ctrParamObj) throws NoSuchAlgorithmException {
            try {
                // The implementation class must have a public constructor taking a Provider, as
                // SunSignatureSpi does; ctrParamObj is ignored.
                return clazz.getConstructor(Provider.class).newInstance(getProvider());
            } catch (Exception ex) {
                throw new NoSuchAlgorithmException("sks provider service can't get new instance", ex);
            }
        }
    }

    public interface Algorithm {
        String getType();

        String getName();

        String[] getAliases();
    }

    public interface Service {

    }

    // With key base "k" and path "/d", a signing key maps to /d/k.pfx and any other to /d/kc.pfx;
    // a null base or path returns null.
    public File getKeystoreFile(boolean keyToSign, String path, boolean isFullCache) {
        final String keyBase = getKeyBase(isFullCache);
        if (keyBase == null || path == null) {
            return null;
        }
        return Paths.get(path, String.format("%s%s.pfx",
                keyBase, keyToSign ? "" : "c")).toFile();
    }

    public boolean isNewKeystore(File keystore) {
        // A keystore counts as new when its file name starts with the full-cache key base.
        return keystore.getName().startsWith(getKeyBase(true));
    }

    public File getKeystoreFile(File newKeystore) {
        // Keeps the directory and replaces every occurrence of the full-cache base in the name;
        // with bases "kf" and "k", "kfc.pfx" becomes "kc.pfx".
        return Paths.get(newKeystore.getParentFile().toString(), newKeystore.getName()
                .replace(getKeyBase(true), getKeyBase(false))).toFile();
    }

    public abstract String getKeyBase(boolean isFullCache);

    public abstract SKSKeystoreCacheControllerSpi getKeystoreCacheController();
}
