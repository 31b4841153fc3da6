/*
 * Lets the parameter store be passed wherever the JCA expects an AlgorithmParameterSpec, adding no
 * behavior of its own.
 */
package cft.isd.security.sks.utils.params;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

public final class SKSAlgorithmParameterSpec extends Params implements AlgorithmParameterSpec {

	public SKSAlgorithmParameterSpec() {
		super();
	}

	protected SKSAlgorithmParameterSpec(Map<String, Object> map) {
		super(map);
	}
}
