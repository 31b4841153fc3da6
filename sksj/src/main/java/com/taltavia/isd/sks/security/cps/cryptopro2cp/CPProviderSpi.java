/*
 * Base class for the provider in this package: it passes the provider identifier up to
 * SKSProviderSpi and loads keys by handing the key usage to EngineWrapper.importCPKey.
 */
package com.taltavia.isd.sks.security.cps.cryptopro2cp;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

abstract public class CPProviderSpi extends SKSProviderSpi {
    CPProviderSpi(SKS_PROVIDER sks_prov) {
        super(sks_prov);
    }

    @Override
    protected void engineLoadKey(int keyUsage) {
        EngineWrapper.importCPKey(keyUsage);
    }
}
