/*
 * Holds one RSA private key and one X509 certificate in memory and moves them to and from PKCS12
 * files. engineLoad takes a file and password from an FSLoadParameter, and engineLoadKey reads the
 * first key entry through the provider's Bouncy Castle instance. engineSetCertificateEntry
 * attaches a certificate only after its chain validates and its modulus matches the loaded key.
 * engineStore writes either that key with its certificate, or the provider-wide key left by the
 * key pair generator through FunPFX without a chain. Aliases are ignored, and every other keystore
 * operation throws UnsupportedOperationException.
 */
package com.taltavia.isd.sks.security.cps.suncp;

import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.FSStoreParameter;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SunKeyStoreSpi extends KeyStoreSpi {

    private static final Logger logger = LoggerFactory.getLogger(SunKeyStoreSpi.class);

    /**
     * Names the keystore type used both when reading a file and when writing one with a chain.
     */
    private static final String KEYSTORE_ALG = "PKCS12";

    private SunProviderSpi prov;
    /**
     * key and crt are filled by engineLoadKey; crt is later replaced only by a certificate that
     * passes enginePutCertificate.
     */
    private Key key;
    private X509Certificate crt;

    public SunKeyStoreSpi(java.security.Provider prov) {
        this.prov = (SunProviderSpi) prov;
    }

    /**
     * Returns the single held key whatever alias and password are given; it is null until a load
     * finds a key entry.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) {
        return key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // No chain is exposed; the one certificate is available only through engineGetCertificate.
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // Alias is ignored here as well; the result is null until a load or a certificate entry
        // sets crt.
        return crt;
    }

    /**
     * Needs a key loaded by engineLoad first, because the match check casts it to
     * RSAPrivateCrtKey. Without a key, the resulting exception, like a failed chain check or a
     * modulus mismatch, reaches the caller as a KeyStoreException wrapping the original.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            if (!enginePutCertificate((X509Certificate) cert)) {
                throw new KeyStoreException("certificate not imported");
            }
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    /**
     * Returns false when the chain does not validate, but throws when it validates and the moduli
     * differ; crt changes only on success.
     */
    private boolean enginePutCertificate(X509Certificate cer) {
        if (logger.isDebugEnabled()) {
            logger.debug("Put certificate '" + cer.getSubjectDN().getName() + "'");
        }
        try {
            checkCertChainValidity(cer);
        } catch (Exception ex) {
            logger.debug("Certificate chain not valid");
            return false;
        }
        // Key and certificate belong together when the private key's modulus equals the
        // certificate public key's modulus; a non-RSA key or certificate fails the cast instead.
        if (!Objects.equals(((RSAPrivateCrtKey) key).getModulus(), ((RSAPublicKey) cer.getPublicKey()).getModulus())) {
            throw new IllegalStateException("Certificate not match with private key");
        }
        crt = cer;
        return true;
    }

    private void checkCertChainValidity(X509Certificate cer) throws CertPathValidatorException, CertificateEncodingException {
        StringBuilder dnInfo = new StringBuilder();
        try {
            // dnInfo is passed to the validator and not read afterwards.
            EngineWrapper.validateCertificateChain(cer.getEncoded(), dnInfo);
        } catch (EngineException.CertExpiredException ex) {
            // Only expiry is translated; other exceptions from the validator propagate unchanged
            // and are likewise caught by enginePutCertificate.
            throw new CertPathValidatorException("Certificate expired");
        }
    }

    @Override
    public void engineStore(KeyStore.LoadStoreParameter param) throws IOException {
        // Only an FSStoreParameter is accepted; null or another type gives
        // IllegalArgumentException rather than IOException.
        if (param == null) {
            throw new IllegalArgumentException("LoadStoreParameter parameter has illegal value: null");
        }
        if (!(param instanceof FSStoreParameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }
        FSStoreParameter sksParam = (FSStoreParameter) param;

        // password
        char[] pswd;
        KeyStore.ProtectionParameter protPar = param.getProtectionParameter();
        if (protPar == null) {
            // Without a protection parameter the password stays null and is handed unchanged to
            // the writer.
            pswd = null;
        } else if (protPar instanceof KeyStore.PasswordProtection) {
            pswd = ((KeyStore.PasswordProtection) protPar).getPassword();
        } else if (protPar instanceof KeyStore.CallbackHandlerProtection) {
            CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) protPar).getCallbackHandler();
            PasswordCallback callback = new PasswordCallback("Set password: ", false);
            try {
                handler.handle(new Callback[]{callback});
            } catch (UnsupportedCallbackException ex) {
                throw new IOException("Could not obtain password", ex);
            }
            // PasswordCallback.getPassword returns a copy, so clearing the callback wipes only its
            // own copy and pswd stays usable.
            pswd = callback.getPassword();
            callback.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type " + protPar.getClass().getName());
        }

        // Позиция линка на закрытый ключ
        int keyUsage = sksParam.getKeyUsage();
        // The target file must be set; a null file fails with NullPointerException before anything
        // is written.
        String path = sksParam.getFile().getPath();
        try {
            engineStoreKey(keyUsage, path, pswd, sksParam.needStoreCertificateChain());
        } catch (ProviderException prEx) {
            // The writer wraps every failure in ProviderException, which is reported here as
            // IOException.
            throw new IOException("detect sks provider exception", prEx);
        }
    }

    /**
     * needIncludeChain selects the source. True writes this engine's loaded key with crt as its
     * chain. False writes the provider-wide key from the generator, so the two paths can write
     * different keys.
     */
    private void engineStoreKey(int keyUsage, String file, char[] pswd, boolean needIncludeChain) {
        // Opening the stream creates or truncates the file before any key material is written.
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating file '" + file + "' using Algorithm '" + KEYSTORE_ALG + "'");
            }
            if (needIncludeChain) {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_ALG, "BC");
                logger.debug("sun impl " + keyStore.getProvider().getName());
                // Loading with nulls initialises an empty store, which then receives a single
                // entry.
                keyStore.load(null, null);
                // This is the only alias written; engineLoadKey takes the first key entry found,
                // so the alias name does not matter on reload.
                String alias = "1";
                if (logger.isDebugEnabled()) {
                    logger.debug("key " + (key != null));
                    logger.debug("crt " + (crt != null));
                }
                keyStore.setKeyEntry(alias, key, pswd, new java.security.cert.Certificate[]{crt});
                keyStore.store(os, pswd);
            } else {
                logger.debug("sun impl by fun");
                // keyUsage from the store parameter and the provider's BC instance go to FunPFX,
                // which returns the whole file content as bytes.
                byte[] b = FunPFX.storeKey(keyUsage, prov.key.getEncoded(), pswd, prov.providerBC);
                os.write(b);
            }
            // Checked while the stream is still open; FileOutputStream writes straight to the
            // file, so zero length here means nothing was written.
            File newKeyFile = new File(file);
            if (!newKeyFile.exists() || newKeyFile.length() == 0) {
                throw new IOException("File not found or empty size, " + file);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Finished keystore creation");
            }
        } catch (Exception ex) {
            throw new ProviderException(ex);
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, CertificateException {
        // A null parameter loads nothing and leaves key and crt as they were, so
        // KeyStore.load(null) can simply mark the store as initialised.
        if (param == null) {
            logger.debug("break load, simple set state of keystore to inited");
            return;
        }
        if (!(param instanceof FSLoadParameter)) {
            throw new IllegalArgumentException("Parameters holder is not instance of expected class, " + param.getClass().getName());
        }
        FSLoadParameter sksParam = (FSLoadParameter) param;
        sksParam.needCache();

        char[] pswd;
        // Same password sources as engineStore, with a different prompt.
        KeyStore.ProtectionParameter protPar = param.getProtectionParameter();
        if (protPar == null) {
            pswd = null;
        } else if (protPar instanceof KeyStore.PasswordProtection) {
            pswd = ((KeyStore.PasswordProtection) protPar).getPassword();
        } else if (protPar instanceof KeyStore.CallbackHandlerProtection) {
            CallbackHandler handler = ((KeyStore.CallbackHandlerProtection) protPar).getCallbackHandler();
            PasswordCallback callback = new PasswordCallback("Password: ", false);
            try {
                handler.handle(new Callback[]{callback});
            } catch (UnsupportedCallbackException ex) {
                throw new IOException("Could not obtain password", ex);
            }
            pswd = callback.getPassword();
            callback.clearPassword();
        } else {
            throw new IllegalArgumentException("No support for protection parameter of type " + protPar.getClass().getName());
        }

        File storeLoc = sksParam.getFile();
        // A parameter without a file is treated like a null one; the password is obtained first,
        // so a callback handler is still asked.
        if (storeLoc == null) {
            logger.debug("break load, simple set state of keystore to inited");
            return;
        }
        // Past this point a file is given, so a password is required.
        if (pswd == null) {
            throw new IOException("No password supplied for PKCS#12 KeyStore.");
        }
        if (!storeLoc.isFile()) {
            throw new IOException("no such file or directory", new EngineException.UnrecoveryKeyException("Keystore file does not exist or it does not refer to a normal file: " + storeLoc));
        }
        String path = storeLoc.getPath();
        // The import mode is only logged, but it must be non-null because name() is called on it.
        IMPORT_KEY_MODE importKeyMode = sksParam.getImportKeyMode();
        logger.debug(String.format("load from %s, mode %s", path, importKeyMode.name()));
        try {
            // A wrong password or unreadable file becomes IOException with an
            // UnrecoverableKeyException cause. A missing key entry arrives as the plain
            // IOException from engineLoadKey, and other failures come wrapped in
            // ProviderException.
            engineLoadKey(path, pswd);
        } catch (EngineException.InvalidPasswordException ex) {
            throw new IOException("keystore password was incorrect", new UnrecoverableKeyException(ex.getMessage()));
        } catch (EngineException.UnrecoveryKeyException ex) {
            throw new IOException("no such file or directory", ex);
        } catch (ProviderException prEx) {
            throw new IOException("detect sks provider exception", prEx);
        }
    }

    private void engineLoadKey(String file, char[] pswd) throws IOException {
        try {
            // Uses the provider's own BC instance, whereas engineStoreKey looks BC up by name.
            KeyStore store = KeyStore.getInstance(KEYSTORE_ALG, prov.providerBC);
            logger.debug("sun impl " + store.getProvider().getName());
            String alias;
            try (FileInputStream is = new FileInputStream(file)) {
                store.load(is, pswd);
            }
            // Only the first key entry in enumeration order is taken, together with the
            // certificate under the same alias; later entries are ignored.
            for (Enumeration<String> eAliases = store.aliases(); eAliases.hasMoreElements();) {
                alias = eAliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    key = store.getKey(alias, pswd);
                    // crt becomes null if that alias holds no certificate.
                    crt = (X509Certificate) store.getCertificate(alias);
                    break;
                }
            }
        } catch (IOException ex) {
            // неверный пароль или испорченный файл
            throw new EngineException.InvalidPasswordException(ex.getMessage());
        } catch (Exception ex) {
            throw new ProviderException(ex);
        }
        // Checks the field rather than a local, so a key kept from an earlier load on this engine
        // also passes.
        if (key == null) {
            throw new IOException("Can't find private key");
        }
    }

    /**
     * Creation dates, alias queries, deletion and size are not offered; the engine exposes only
     * the key and certificate above.
     */
    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * A key enters only through engineLoad, never through setKeyEntry.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] bytes, Certificate[] chain) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public Enumeration<String> engineAliases() {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    /**
     * Stream-based store and load are not offered; callers must pass an FSStoreParameter or
     * FSLoadParameter to the LoadStoreParameter overloads.
     */
    @Override
    public void engineStore(OutputStream os, char[] password) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineLoad(InputStream is, char[] password) {
        throw new UnsupportedOperationException("It will never be supported");
    }
}
