/*
 * Base class for the provider in this package. It overrides provider initialization so the engine
 * is bound to a combined container name built from the job container name and the container held
 * by SKS.
 */
package com.taltavia.isd.sks.security.cps.cryptopro3cp;

import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.PROVIDER_INIT_MODE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.wrapper.EngineWrapper;

import java.security.ProviderException;

abstract public class CPProviderSpi extends SKSProviderSpi {
    CPProviderSpi(SKS_PROVIDER sks_prov) {
        super(sks_prov);
    }

    @Override
    protected PROVIDER_INIT_MODE engineInitializeProv(String provider_name, PROVIDER_INIT_MODE init_mode) {
        String container = SKS.getContainer();
        // A null or empty container throws ProviderException. Otherwise, with JOB_CONTAINER_NAME
        // ":1" and a container "abc", setProv receives ":1,abc".
        if(SKS.getContainer() == null || SKS.getContainer().length() < 1) {
            throw new ProviderException("Illegal container name, "+ SKS.getContainer());
        } else {
            // The init_mode passed in is ignored; FOR_SIGN is always used and returned, and
            // setProv gets its ordinal.
            init_mode = PROVIDER_INIT_MODE.FOR_SIGN;
            EngineWrapper.setProv(sksInfo, JOB_CONTAINER_NAME + "," + container, init_mode.ordinal());
        }
        return init_mode;
    }
}
