/*
 * Base for SKS providers. The constructor runs setup() so that each subclass registers its
 * services. Key, certificate, CMS and request operations go straight to the static EngineWrapper.
 * initialize binds the provider in the engine to a container and mode and records it as the
 * current provider; terminate undoes both. Besides the container names, the state kept here is
 * that static current provider, a per-instance EngineCtx for CMS, and the key usage of the last
 * generated pair. PKCS#10 requests rely on that usage, so genKeyPair must come before
 * genCertRequestPKCS10.
 */
package com.taltavia.isd.sks.security.provider.service;

import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.utils.CertificateParser;

import com.taltavia.isd.sks.engine.EngineCtx;
import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.consts.PROVIDER_INIT_MODE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Базовый класс провайдеров SKS: регистрирует сервисы провайдера ({@link #setup()})
 * и передаёт операции с ключами и сертификатами нативному ядру через {@link EngineWrapper}.
 */
@SuppressWarnings("serial")
public abstract class SKSProviderSpi extends SKSProvider {
    private final static Logger logger = LoggerFactory.getLogger(SKSProviderSpi.class);

    // провайдер, инициализированный последним
    private static volatile SKSProviderSpi currentProvider;

    // рабочий контейнер (ключ для подписи) и вспомогательный (генерация ключей)
    public String JOB_CONTAINER_NAME = "1";
    public String AUX_CONTAINER_NAME = "2";

    private final SKSEngineCtx ctx = new EngineCtx();
    /**
     * Key usage passed to the last genKeyPair on this instance; it starts at 1, so a request made
     * before any generation names usage 1.
     */
    private int genKeyUsage = 1;

    protected SKSProviderSpi(SKS_PROVIDER info) {
        super(info);
        // This runs before the subclass's own field initializers, so setup() can rely only on what
        // SKSProvider's constructor has already set.
        setup();
    }

    /**
     * регистрация сервисов провайдера
     */
    protected abstract void setup();

    public static SKSProviderSpi getCurrentProvider() {
        return currentProvider;
    }

    public void initialize() {
        initialize(JOB_CONTAINER_NAME);
    }

    public void initialize(String container) {
        initialize(container, PROVIDER_INIT_MODE.FOR_SIGN);
    }

    public void initForVerify() {
        initialize(JOB_CONTAINER_NAME, PROVIDER_INIT_MODE.FOR_VERIFY);
    }

    /**
     * Both the sign and the verify paths end here. The mode that engineInitializeProv returns is
     * only logged, and the provider becomes current regardless.
     */
    private void initialize(String container, PROVIDER_INIT_MODE mode) {
        PROVIDER_INIT_MODE inited = engineInitializeProv(container, mode);
        logger.debug(String.format("init %s, container '%s', %s -> %s", getName(), container, mode, inited));
        currentProvider = this;
    }

    public void terminate() {
        logger.debug("terminate " + getName());
        engineTerminateProv();
        // Another provider may have been initialized since this one. The static reference is
        // cleared only when it still points here, so terminating an older provider does not unset
        // a newer one.
        if (currentProvider == this) {
            currentProvider = null;
        }
    }

    public void clearContainer() {
        EngineWrapper.clearContainer();
    }

    /**
     * установка провайдера в ядре
     *
     * @return режим, в котором провайдер инициализирован
     */
    protected PROVIDER_INIT_MODE engineInitializeProv(String container, PROVIDER_INIT_MODE mode) {
        // The engine receives the mode as its ordinal, so the order of the PROVIDER_INIT_MODE
        // constants is part of the contract with the engine; reordering them changes what is sent.
        EngineWrapper.setProv(sksInfo, container, mode.ordinal());
        return mode;
    }

    protected void engineTerminateProv() {
        EngineWrapper.terminateProv();
    }

    protected void engineLoadKey(int keyUsage) {
        EngineWrapper.importKey(keyUsage);
    }

    public void loadKey(int keyUsage) {
        engineLoadKey(keyUsage);
    }

    public void loadKey(String path, char[] pwd, IMPORT_KEY_MODE mode) {
        EngineWrapper.importKey(path, pwd, mode);
    }

    public boolean checkKeyExistence(int keyUsage) {
        return EngineWrapper.isKeyExist(keyUsage);
    }

    public void genKeyPair(int keyUsage, int keySize) {
        EngineWrapper.genKeyPair(keyUsage, keySize);
        // Recorded only after the engine call returns, so if that call throws, the previous usage
        // stays for the next request.
        genKeyUsage = keyUsage;
    }

    public void storeKey(int keyUsage) {
        EngineWrapper.exportKey(keyUsage);
    }

    public void storeKey(int keyUsage, String path, char[] pwd, boolean withChain) {
        EngineWrapper.exportKey(keyUsage, path, pwd, withChain);
    }

    /**
     * @return сертификат ключа с данным назначением или null, если у ключа его нет
     */
    public X509Certificate getCertificate(int keyUsage) throws IOException, CertificateException {
        byte[] cer = EngineWrapper.getCertificate(keyUsage);
        // The engine reports a missing certificate as null or as an empty array; both map to null
        // instead of reaching the parser.
        return (cer == null || cer.length == 0) ? null : CertificateParser.parseCertificate(cer);
    }

    public boolean putCertificate(X509Certificate cert) {
        try {
            return EngineWrapper.putCertificate(cert.getEncoded());
        } catch (CertificateEncodingException ex) {
            // Wrapped in the unchecked ProviderException so the method keeps its plain boolean
            // signature.
            throw new ProviderException(ex);
        }
    }

    public byte[] createCMS(int keyUsage, String data) {
        return EngineWrapper.createCMS(ctx, keyUsage, data);
    }

    /**
     * запрос PKCS#10 на ключ, сгенерированный последним {@link #genKeyPair}
     */
    public byte[] genCertRequestPKCS10(PublicKey publicKey, PrivateKey privateKey, CertificateRequestInfo requestInfo) {
        try {
            X509Certificate cert = requestInfo.getCertificate();
            // The key is named by genKeyUsage rather than by the key arguments; a certificate
            // absent from requestInfo goes to the engine as null.
            return EngineWrapper.genCertRequestPKCS10(genKeyUsage, requestInfo.getSubjectDN(),
                    cert == null ? null : cert.getEncoded(), requestInfo.isPaired(), requestInfo.getEkuOIDs());
        } catch (CertificateEncodingException ex) {
            throw new ProviderException(ex);
        }
    }
}
