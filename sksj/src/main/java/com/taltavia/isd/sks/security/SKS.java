/*
 * Static entry point that brings the native engine and the providers up and down. init runs once:
 * it reads the fun-log settings from system properties, loads and version-checks the native
 * library, starts the engine, then installs the providers the engine reports. The inited flag
 * gates setLanguage, clean and terminate, which do nothing before init succeeds. clean closes the
 * GPK session and reinstalls all providers. terminate shuts down the current provider, runs clean,
 * removes the providers and clears inited.
 */
package com.taltavia.isd.sks.security;

import cft.isd.security.sks.card.CardController;
import cft.isd.security.sks.card.SKSCardController;

import com.taltavia.isd.sks.engine.Engine;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineWrapper;
import com.taltavia.isd.tools.util.Mounter;

import java.io.IOException;
import java.security.ProviderException;
import java.util.List;
import java.util.Properties;

public final class SKS {
    private static boolean inited;
    /**
     * Volatile so that a change made by turnLoggingOn or turnLoggingOff, which are not
     * synchronized, is seen by other threads.
     */
    private static volatile boolean needDebug = false;
    private static boolean keepKeyInWinStore;
    private static String container;

    /**
     * Each constant pairs a system property key with the value used when that property is not set;
     * for example, without -Dsks.log.fun.level the engine gets level "0".
     */
    public enum PARAM_NAMES {
        FUN_LOG_NAME("sks.log.fun.name", "fun4j.log"),
        FUN_LOG_LEVEL("sks.log.fun.level", "0");

        private final String name;
        private final String defValue;

		PARAM_NAMES(String paramName, String paramDefValue) {
            name = paramName;
            defValue = paramDefValue;
        }
        public String getName() {
            return name;
        }
        public String getDefaultValue() {
            return defValue;
        }
    }

    static {
        turnLoggingOff();
    }

		public static void turnLoggingOff(){
			needDebug = false;
		}

		public static void turnLoggingOn(){
			needDebug = true;
		}

		public static boolean needDebug(){
			return needDebug;
		}

    /**
     * Установка языка в сообщениях ошибок
     *
     * @param lang язык
     */
    public static synchronized void setLanguage(String lang) {
        if (!inited)
            return;
        // Null or "ru" in any letter case selects Russian; any other value, such as "EN" or "de",
        // selects English.
        int id = lang == null ? Engine.FLAG_LANG_RU : lang.equalsIgnoreCase("ru") ? Engine.FLAG_LANG_RU : Engine.FLAG_LANG_EN;
        EngineWrapper.setLang(id);
    }

    /**
     * Подготовка нативных библиотек в каталоге libDir
     *
     * @param libDir каталог нативных библиотек
     * @throws IOException
     * @throws SecurityException
     * @throws ProviderException
     */
    public static synchronized void mount(String libDir) throws IOException, SecurityException, ProviderException {
        // Unlike init, this neither checks nor sets inited.
        new Mounter().downloadLibraries(libDir);
    }

    /**
     * Функция инициализации путей к библиотекам и логам
     *
     * @param baseDir путь к файлу лога
     * @param libDir  путь к нативным библиотекам
     * @throws ProviderException
     */
    public static synchronized void init(String baseDir, String libDir) throws ProviderException {
        // Repeated calls after a successful init do nothing; if any step below throws, inited
        // stays false and the next call starts over.
        if (inited)
            return;

        Properties sysProps = System.getProperties(); // 1. устанавливаем JVM свойства
        Properties sksProps = new Properties();
        for (PARAM_NAMES p : PARAM_NAMES.values())
            sksProps.setProperty(p.getName(), sysProps.getProperty(p.getName(), p.getDefaultValue()));

        EngineWrapper.load(libDir);
        EngineWrapper.checkCompatibleVersion();
        EngineWrapper.init(
                sksProps.getProperty(PARAM_NAMES.FUN_LOG_NAME.getName()),
                sksProps.getProperty(PARAM_NAMES.FUN_LOG_LEVEL.getName()),
                baseDir,
                EngineWrapper.getCABundle()
        );

        // 3. устанавливаем провайдеры

        List<SKS_PROVIDER> providerList = EngineWrapper.getProviders();
        ProviderFactory.installProviders(providerList);

        inited = true;
    }

    /**
     * Функция деинициализации
     *
     * @throws ProviderException
     */
    public static synchronized void terminate() throws ProviderException {
        if (!inited)
            return;
        SKSProviderSpi curProv = SKSProviderSpi.getCurrentProvider();
        if (curProv != null) {
            // The container is cleared unless the current provider is BCR, one of the two GPK
            // providers or SUN, or unless keepKeyInWinStore has been set; the provider is
            // terminated in every case.
            if (!curProv.getName().equals(SKS_PROVIDER.BCR.getName()) &&
                    !curProv.getName().equals(SKS_PROVIDER.GPK_RSA.getName()) &&
                    !curProv.getName().equals(SKS_PROVIDER.GPK_GOST.getName()) &&
                    !curProv.getName().equals(SKS_PROVIDER.SUN.getName()) && !keepKeyInWinStore)
                curProv.clearContainer();
            curProv.terminate();
        }
        // clean has to run while inited is still true, because it returns early otherwise; it
        // reinstalls the providers, and the next line then removes them.
        clean();
        ProviderFactory.removeProviders();
        inited = false;
    }

    /**
     * Функция очистки сквозных структур
     *
     * @throws ProviderException
     */
    public static synchronized void clean() throws ProviderException {
        if (!inited)
            return;

        // A failure to close GPK is swallowed, so the providers are still rebuilt.
        try {
            EngineWrapper.gpkClose();
        } catch (Exception e) { // ignore;
        }

        ProviderFactory.removeProviders();

        // 2. поднимаем все провайдеры

        List<SKS_PROVIDER> providerList = EngineWrapper.getProviders();
        ProviderFactory.installProviders(providerList);
    }

    public static void setKeepKeyInWinStore(boolean keepKey) {
        keepKeyInWinStore = keepKey;
    }

    public static void setContainer(String container) {
        SKS.container = container;
    }

    public static String getContainer() {
        return container;
    }

    /**
     * Получение текущего провайдера
     *
     * @return  текущий провайдер
     */
    public static SKSProvider getCurrentProvider() {
        return SKSProviderSpi.getCurrentProvider();
    }

    /**
     * Получение контроллера карт
     *
     * @return  контроллер карт
     */
    public synchronized static CardController getCardController() {
        // Each call builds a new controller; nothing is cached.
        return new SKSCardController();
    }

    // Информация о библиотеке CryptoPro от нативного модуля
    public static int getCryptoProInfo() {
        return EngineWrapper.getCryptoProInfo();
    }

    public static String getSystemInfo(int mode) {
        return EngineWrapper.getSystemInfo(mode);
    }
}
