/*
 * Keeps a process-wide cache status in static fields. init sets the flag and getStatus reports it.
 * destroy clears the flag, cleans the cache controller for the held key's provider if a key is
 * held, and then drops the key reference.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.keystore.cache.SKSKeystoreCacheController;
import cft.isd.security.sks.keystore.cache.ifaces.SKSCachedPrivateKey;

import java.security.PrivateKey;

public class SKSKeystoreCacheHolder {

    private static PrivateKey cachedKey;
    private static boolean isInit;

    private SKSKeystoreCacheHolder() {}

    /**
     * Инициализация подсистемы кэширования
     * @return true/false
     */
    public static boolean init() {
        isInit = true;
        return isInit;
    }

    /**
     * Уничтожение подсистемы кэширования
     * @return true/false
     */
    public static boolean destroy() {
        isInit = false;
        if (cachedKey != null) {
            // A held key must be an SKSCachedPrivateKey, or this cast throws.
            SKSKeystoreCacheController.getInstance(((SKSCachedPrivateKey) cachedKey).getProvider()).clean();
        }
        clean();
        return true;
    }

    /**
     * @return текущий статус
     */
    public static boolean getStatus() {
        return isInit;
    }

    private static void clean() {
        cachedKey = null;
    }
}
