/*
 * Base for the provider's key stores, which expose a single key and certificate held by the shared
 * provider instead of a set of aliased entries. Subclasses implement the parameter-based
 * engineLoad and engineStore and fill the protected fields. This class serves the key, the
 * certificate and certificate import. The remaining entry, alias and stream operations throw
 * UnsupportedOperationException.
 */
package com.taltavia.isd.sks.security.provider.service;

import com.taltavia.isd.sks.security.provider.PrivateKey;
import com.taltavia.isd.sks.security.provider.SKSProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Обеспечивает взаимодействие с приложением.
 * <p>
 * Поскольку реализация сохранения и загрузки ключей однозначно зависит от типа
 * ключевого носителя, то для каждого типа ключевого носителя существует свой
 * класс, {@link KeyStoreOnPKCS11} реализует работу с PKCS#11 хранилищем (токен или
 * смарт-карта), {@link KeyStoreOnPKCS12} реализует работу с
 * PKCS#12 хранилищем (*.p12 файл).
 *
 */
public abstract class SKSKeyStoreSpi extends KeyStoreSpi implements SKSProvider.Service {
    /**
     * key, crt, crtChain and cached are filled by subclasses during load, and crtChain and cached
     * are set only on the PKCS#12 cache path.
     */
    protected SKSProviderSpi prov;
    protected Key key;
    protected X509Certificate crt;
    protected Certificate[] crtChain;
    protected boolean cached;

    protected SKSKeyStoreSpi(Provider provider) {
        // The Provider must be an SKSProviderSpi, or the cast fails with ClassCastException.
        prov = (SKSProviderSpi) provider;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        // alias and password are ignored. If load set no key, a PrivateKey over the provider is
        // created on the first call and the same object is returned afterwards.
        return key == null
                ? (key = new PrivateKey(prov))
                : key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // Returns whatever load stored, or null if no load has fetched a certificate; alias is
        // ignored.
        return crt;
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        // The certificate is cast to X509Certificate and handed to the provider whatever the
        // alias. A false result, a non-X509 certificate or any provider error each end as
        // KeyStoreException.
        try {
            if (!prov.putCertificate((X509Certificate) cert))
                throw new KeyStoreException("certificate not imported");
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] chain) {
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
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

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // The stream forms of store and load are not offered, so KeyStore.load with an InputStream
        // fails even when its arguments are null; subclasses use the LoadStoreParameter overloads
        // instead.
        throw new UnsupportedOperationException("It will never be supported");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        throw new UnsupportedOperationException("It will never be supported");
    }
}
