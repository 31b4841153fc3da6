package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.cps.msrsacp.Provider;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.lang.reflect.Method;
import java.security.ProviderException;
import java.security.Security;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Фабрика для создания объектов {@link java.security.Provider} и их настройки под SKS
 */
public class ProviderFactory {

	private static Logger log = Logger.getLogger(ProviderFactory.class);

	/** Отображение типа провайдера на его Java-класс (используется рефлексия) */
	private static Map<SKS_PROVIDER, Class> prov_class_map;

	private static List<SKS_PROVIDER> sks_providerList;

	static {
		prov_class_map = new EnumMap<SKS_PROVIDER, Class>(SKS_PROVIDER.class){{
			put(SKS_PROVIDER.MS_RSA, Provider.class);
			put(SKS_PROVIDER.GPK_RSA, com.taltavia.isd.sks.security.cps.ftcgpkcp.Provider.class);
			put(SKS_PROVIDER.GPK_GOST, com.taltavia.isd.sks.security.cps.ftcgpkgostcp.Provider.class);
			put(SKS_PROVIDER.CPRO2, com.taltavia.isd.sks.security.cps.cryptoprocp.Provider.class);
			put(SKS_PROVIDER.CPRO2_I, com.taltavia.isd.sks.security.cps.cryptopro1cp.Provider.class);
			put(SKS_PROVIDER.CPRO2_II, com.taltavia.isd.sks.security.cps.cryptopro2cp.Provider.class);
			put(SKS_PROVIDER.SUN, com.taltavia.isd.sks.security.cps.suncp.Provider.class);
		}};
	}

	public static synchronized List<SKS_PROVIDER> getInstallProvidersList() {
		return sks_providerList;
	}

	private static synchronized void removeProv(SKS_PROVIDER prov) {
		Security.removeProvider(prov.getName());
	}

	/**
	 * Создать новый экземпляр провайдера и настроить его под SKS
	 * @param prov тип провайдера
	 */
	private static synchronized void installProv(SKS_PROVIDER prov) {
		try {
			Class<?> clazz = prov_class_map.get(prov);
			Method newInstance_method = clazz.getMethod("newInstance");
			java.security.Provider provider = (java.security.Provider) newInstance_method.invoke(null);
			int position = Security.addProvider(provider);

			if (log.isDebugEnabled()) {
				log.debug(String.format("Insert provider %s at position %d.", prov.getName(), position));
			}
		} catch (Throwable t) {
			throw new ProviderException("Can't install provider " + prov.getName(), t);
		}
	}

	/**
	 * Зарегистрировать из общего числа типов провайдеров SKS определённое подмножество
	 * @param lst список типов провайдеров
	 */
	static synchronized void installProviders(List<SKS_PROVIDER> lst) {
		sks_providerList = prov_class_map.keySet().stream().filter(lst::contains).collect(Collectors.toList());
		sks_providerList.add(SKS_PROVIDER.SUN);
		for (SKS_PROVIDER p : sks_providerList) {
			installProv(p);
		}
		if (log.isTraceEnabled()) {
			log.trace("Installed providers : ");
			for (java.security.Provider p : Security.getProviders()) {
				log.trace(p.toString() + " : " + p.getInfo());
			}
		}
	}

	/**
	 * Удалить все зарегистрированные провайдеры.
	 */
	static synchronized void removeProviders() {
		for (SKS_PROVIDER p : SKS_PROVIDER.values()) {
			removeProv(p);
		}
		if (log.isTraceEnabled()) {
			log.trace("Installed providers : ");
			for (java.security.Provider p : Security.getProviders()) {
				log.trace(p.toString() + " : " + p.getInfo());
			}
		}
	}

	/**
	 * Предоставить зарегистрированный ранее экземпляр провайдера криптографических средств указанного типа в системе
	 * @param prov тип провайдера
	 * @return экземпляр провайдера
	 */
	public static synchronized SKSProvider getInstance(SKS_PROVIDER prov) {
		SKSProviderSpi provider = (SKSProviderSpi) Security.getProvider(prov.getName());
		if (provider != null) provider.initForVerify();
		return provider;
	}
}
