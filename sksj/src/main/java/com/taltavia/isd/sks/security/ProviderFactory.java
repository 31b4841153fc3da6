/*
 * Registers this library's JCA providers with java.security.Security and hands them out for
 * signature checking. installProviders builds an ordered list from a fixed enum-to-class table
 * filtered by the caller's list, appends SUN, then instantiates and adds each provider. It finally
 * hides three CryptoPro variants from the reported list. removeProviders unregisters every enum
 * name and drops the list. Every method is static synchronized on the class, so install, removal
 * and lookup never interleave.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фабрика регистрации провайдеров и их создания
 */
public class ProviderFactory {

    private static final Logger logger = LoggerFactory.getLogger(ProviderFactory.class);

    /**
     * The key order of this EnumMap follows the declaration order of SKS_PROVIDER, not the order
     * of any caller's list, and it fixes the order, and so the priority, in which providers are
     * installed.
     */
    private static Map<SKS_PROVIDER, Class> prov_class_map = new EnumMap<SKS_PROVIDER, Class>(SKS_PROVIDER.class) {{
        put(SKS_PROVIDER.MS_RSA, Provider.class);
        put(SKS_PROVIDER.GPK_RSA, com.taltavia.isd.sks.security.cps.ftcgpkcp.Provider.class);
        put(SKS_PROVIDER.GPK_GOST, com.taltavia.isd.sks.security.cps.ftcgpkgostcp.Provider.class);
        put(SKS_PROVIDER.CPRO2, com.taltavia.isd.sks.security.cps.cryptoprocp.Provider.class);
        put(SKS_PROVIDER.CPRO2_I, com.taltavia.isd.sks.security.cps.cryptopro1cp.Provider.class);
        put(SKS_PROVIDER.CPRO2_II, com.taltavia.isd.sks.security.cps.cryptopro2cp.Provider.class);
        put(SKS_PROVIDER.CPRO2_III, com.taltavia.isd.sks.security.cps.cryptopro3cp.Provider.class);
        put(SKS_PROVIDER.SUN, com.taltavia.isd.sks.security.cps.suncp.Provider.class);
    }};

    /**
     * Null until installProviders runs and null again after removeProviders;
     * getInstallProvidersList returns this same list object, not a copy.
     */
    private static List<SKS_PROVIDER> sks_providerList;

    /**
     * Список установленных провайдеров по порядку
     *
     * @return список установленных провайдеров
     */
    public static synchronized List<SKS_PROVIDER> getInstallProvidersList() {
        return sks_providerList;
    }

    /**
     * Alias удаления провайдера
     *
     * @param prov провайдер для удаления
     */
    private static synchronized void removeProv(SKS_PROVIDER prov) {
        Security.removeProvider(prov.getName());
    }

    /**
     * Alias для установки провайдера с выставленным приоритетом по возрастанию
     *
     * @param prov провайдер для установки
     */
    private static synchronized void installProv(SKS_PROVIDER prov) {
        try {
            java.security.Provider provider;
            Class<?> clazz = prov_class_map.get(prov);
            // Each mapped class must expose a public static no-argument newInstance, which is why
            // a null target works. Any failure here, including a constant with no map entry,
            // reaches the catch below and is rethrown as a ProviderException naming the constant.
            Method newInstance_method = clazz.getMethod("newInstance", new Class[0]);
            provider = (java.security.Provider) newInstance_method.invoke(null, new Object[0]);

            // addProvider appends at the lowest priority and returns its 1-based position, or -1
            // when a provider with that name is already registered.
            int position = Security.addProvider(provider);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Insert provider %s at position %d.", prov.getName(), position));
        } catch (Throwable t) {
            throw new ProviderException("Can't install provider " + prov.getName(), t);
        }
    }

    /**
     * Функция установки всех поддерживаемых провайдеров,
     * отфильтрованных по заданному списку lst
     */
    static synchronized void installProviders(List<SKS_PROVIDER> lst) {
        sks_providerList = prov_class_map.keySet().stream()
                .filter(lst::contains)
                .collect(Collectors.toList());
        // SUN is appended after the filtered entries whatever lst holds, so it is installed last.
        sks_providerList.add(SKS_PROVIDER.SUN);

        for (SKS_PROVIDER p : sks_providerList)
            installProv(p);

        if (logger.isTraceEnabled()) {
            logger.trace("Installed providers : ");
            for (java.security.Provider p : Security.getProviders())
                logger.trace(p.toString() + " : " + p.getInfo());
        }

        // The three CryptoPro variants stay registered in Security but are left out of the
        // reported list; remove drops only the first occurrence of each.
        sks_providerList.remove(SKS_PROVIDER.CPRO2_I);
        sks_providerList.remove(SKS_PROVIDER.CPRO2_II);
        sks_providerList.remove(SKS_PROVIDER.CPRO2_III);
    }

    static synchronized void removeProviders() {
        sks_providerList = null;
        // Iterates every enum constant, not just the installed ones; Security.removeProvider does
        // nothing for a name that is not registered.
        for (SKS_PROVIDER p : SKS_PROVIDER.values())
            removeProv(p);

        if (logger.isTraceEnabled()) {
            logger.trace("Installed providers : ");
            for (java.security.Provider p : Security.getProviders())
                logger.trace(p.toString() + " : " + p.getInfo());
        }
    }

    /**
     * Выборка экземпляра провайдера по имени и инициализация его для использования в задачах проверки подписи.
     *
     * @param prov - имя провайдера
     * @return экземпляр провайдера или null если провайдер не установлен
     */
    public static synchronized SKSProvider getInstance(SKS_PROVIDER prov) {
        // Looks up the constant's name in the global Security list and initializes the provider
        // for verification on every call; a name that is not registered yields null and nothing is
        // initialized.
        SKSProviderSpi provider = (SKSProviderSpi) Security.getProvider(prov.getName());
        if (provider != null)
            provider.initForVerify();
        return provider;
    }
}
