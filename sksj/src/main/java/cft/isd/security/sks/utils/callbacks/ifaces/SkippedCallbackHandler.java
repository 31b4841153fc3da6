/*
 * Callback handler that also carries a skipped mark, which can be set and queried.
 */
package cft.isd.security.sks.utils.callbacks.ifaces;

import javax.security.auth.callback.CallbackHandler;

public interface SkippedCallbackHandler extends CallbackHandler {
    void setSkipped();

    boolean isSkipped();
}
