/*
 * Each call returns a new SKSCtxImpl, so separate contexts share no state.
 */
package cft.isd.security.sks.base;

public final class SKSCtxFactory {

	public static SKSCtx newInstance() {
		return new SKSCtxImpl();
	}
}
