package cft.isd.security.sks.utils.callbacks.ifaces;

import javax.security.auth.callback.Callback;

/**
 * Callback requesting input of a password again after a wrong one.
 */
public interface InputWrongPasswordCallback extends Callback {
 
}
