package cft.isd.security.sks.utils.callbacks.ifaces;

import javax.security.auth.callback.Callback;

/**
 * Callback requesting input of a password.
 */
public interface InputRightPasswordCallback extends Callback {
    
}
