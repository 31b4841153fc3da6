/*
 * Callback whose implementations report whether the user skipped the step.
 */
package com.taltavia.isd.sks.security.auth.callback;

import javax.security.auth.callback.Callback;

public interface SkippedCallback extends Callback {
	
	boolean isSkipped();

}
