package com.taltavia.isd.sks.security;

import cft.isd.security.sks.card.CardController;
import cft.isd.security.sks.card.SKSCardController;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineWrapper;
import com.taltavia.isd.tools.util.Mounter;

import java.io.IOException;
import java.security.ProviderException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Исполняемый класс служебных функций ПАКМ
 */
public final class SKS {

	private static final String sks_package = "cft.isd.security.sks";

	static {
		turnLoggingOff();
	}

	private static boolean inited;

	/**
	 * Именованные параметры для системных свойств
	 */
	public enum PARAM_NAMES {
		FUN_LOG_NAME("sks.log.fun.name","fun4j.log"),
		FUN_LOG_LEVEL("sks.log.fun.level", "0");

		private String name;
		private String defValue;

		PARAM_NAMES(String paramName, String paramDefValue) {
			name = paramName;
			defValue = paramDefValue;
		}

		public String getName() {
			return name;
		}

		public String getDefaultValue(){
			return defValue;
		}
	}

	private static volatile boolean needDebug;

	/**
	 * Запретить логгирование
	 */
	public static void turnLoggingOff() {
		needDebug = false;
		Logger.getLogger(sks_package).setLevel(Level.OFF);
	}

	/**
	 * Включить логгирование отладочных сообщений и ошибок
	 */
	public static void turnLoggingOn() {
		needDebug = true;
		Logger.getLogger(sks_package).setLevel(Level.ALL);
	}

	/**
	 * Проверяет, разрешено ли логгирование
	 * @return если разрешено логгирование отладочных сообщений, то возвращается {@code true}
	 */
	public static boolean needDebug() {
		return needDebug;
	}

	/**
	 * Установить язык для всех сообщений от SKS (исключения, коды ошибок криптонити, ...)
	 * <p>Поддерживаемые языки:</p>
	 * <p>ru - русский</p>
	 * <p>en - английский</p>
	 * @param lang язык
	 */
	public static synchronized void setLanguage(String lang) {
		if (!inited){
			return;
		}
		int id;

		if (lang == null) id = 0;
		else if (lang.equalsIgnoreCase("ru")) id = 0;
		else id = 1;

		EngineWrapper.setLang(id);
	}

	/**
	 * Подгрузить неоходимые нативные библиотеки
	 * @param libdir директория, в которой нужно разместить подгруженные компоненты
	 * @throws IOException
	 * @throws SecurityException
	 * @throws ProviderException
	 */
	public static synchronized void mount(String libdir) throws IOException, SecurityException, ProviderException {
		new Mounter().downloadLibraries(libdir);
	}

	/**
	 * Проверить и инициализировать все нужные API-СКЗИ при условии, что файлы нужных нативных библиотек уже есть и загружены<br>
	 * Зарегистрировать провайдеры для доступных криптографических средств<br>
	 * Если какой-то или все используемые криптографические средства отсутствуют или не функционируют - ошибка
	 * @param baseDir рабочая директория, куда установлены дистрибутивные файлы криптосредств средства ПАКМ<br>
	 * @param libDir директория, где будет производиться поиск дополнительных библиотек
	 * @throws ProviderException
	 */
	public static synchronized void init(String baseDir, String libDir) throws ProviderException {

		if (inited) return;

		Properties pp = System.getProperties();
		Properties sksProps = new Properties();
		for (PARAM_NAMES p: PARAM_NAMES.values()) {
			sksProps.setProperty(p.getName(), pp.getProperty(p.getName(),p.getDefaultValue()));
		}
		EngineWrapper.load(libDir);
		EngineWrapper.checkCompatibleVersion();
		List<SKS_PROVIDER> sksProviders = EngineWrapper.init(sksProps.getProperty(PARAM_NAMES.FUN_LOG_NAME.getName()), sksProps.getProperty(PARAM_NAMES.FUN_LOG_LEVEL.getName()), baseDir, EngineWrapper.getCABundle());
		ProviderFactory.installProviders(sksProviders);
		inited = true;
	}

	/**
	 * Завершить работу текущего провайдера, удалить все зарегистрированные провайдеры, установленные API-СКЗИ
	 * @throws ProviderException
	 */
	public static synchronized void terminate() throws ProviderException {

		if (!inited) return;

		SKSProviderSpi curProv = SKSProviderSpi.getCurrentProvider();
		if (curProv != null){
			// Для этих провайдеров контейнер не очищается
			if (
					!curProv.getName().equals(SKS_PROVIDER.BCR.getName()) &&
					!curProv.getName().equals(SKS_PROVIDER.GPK_RSA.getName()) &&
					!curProv.getName().equals(SKS_PROVIDER.GPK_GOST.getName()) &&
					!curProv.getName().equals(SKS_PROVIDER.SUN.getName())
			) {
				curProv.clearContainer();
			}
			curProv.terminate();
		}
		clean();
		ProviderFactory.removeProviders();
		inited = false;
	}
	
	/**
	 * Закрыть дескрипторы API-СКЗИ
	 * @throws ProviderException
	 */
	public static synchronized void clean() throws ProviderException {
		
		if (!inited) return;

		EngineWrapper.gpkClose();
	}

	/**
	 * Предоставить текущий провайдер из списка зарегистрированных.
	 * @return текущий провайдер
	 */
	public static SKSProvider getCurrentProvider() {
		return SKSProviderSpi.getCurrentProvider();
	}

	/**
	 * Создать объект, повзоляющий работать с закрытым ключом на текущей смарт-карте (если она вставлена)
	 * @return контроллер ключа
	 */
	public static synchronized CardController getCardController() {
		return new SKSCardController();
	}
	
	/**
	 * Получить версию СКЗИ по информации с ключевого диска
	 * @return Версия СКЗИ по информации с ключевого диска
	 */
	public static int getCryptoProInfo() {
		return EngineWrapper.getCryptoProInfo();
	}

	/**
	 * Получить системную информацию в виде текста, включающую в себя данные об ОС, драйверы и версии программного обеспечения
	 * @param flags флаги запроса
	 * @return системная информация
	 */
	public static String getSystemInfo(int flags) {
		return EngineWrapper.getSystemInfo(flags);
	}
}
