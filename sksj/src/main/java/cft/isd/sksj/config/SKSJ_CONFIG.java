/*
 * Holds each named setting as an enum constant with a config key, a default and a current value.
 * The static load reads an XML properties file through XMLConfigurator and fills every constant's
 * value, falling back to the default when the key is absent or empty. set then updates one value
 * and writes it back through the same configurator, so load must run before any set.
 */
package cft.isd.sksj.config;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;

/**
 * Сконфигурированные параметры СКС-Ж, которые могут быть установлены
 * пользователем или гарантированно присутствовать
 *
 */

public enum SKSJ_CONFIG
{
	/**
	 * The defaults for the two key stores and the current folder come from SKSJMount.getBaseDir()
	 * when the enum class initialises.
	 */
	KEY_STORE("key.store", SKSJMount.getBaseDir()),				//kdp
	KEY_STORE_EX("external.key.store", SKSJMount.getBaseDir()),
	SKS_LOG_LVL("sks.log.level", SKSJLogger.DEF_SKSJ_LOG_LEVEL.toString()),
	FUN_LOG_LVL("fun.log.level", "0"),							//логгирование функций
	CURRENT_FOLDER("current.folder", SKSJMount.getBaseDir()),	//cur
	LANGUAGE("current.language", "ru"),
	DEBUG("debug.level", "0");

	private final String key;
	private final String defValue;
	private String value;

	private static XMLConfigurator configurator;

	/**
	 * The current value starts equal to the default, so get returns the default until load or set
	 * replaces it.
	 */
	SKSJ_CONFIG(String paramKey, String paramDefValue)
	{
		key = paramKey;
		defValue = paramDefValue;
		value = paramDefValue;
	}

	public String get()
	{
		return value;
	}

	public void set(String value)
	{
		this.value = value;
		configurator.saveProperty(key, value);
	}

	public static void load(String config, String comment)
	{
		configurator = new XMLConfigurator(config, comment);
		configurator.loadConfig();

		for (SKSJ_CONFIG v : values())
		{
			String prop = configurator.getProperty(v.key);
			// An empty string counts as missing, so a key stored as "" still yields the default.
			v.value = (prop == null || prop.length() == 0) ? v.defValue : prop;
		}
	}
}
