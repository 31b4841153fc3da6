package com.taltavia.isd.sks.wrapper;

import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.security.sks.cert.CertificatesStoreManager;
import cft.isd.security.sks.consts.SKS_CERT_TYPE;

import com.taltavia.isd.sks.engine.Engine;
import com.taltavia.isd.sks.engine.EngineCtx;
import com.taltavia.isd.sks.engine.SKSEngineCtx;
import com.taltavia.isd.sks.security.auth.callback.SKSCallbackHandler;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.consts.SKS_CARD_APP_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.tools.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most methods here use the one static ctx, and nothing synchronizes it. Each call clears and then
 * reads that shared error state.
 */
public final class EngineWrapper {

    private static final Logger logger = LoggerFactory.getLogger(EngineWrapper.class);

    private static SKSEngineCtx ctx = new EngineCtx();
    private static CallbackHandler callbackHandler = new SKSCallbackHandler();

    /**
     * Rejecting null keeps getCallbackHandler from ever seeing a null that was set through here.
     */
    public static void setCallbackHandler(CallbackHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("CallbackHandler must have not null value");
        }
        callbackHandler = handler;
    }

    public static CallbackHandler getCallbackHandler() {
        if (callbackHandler == null) {
            throw new IllegalStateException("CallbackHandler wasn't set");
        }
        return callbackHandler;
    }

    /**
     * загрузка нативной библиотеки sks-layer
     *
     * @param path каталог с библиотекой. если null, библиотека ищется через
     *             System.loadLibrary. имя файла (.dll для Windows, иначе .dylib)
     *             подставляется само.
     */
    public static void load(String path) {
        logger.debug("start system load libraries");
        if (path == null) {
            logger.debug("lib sks-layer");
            System.loadLibrary(Engine.SKS_LAYER);
        } else {
            final String os = System.getProperty("os.name");
            final String dllName = Engine.SKS_LAYER + (os != null && os.toLowerCase().contains("win") ? ".dll" : ".dylib");
            final Path sks_layer_path = Paths.get(path, dllName);
            logger.debug("os " + os);
            logger.debug("dll " + sks_layer_path);
            System.load(sks_layer_path.toString());
        }
    }

    /**
     * проверка совместимости версии sks layer и нативной dll и
     * выброс исключения в зависимости от результата.
     *
     * @throws EngineException.UnsatisfiedLinkError если нативная библиотека
     *                                              недоступна или её версия ниже 13.
     */
    public static void checkCompatibleVersion() throws EngineException {
        logger.debug("check compatible version of native code");
        int nativeVersion;
        try {
            // This is the first native call. The catch names java.lang.UnsatisfiedLinkError,
            // because the nested engine type is not in scope here by its simple name. The error is
            // rethrown as the engine subtype so callers catch one type.
            nativeVersion = Engine._get_dll_version();
        } catch (UnsatisfiedLinkError ex) {
            throw new EngineException.UnsatisfiedLinkError(ex.getMessage());
        }

        logger.debug("sks layer  compatible version [13]");
        logger.debug("native dll compatible version [" + nativeVersion + "]");
        // Any version at or above Engine.COMPATIBLE_VERSION passes; there is no upper bound.
        if (nativeVersion < Engine.COMPATIBLE_VERSION) {
            final String msg = String.format("found %d, need %d", nativeVersion, Engine.COMPATIBLE_VERSION);
            throw new EngineException.UnsatisfiedLinkError(msg);
        }
    }

    /**
     * установка локализации текстов от нативной части ядра SKS.
     *
     * @param id идентификатор языка.
     */
    public static void setLang(final int id) {
        logger.debug("sks lang " + id);
        // _set_lang has no result code, so the lambda supplies 0 itself.
        EngineExecutor.execute(ctx, () -> {
            Engine._set_lang(id);
            return 0;
        });
    }

    /**
     * инициализация нативного ядра SKS
     *
     * @param funLogName имя лога функций
     * @param funLogLvl  уровень детализации лога функций
     * @param baseDir    каталог, передаваемый ядру (к нему добавляется "/")
     * @param rootCerts  корневые сертификаты для ядра SKS
     */
    public static void init(String funLogName, String funLogLvl, String baseDir, byte[] rootCerts) {
        final byte[] bFunLogName = EngineUtil.stringToCBytes(funLogName);
        final byte[] bFunLogLvl = EngineUtil.stringToCBytes(funLogLvl);
        // "/" is always appended: "/opt/sks" becomes "/opt/sks/", and a null baseDir becomes the
        // string "null/".
        final byte[] bBaseDir = EngineUtil.stringToCBytes(baseDir + "/");
        logger.debug("0 sks init");
        logger.debug("fun log " + funLogName + " " + funLogLvl);
        EngineExecutor.execute(ctx, () -> {
            return Engine._init(ctx, bFunLogName, bFunLogLvl, bBaseDir, rootCerts, ClassLoader.getSystemClassLoader());
        });
        logger.debug("1 sks init");
    }

    /**
     * получение списка провайдеров, обнаруженных нативным ядром SKS
     *
     * @return провайдеры, чьи биты выставлены в маске, полученной от ядра.
     */
    public static List<SKS_PROVIDER> getProviders() {
        final int[] res = new int[2]; // [0] - битовая маска провайдеров, [1] - их количество
        EngineExecutor.execute(ctx, () -> {
            return Engine._getProviders(ctx, res);
        });
        final int cps = res[0];
        if (logger.isDebugEnabled()) {
            logger.debug("sks cps " + cps + " " + Integer.toBinaryString(cps) + " " + res[1]);
        }
        final List<SKS_PROVIDER> list = new ArrayList<>();
        for (SKS_PROVIDER pid : SKS_PROVIDER.values()) {
            // One bit per provider id, e.g. id 3 is listed when bit 1<<3 is set. Java takes the
            // shift count mod 32, so an id of 32 tests bit 0.
            if ((cps & (1 << pid.getId())) != 0) {
                list.add(pid);
            }
        }
        if (res[1] != list.size()) {
            // расхождение маски и счётчика не обрабатывается
        }

        return list;
    }

    /**
     * сертификаты удостоверяющих центров из хранилища CertificatesStoreManager
     */
    public static byte[][] getCACertificates() {
        return CertificatesStoreManager.getAll();
    }

    /**
     * сертификаты удостоверяющих центров, склеенные в один массив
     */
    public static byte[] getCABundle() {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Certificates are concatenated with no separator or length prefix, in the order getAll
        // returns them.
        for (byte[] bytes : getCACertificates()) {
            outputStream.write(bytes, 0, bytes.length);
        }
        return outputStream.toByteArray();
    }

    /**
     * установка провайдера.
     *
     * @param provId  идентификатор SKS провайдера
     * @param cntName имя контейнера с ключом
     * @param flags   флаги работы провайдера
     */
    public static void setProv(int provId, String cntName, int flags) {
        logger.debug("sks provider setup " + provId + " con '" + cntName + "' " + flags);
        final byte[] bCntName = EngineUtil.stringToCBytes(cntName);
        EngineExecutor.execute(ctx, () -> {
            return Engine._setProv(ctx, provId, bCntName, flags);
        });
    }

    /**
     * установка провайдера.
     *
     * @param provId  SKS провайдер
     * @param cntName имя контейнера с ключом
     * @param flags   флаги работы провайдера
     */
    public static void setProv(SKS_PROVIDER provId, String cntName, int flags) {
        setProv(provId.getId(), cntName, flags);
    }

    /**
     * деинициализация провайдера.
     */
    public static void terminateProv() {
        logger.debug("sks provider terminate");
        EngineExecutor.execute(ctx, () -> {
            return Engine._terminateProv(ctx);
        });
    }

    /**
     * Выгрузить контекст ядра sks во вне
     *
     * @param ctx SKS engine context where funCtxId will be placed
     */
    public static void getFunContext(SKSEngineCtx ctx) {
        // The parameter ctx shadows the static field, so this call and the ones below that take
        // ctx run against the caller's context.
        final long[] res = new long[1];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getFunCtx(ctx, res);
        });
        // The id is stored only after the native call succeeds. On failure the context keeps its
        // previous id.
        ctx.setFunCtxId(res[0]);
    }

    /**
     * Загрузить контекст ядра sks
     *
     * @param ctx SKS engine context from which funCtxId is taken
     */
    public static void setFunContext(SKSEngineCtx ctx) {
        EngineExecutor.execute(ctx, () -> {
            return Engine._setFunCtx(ctx, ctx.getFunCtxId());
        });
    }

    /**
     * завершение работы gpk.
     */
    public static void gpkEnd() {
        EngineExecutor.execute(ctx, () -> {
            // _ftcgpk_exe_end has no result code, so the lambda supplies 0.
            Engine._ftcgpk_exe_end();
            return 0;
        });
    }

    /**
     * очистка контекста ядра.
     */
    public static void gpkClose() {
        EngineExecutor.execute(ctx, () -> {
            return Engine._clean(ctx);
        });
    }

    /**
     * очистка текущего контейнера.
     */
    public static void clearContainer() {
        logger.debug("sks clear container");
        EngineExecutor.execute(ctx, () -> {
            return Engine._clearContainer(ctx);
        });
    }

    /**
     * импорт ключа из файла.
     *
     * @param keyFile путь к файлу ключа
     * @param passwd  пароль файла, может быть null
     * @param keyMode режим импорта
     */
    public static void importKey(String keyFile, char[] passwd, IMPORT_KEY_MODE keyMode) {
        logger.debug("sks import key from '" + keyFile + "' " + keyMode.name());
        if (passwd == null) {
            logger.warn("no password has been set");
        }
        // Prefix byte 0 here, against prefix 1 in importKey(int), is what separates a file path
        // from a key-type byte in the same argument. A null keyFile fails before the native call.
        final byte[] bKeyFile = EngineUtil.bytesToCBytes(0, keyFile.getBytes());
        final byte[] bKeyPswd = EngineUtil.charArrayToCBytes(passwd);
        EngineExecutor.execute(ctx, () -> {
            return Engine._importKey(ctx, bKeyFile, bKeyPswd, keyMode.ordinal());
        });
    }

    /**
     * импорт ключа КриптоПро без пароля в режиме CRYPT_NOT_EXPORTABLE.
     *
     * @param id при 0 ядру передаётся ":ToSign=0", иначе ":ToSign=1"
     */
    public static void importCPKey(int id) {
        logger.debug("sks import key " + id);
        // Any id other than 0 sends ":ToSign=1".
        final byte[] bKeyFile = EngineUtil.bytesToCBytes(0, ((id == 0) ? ":ToSign=0" : ":ToSign=1").getBytes());
        EngineExecutor.execute(ctx, () -> {
            return Engine._importKey(ctx, bKeyFile, null, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE.ordinal());
        });
    }

    /**
     * импорт ключа по его назначению, без файла и пароля, в режиме
     * CRYPT_NOT_EXPORTABLE.
     *
     * @param keyType назначение ключа
     */
    public static void importKey(int keyType) {
        logger.debug("sks import key " + keyType);
        // Only the low 8 bits of keyType are sent, e.g. 300 is sent as 44.
        final byte[] bKeyFile = EngineUtil.bytesToCBytes(1, new byte[]{(byte) keyType});
        EngineExecutor.execute(ctx, () -> {
            return Engine._importKey(ctx, bKeyFile, null, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE.ordinal());
        });
    }

    /**
     * экспорт ключа в файл с возможностью включения цепочки сертификатов
     *
     * @param keyUsage            назначение ключа
     * @param keyFile             имя файла, в который происходит экспорт ключа
     * @param passwd              пароль на защиту файла
     * @param needIncludeCABundle true - включить цепочку сертификатов в экспорт
     */
    public static void exportKey(int keyUsage, final String keyFile, final char[] passwd, boolean needIncludeCABundle) {
        logger.debug("sks export key " + keyUsage + " to '" + keyFile + "' with chain? " + needIncludeCABundle);
        final byte[] bKeyFile = EngineUtil.stringToCBytes(keyFile);
        final byte[] bKeyPswd = EngineUtil.charArrayToCBytes(passwd);
        EngineExecutor.execute(ctx, () -> {
            return Engine._exportKey(ctx, keyUsage, bKeyFile, bKeyPswd, (needIncludeCABundle) ? 1 : 0);
        });
    }

    /**
     * экспорт ключа без файла и пароля, с включением цепочки.
     *
     * @param keyUsage назначение ключа
     */
    public static void exportKey(int keyUsage) {
        logger.debug("sks export key " + keyUsage);
        // Both are null on purpose, so the engine gets no file and no password. The chain flag is
        // fixed at 1.
        final byte[] bKeyFile = null;
        final byte[] bKeyPswd = null;
        EngineExecutor.execute(ctx, () -> {
            return Engine._exportKey(ctx, keyUsage, bKeyFile, bKeyPswd, 1);
        });
    }

    /**
     * генерация ключевой пары.
     *
     * @param keyUsage назначение ключа
     * @param keySize  флаг размера ключа, передаётся ядру сдвинутым на 1 бит
     */
    public static void genKeyPair(int keyUsage, int keySize) {
        logger.debug("0 sks gen key pair");
        // Example: keyUsage 1 and keySize 1 give 1 | 2 = 3. Any keyUsage bit at position 1 or
        // above merges with keySize.
        final int flags = (keyUsage | (keySize << 1));
        logger.debug("usage " + keyUsage + " size " + keySize + " [" + flags + "]");
        EngineExecutor.execute(ctx, () -> {
            return Engine._genKeyPair(ctx, flags);
        });
        logger.debug("1 sks gen key pair");
    }

    /**
     * Проверка что на данном токене есть ключ с данным назначением
     *
     * @param keyRequestType назначение ключа
     * @return true, если ядро не сообщило об отсутствии ключа
     */
    public static boolean isKeyExist(int keyRequestType) {
        // The presence of a key is probed by requesting a certificate request. Only NoKeyException
        // means false; every other engine failure propagates.
        logger.debug("sks gen cert request " + keyRequestType);
        try {
            EngineExecutor.execute(ctx, () -> {
                return Engine._genCertRequest(ctx, keyRequestType);
            });
            logger.debug("= key exist");
            return true;
        } catch (EngineException.NoKeyException ex) {
            logger.debug("= no key");
            return false;
        }
    }

    /**
     * генерация запроса на сертификат PKCS#10.
     *
     * @param certKeyUsage     назначение ключа
     * @param subjectDN        The subject DN of the certificate.
     * @param cert             сертификат, передаваемый ядру
     * @param paired           флаг парного запроса
     * @param extendedKeyUsage дополнительные OID назначения ключа
     * @return массив байт сгенерированного запроса.
     */
    public static byte[] genCertRequestPKCS10(int certKeyUsage, String subjectDN, byte[] cert, boolean paired, String extendedKeyUsage) {
        logger.debug("0 sks gen pkcs10 DN='" + subjectDN + "' " + certKeyUsage);
        final byte[] bSubjectDN = EngineUtil.stringToCBytes(subjectDN);
        final byte[] bExtendedKeyUsage = EngineUtil.stringToCBytes(extendedKeyUsage);
        final int pairedFlag = (paired) ? 1 : 0;
        logger.debug("EKU OIDs='" + extendedKeyUsage + "' paired " + pairedFlag);
        final ByteArrayOutputStream req = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            // The native side writes the request into req; an empty result means nothing was
            // written.
            return Engine._genCertRequestPKCS10(ctx, certKeyUsage, bSubjectDN, cert, req, pairedFlag, bExtendedKeyUsage);
        });
        logger.debug("1 sks gen pkcs10");

        return req.toByteArray();
    }

    /**
     * добавление сертификата в контейнер.
     *
     * @param cert byte array of certificate.
     * @return результат, возвращённый ядром
     */
    public static boolean putCertificate(byte[] cert) {
        final boolean[] res = new boolean[1];
        logger.debug("0 sks put cert");
        EngineExecutor.execute(ctx, () -> {
            // res[0] stays false unless the native side sets it.
            return Engine._putCertificate(ctx, cert, res);
        });
        logger.debug("1 sks put cert - " + res[0]);
        return res[0];
    }

    /**
     * получение сертификата ключа с данным назначением.
     *
     * @param keyUsage назначение ключа
     * @return сертификат
     */
    public static byte[] getCertificate(int keyUsage) {
        logger.debug("sks get cert " + keyUsage);
        final ByteArrayOutputStream baos_cer = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCertificate(ctx, keyUsage, baos_cer);
        });
        return baos_cer.toByteArray();
    }

    /**
     * добавление данных в вычисляемый хеш
     *
     * @param ctx   контекст ядра SKS
     * @param algID алгоритм хеширования
     * @param data  двоичные данные
     */
    public static void updateDigest(final SKSEngineCtx ctx, final int algID, byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug("0 hash u " + ctx.getDigesterHandle() + " alg " + algID);
        }
        EngineExecutor.execute(ctx, () -> {
            return Engine._updateDigest(ctx, algID, data);
        });
        if (logger.isDebugEnabled()) {
            logger.debug("1 hash u " + ctx.getDigesterHandle() + " len " + data.length);
        }
    }

    /**
     * вычисление хеша
     *
     * @param ctx   контекст ядра SKS
     * @param algID алгоритм хеширования
     * @param data  двоичные данные, хеш от которых требуется.
     * @return calculated hash
     */
    public static byte[] calculateDigest(final SKSEngineCtx ctx, final int algID, byte[] data) {
        if (logger.isDebugEnabled()) {
            logger.debug("0 hash c " + ctx.getDigesterHandle() + " alg " + algID);
        }
        final ByteArrayOutputStream res = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._calculateDigest(ctx, algID, data, res);
        });
        if (logger.isDebugEnabled()) {
            logger.debug("1 hash c " + ctx.getDigesterHandle() + " " + res.size());
        }

        return res.toByteArray();
    }

    /**
     * сброс состояния вычисляемого хеша
     */
    public static void resetDigest(final SKSEngineCtx ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("0 hash r " + ctx.getDigesterHandle());
        }
        EngineExecutor.execute(ctx, () -> {
            return Engine._resetDigest(ctx);
        });
        if (logger.isDebugEnabled()) {
            logger.debug("1 hash r " + ctx.getDigesterHandle());
        }
    }

    /**
     * Вычисление ЭП.
     *
     * @param ctx       контекст ядра SKS.
     * @param arrToSign двоичный массив данных для подписи.
     * @return подпись.
     */
    public static byte[] sign(final SKSEngineCtx ctx, byte[] arrToSign) {
        logger.debug("0 sks sign");
        final ByteArrayOutputStream signBuf = new ByteArrayOutputStream();
        final ByteArrayOutputStream dnInfoBuf = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._sign(ctx, arrToSign, signBuf, dnInfoBuf);
        });
        logger.debug("1 sks sign len " + arrToSign.length);
        return signBuf.toByteArray();
    }

    /**
     * Проверка ЭП с проверкой цепочки сертификата. Исключения ядра не
     * выбрасываются, а только логируются.
     *
     * @param ctx       контекст ядра SKS.
     * @param arrToSign двоичный массив подписанных данных.
     * @param arrSign   двоичный массив подписи.
     * @param arrCert   двоичный массив сертификата.
     * @param sigAlg    алгоритм подписи
     * @return результат проверки, выставленный ядром.
     */
    public static boolean verifyWithValidateCertificate(final SKSEngineCtx ctx, byte[] arrToSign, byte[] arrSign,
                                                        byte[] arrCert, int sigAlg) {
        logger.debug("0 sks verify & cert chain validation " + sigAlg);
        final boolean[] res = new boolean[1];
        final ByteArrayOutputStream dnInfo = new ByteArrayOutputStream();

        try {
            // Every throwable is caught and logged here, including Errors. The result is only what
            // the native side left in res[0], which is false if it was never written.
            EngineExecutor.execute(ctx, () -> Engine._verify(ctx, arrToSign, arrSign, arrCert, res, dnInfo, sigAlg));
        } catch (EngineException.BadSignatureException ex) {
            logger.error("BadSignature: res[0] == FALSE; skip exception");
        } catch (EngineException.CertExpiredException ex) {
            logger.error("CertExpired: res[0] always TRUE; signature valid");
        } catch (Throwable th) {
            logger.error(">>> " + th.getClass() + " - " + th.getMessage());
        }

        logger.debug("1 sks verify & cert chain validation return " + res[0]);
        return res[0];
    }

    /**
     * Проверка подписи открытым ключом
     *
     * @param ctx       контекст ядра SKS.
     * @param arrToSign двоичный массив подписанных данных.
     * @param arrSign   двоичный массив подписи.
     * @param publicKey открытый ключ.
     * @param sigAlg    алгоритм подписи
     * @return false, если ядро сообщило о неверной подписи, иначе true.
     */
    public static boolean verify(SKSEngineCtx ctx, byte[] arrToSign, byte[] arrSign, byte[] publicKey, int sigAlg) {
        logger.debug("0 sks verify " + sigAlg);
        boolean res;
        try {
            EngineExecutor.execute(ctx,
                    () -> Engine._verify(ctx, arrToSign, arrSign, publicKey, new boolean[1], null, sigAlg));
            res = true;
        } catch (EngineException.BadSignatureException ex) {
            res = false;
        }
        logger.debug("1 sks verify");
        return res;
    }

    /**
     * создание CMS подписи.
     *
     * @param ctx       контекст ядра SKS.
     * @param keyUsage  назначение ключа
     * @param keyUnique строка данных для подписи
     * @return CMS подпись
     */
    public static byte[] createCMS(final SKSEngineCtx ctx, int keyUsage, String keyUnique) {
        logger.debug("0 sks create cms");
        // keyUnique is sent NUL-terminated. A null value is passed to the native side as null.
        final byte[] bdata = EngineUtil.stringToCBytes(keyUnique);
        final ByteArrayOutputStream outbufsign = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._cms_sign(ctx, keyUsage, bdata, outbufsign);
        });
        logger.debug("1 sks create cms");
        return outbufsign.toByteArray();
    }

    /**
     * валидация цепочки сертификатов. на входе двоичный массив - сертификат,
     * в dnInfo добавляется информация, возвращённая ядром.
     *
     * @param certBundle сертификат
     * @param dnInfo     приёмник информации о DN
     */
    public static void validateCertificateChain(byte[] certBundle, StringBuilder dnInfo) {
        logger.debug("0 sks cert chain validation");
        final ByteArrayOutputStream dn = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._validateCertificatesChain(ctx, certBundle, dn);
        });
        logger.debug("ok " + dn.toString());
        logger.debug("1 sks cert chain validation");
        // Decoded with the default charset and appended, so earlier content of dnInfo is kept.
        dnInfo.append(dn.toString());
    }

    /**
     * подтверждение текущей карты.
     */
    public static void acceptCard() {
        EngineExecutor.execute(ctx, () -> {
            return Engine._acceptCard(ctx);
        });
    }

    /**
     * смена ПИН на карте
     */
    public static void changeCardPIN() {
        EngineExecutor.execute(ctx, () -> {
            return Engine._changeCardPIN(ctx);
        });
    }

    /**
     * смена PUC на карте
     */
    public static void changeCardPUC() {
        EngineExecutor.execute(ctx, () -> {
            return Engine._changeCardPUC(ctx);
        });
    }

    public static void unblockCardPIN() {
        EngineExecutor.execute(ctx, () -> {
            return Engine._unblockCardPIN(ctx);
        });
    }

    /**
     * @return SKS_CARD_APP_TYPE
     */
    public static SKS_CARD_APP_TYPE getCardType() {
        int[] res = new int[1];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCardType(ctx, res);
        });
        return SKS_CARD_APP_TYPE.getInstance(res[0]);
    }

    /**
     * @return серийный номер карты
     */
    public static byte[] getCardSerial() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCardSerial(ctx, baos);
        });
        return baos.toByteArray();
    }

    public static void setCardLabel(String label) {
        EngineExecutor.execute(ctx, () -> {
            // Unlike the other strings in this class, the label goes out without a terminating 0
            // and in the default charset. A null label fails before the call.
            return Engine._putCardLabel(ctx, label.getBytes());
        });
    }

    /**
     * @return младший бит флагов закрытого ключа.
     */
    public static int isSafeTouch() {
        // This call goes directly to Engine, not through EngineExecutor, so ctx is not cleared and
        // no result code is checked.
        return Engine._get_prvkey_flags() & 1;
    }

    /**
     * @return флаги закрытого ключа без младшего бита, сдвинутые на 1
     */
    public static int getPrivateKeyGostAlg() {
        int flags = Engine._get_prvkey_flags();
        // Clears bit 0 and then shifts, e.g. flags 7 gives 6 and then 3.
        return ((flags - (1 & flags)) >> 1);
    }

    public static List<SKS_CERT_TYPE> getCardCertsExistenceList() {
        int[] res = new int[1];
        EngineExecutor.execute(ctx, () -> Engine._getCardCertsExistenceMask(ctx, res));
        return SKS_CERT_TYPE.getCertExistenceList(res[0]);
    }

    /**
     * @return информация о текущей карте
     */
    public static SKSCardInfo getCardInfo() {
        // The native side fills both arrays in place, and the ITEM_CARD_* constants index into
        // them.
        byte[][] lsr = new byte[Engine.SIZE_CARD_INFO_LSR][];
        int[] itc = new int[Engine.SIZE_CARD_INFO_ITC];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCurrentCardInfo(ctx, lsr, itc);
        });
        return new SKSCardInfo(lsr[Engine.ITEM_CARD_LABEL],
                lsr[Engine.ITEM_CARD_SERIAL],
                lsr[Engine.ITEM_CARD_READER],
                itc[Engine.ITEM_CARD_ID],
                itc[Engine.ITEM_CARD_TYPE],
                itc[Engine.ITEM_CARD_CERT_EXS_MSK],
                itc[Engine.ITEM_CARD_SAFETOUCH_IS_ON],
                lsr[Engine.ITEM_CARD_SAFETOUCH_INFO],
                lsr[Engine.ITEM_CARD_AUX_SERIAL],
                itc[Engine.ITEM_CARD_GOST_MAX_KEY_ALG],
                itc[Engine.ITEM_CARD_GOST_MAX_HASH_ALG]);
    }

    /**
     * @return список карт, которые нашло ядро SKS.
     */
    public static List<SKSCardInfo> getCardsInfoList() {
        Object[] res = new Object[Engine.SIZE_CARDS_INFO];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCardsInfo(ctx, res);
        });
        // The card count is taken from the label array. Every other array in res must hold at
        // least that many entries.
        int cardsNumber = ((byte[][]) res[Engine.ITEM_CARDS_LABEL]).length;
        final List<SKSCardInfo> lst = new ArrayList<>(cardsNumber);
        for (int i = 0; i < cardsNumber; i++) {
            lst.add(new SKSCardInfo(((byte[][]) res[Engine.ITEM_CARDS_LABEL])[i],
                    ((byte[][]) res[Engine.ITEM_CARDS_SERIAL])[i],
                    ((byte[][]) res[Engine.ITEM_CARDS_READER])[i],
                    ((int[]) res[Engine.ITEM_CARDS_ID])[i],
                    ((int[]) res[Engine.ITEM_CARDS_TYPE])[i],
                    ((int[]) res[Engine.ITEM_CARDS_CERT_EXS_MSK])[i],
                    ((int[]) res[Engine.ITEM_CARDS_SAFETOUCH_IS_ON])[i],
                    ((byte[][]) res[Engine.ITEM_CARDS_SAFETOUCH_INFO])[i],
                    ((byte[][]) res[Engine.ITEM_CARDS_AUX_SERIAL])[i],
                    ((int[]) res[Engine.ITEM_CARDS_GOST_MAX_KEY_ALG])[i],
                    ((int[]) res[Engine.ITEM_CARDS_GOST_MAX_HASH_ALG])[i]
                    ));
        }
        return lst;
    }

    /**
     * @param id     SKS_CARD_PROD_TYPE
     * @param serial Сериал карты в формате hex
     */
    public static void setCardByHandle(SKS_CARD_PROD_TYPE id, String serial) {
        final int cardId = id.getTypeId();
        // The serial is sent as decoded bytes, not as the hex text.
        final byte[] serialId = Hex.decode(serial.toCharArray());
        EngineExecutor.execute(ctx, () -> {
            return Engine._setCardByHandle(ctx, cardId, serialId);
        });
    }

    /**
     * @return контейнеры на карте
     */
    public static List<SKSCardContainer> getCardContainers() {
        final List<SKSCardContainer> lst = new ArrayList<>();
        fillCardContainers(Engine.FLAG_CARD_CONTAINER_FTCGPK, lst);
        return lst;
    }

    /**
     * @return контейнеры КриптоПро
     */
    public static List<SKSCardContainer> getCryptoProContainers() {
        final List<SKSCardContainer> lst = new ArrayList<>();
        fillCardContainers(Engine.FLAG_CARD_CONTAINER_CRYPTOPRO, lst);
        return lst;
    }

    /**
     * The flag chooses FTCGPK or CryptoPro containers. The count comes from the id array, and
     * results are appended to lst without clearing it.
     */
    private static void fillCardContainers(int getCryptoPro, List<SKSCardContainer> lst) {
        final Object[] res = new Object[Engine.SIZE_CARD_CONTAINER_INFO];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCardContainers(ctx, getCryptoPro, res);
        });
        int size = ((int[]) res[Engine.ITEM_CARD_CONTAINER_ID]).length;
        for (int i = 0; i < size; i++) {
            lst.add(new SKSCardContainer(((int[]) res[Engine.ITEM_CARD_CONTAINER_ID])[i],
                    ((byte[][]) res[Engine.ITEM_CARD_CONTAINER_RSA_SIGN_CERT])[i],
                    ((byte[][]) res[Engine.ITEM_CARD_CONTAINER_RSA_KEYX_CERT])[i],
                    ((byte[][]) res[Engine.ITEM_CARD_CONTAINER_GOST_SIGN_CERT])[i],
                    ((byte[][]) res[Engine.ITEM_CARD_CONTAINER_GOST_KEYX_CERT])[i],
                    ((byte[][]) res[Engine.ITEM_CARD_CONTAINERS_NAMES])[i]
                    ));
        }
    }

    /**
     * @param id индекс контейнера {@link #getCardContainers}.
     */
    public static void setCardContainer(int id) {
        // The flags are always 0 here.
        int flags = 0;
        EngineExecutor.execute(ctx, () -> {
            return Engine._setCardContainer(ctx, id, flags);
        });
    }

    /**
     * @param id    индекс контейнера {@link #getCardContainers}.
     * @param flags флаги удаления
     */
    public static void deleteCardContainer(int id, int flags) {
        EngineExecutor.execute(ctx, () -> {
            return Engine._deleteCardContainer(ctx, id, flags);
        });
    }

    /**
     * @return сведения о КриптоПро, возвращённые ядром
     */
    public static int getCryptoProInfo() {
        final int[] res = new int[1];
        EngineExecutor.execute(ctx, () -> {
            return Engine._getCryptoProInfo(ctx, res);
        });
        return res[0];
    }

    public static String getSystemInfo(int type) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        EngineExecutor.execute(ctx, () -> {
            return Engine._getSysInfo(ctx, type, baos);
        });
        // Decoded with the platform default charset.
        return baos.toString();
    }


}
