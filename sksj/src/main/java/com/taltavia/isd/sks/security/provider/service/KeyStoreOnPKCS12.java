/*
 * Loads and stores a key in a PKCS#12 file through the shared provider. The password is taken from
 * the protection parameter, either directly or by asking a CallbackHandler, and is passed with the
 * file path to the provider. On load the key is either read straight into the provider or, when
 * caching is requested, loaded through SKSKeystoreCacheController, which supplies the key and
 * crtChain held in this object. In both cases crt is then fetched from the provider for
 * engineGetCertificate.
 */
package com.taltavia.isd.sks.security.provider.service;

import cft.isd.security.sks.keystore.cache.SKSCachedKeystore;
import cft.isd.security.sks.keystore.cache.SKSKeystoreCacheController;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.wrapper.EngineException;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обеспечивает взаимодействие с PKCS#12 хранилищем.
 * <p>
 * PKCS#12 - набор секретного ключа, сертификата, если он есть, и цепочки
 * сертификатов, аутентифицирующих соответствующий открытый ключ, сохраненные
 * как файл (*.p12) с произвольным распределением внутри.
 *
 */
public class KeyStoreOnPKCS12 extends SKSKeyStoreSpi {
    private final static Logger logger = LoggerFactory.getLogger(KeyStoreOnPKCS12.class.getName());

    public KeyStoreOnPKCS12(Provider provider) {
        super(provider);
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        if (param == null)
            throw new IllegalArgumentException(
                    "LoadStoreParameter parameter has illegal value: null");
        // Only FSStoreParameter is accepted; it supplies the key usage, the target file and
        // whether the certificate chain is stored too.
        if (!(param instanceof FSStoreParameter))
            throw new IllegalArgumentException(
                    "Parameters holder is not instance of expected class, " + param.getClass().getName());

        FSStoreParameter fsParam = (FSStoreParameter) param;

        // With no protection parameter the password is null, and PasswordProtection gives its own
        // password. CallbackHandlerProtection asks the handler with a PasswordCallback, copies the
        // answer, then clears the callback's copy. Any other protection type is rejected.
        KeyStore.ProtectionParameter prParam = param.getProtectionParameter();
        char[] password;
        if (prParam == null) {
            password = null;
        } else if (prParam instanceof KeyStore.PasswordProtection) {
            password = ((KeyStore.PasswordProtection) prParam).getPassword();
        } else if (prParam instanceof KeyStore.CallbackHandlerProtection) {
            CallbackHandler chp = ((KeyStore.CallbackHandlerProtection) prParam).getCallbackHandler();
            PasswordCallback pwdCb = new PasswordCallback("Set password: ", false);
            try {
                // UnsupportedCallbackException becomes IOException, while an IOException from the
                // handler passes through as declared.
                chp.handle(new Callback[]{pwdCb});
            } catch (UnsupportedCallbackException e) {
                throw new IOException("Could not obtain password", e);
            }
            password = pwdCb.getPassword();
            pwdCb.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type "
                    + prParam.getClass().getName());
        }
        int keyUsage = fsParam.getKeyUsage();
        String path = fsParam.getFile().getPath();
        try {
            // A null password from a missing protection parameter goes to the provider unchanged
            // here, whereas engineLoad rejects it.
            prov.storeKey(keyUsage, path, password, fsParam.needStoreCertificateChain());
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws
            IOException, CertificateException {
        // A null parameter does nothing, so KeyStore.load with a null LoadStoreParameter only
        // marks the store initialized without touching the provider.
        if (param == null) {
            if (logger.isDebugEnabled())
                logger.debug("break load, simple set state of keystore to inited");
            return;
        }

        if (!(param instanceof FSLoadParameter))
            throw new IllegalArgumentException(
                    "Parameters holder is not instance of expected class, " + param.getClass().getName());

        FSLoadParameter fsParam = (FSLoadParameter) param;
        boolean needCache = fsParam.needCache();
        // The password is resolved the same way as in engineStore, with a different prompt text.
        KeyStore.ProtectionParameter prParam = param.getProtectionParameter();
        char[] password;
        if (prParam == null) {
            password = null;
        } else if (prParam instanceof KeyStore.PasswordProtection) {
            password = ((KeyStore.PasswordProtection) prParam).getPassword();
        } else if (prParam instanceof KeyStore.CallbackHandlerProtection) {
            CallbackHandler chp = ((KeyStore.CallbackHandlerProtection) prParam)
                    .getCallbackHandler();
            PasswordCallback pwdCb = new PasswordCallback("Password: ", false);
            try {
                chp.handle(new Callback[]{pwdCb});
            } catch (UnsupportedCallbackException e) {
                throw new IOException("Could not obtain password", e);
            }
            password = pwdCb.getPassword();
            pwdCb.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type "
                    + prParam.getClass().getName());
        }

        // A missing file also ends the load without error. It is checked before the password, so a
        // null password is tolerated only in that case.
        File storeFile = fsParam.getFile();
        if (storeFile == null) {
            if (logger.isDebugEnabled())
                logger.debug("break load, simple set state of keystore to inited");
            return;
        }
        if (password == null) {
            throw new IOException("No password supplied for PKCS#12 KeyStore.");
        }
        // A path that is not a regular file is reported as IOException wrapping
        // UnrecoveryKeyException, the same cause type that the provider's error below yields.
        if (!storeFile.isFile()) {
            throw new IOException("no such file or directory",
                    new EngineException.UnrecoveryKeyException(
                            "Keystore file does not exist or it does not refer to a normal file: "
                                    + storeFile));
        }
        String path = storeFile.getPath();
        IMPORT_KEY_MODE importKeyMode = fsParam.getImportKeyMode();
        if (logger.isDebugEnabled())
            logger.debug(String.format("load from %s, mode %s", path, importKeyMode.name()));
        try {
            // On the cache path the provider is initialized with a fixed slot argument, and the
            // cache controller returns the private key and one certificate, kept as a one-element
            // crtChain. Otherwise the provider is initialized without arguments and loads the key
            // itself.
            cached = needCache;
            if (needCache) {
                prov.initialize("3");
                SKSCachedKeystore cachedKeystore = SKSKeystoreCacheController
                        .getInstance(prov)
                        .loadKeystoreToCache(this, path, password, importKeyMode);
                key = (Key) cachedKeystore.getPrivateKey();
                crtChain = new X509Certificate[1];
                crtChain[0] = cachedKeystore.getCertificate();
            } else {
                prov.initialize();
                prov.loadKey(path, password, importKeyMode);
            }
        } catch (EngineException.InvalidPasswordException ex) {
            // A wrong password is reported as IOException with an UnrecoverableKeyException cause,
            // the form KeyStore.load uses for password errors.
            throw new IOException("keystore password was incorrect",
                    new UnrecoverableKeyException(ex.getMessage()));
        } catch (EngineException.UnrecoveryKeyException ex) {
            throw new IOException("no such file or directory", ex);
        } catch (ProviderException ex) {
            throw new IOException("detect sks provider exception", ex);
        }
        try {
            // The certificate is requested with the fixed key usage 1 whichever path loaded the
            // key, and any failure becomes CertificateException.
            int keyUsage = 1;
            crt = prov.getCertificate(keyUsage);
        } catch (Exception ex) {
            throw new CertificateException("bad certificate", ex);
        }
    }

}
