package com.taltavia.isd.sks.security;

import java.security.ProviderException;

/**
 * Operation was explicitly canceled by user.
 */
public class OperationCanceledException extends ProviderException {
	/**
	 * Unchecked because ProviderException is a RuntimeException, so callers need not declare it;
	 * the message is fixed.
	 */
	public OperationCanceledException() {
		super("Operation canceled by user");
	}
}
