package com.taltavia.isd.sks.security.consts;

/**
 * Defines the mode of initialization of the provider
 */
public enum PROVIDER_INIT_MODE {
	FOR_SIGN,           //used to sign
	FOR_VERIFY          //used to verify
}
