/*
 * Name-to-object parameter store backed by a HashMap, with a typed read that falls back to a
 * default.
 */
package cft.isd.security.sks.utils.params;

import java.util.HashMap;
import java.util.Map;

public class Params implements Parameterizable {

	protected Map<String, Object> params;

	public Params() {
		params = new HashMap<String, Object>();
	}

	/**
	 * Entries are copied, so later changes to the given map don't reach this instance.
	 */
	protected Params(Map<String, Object> map) {
		if (map == null)
			throw new IllegalArgumentException("Map of parameters for new instance must be not null value");
		params = new HashMap<String, Object>();
		params.putAll(map);
	}

	public Object getParameter(String name) {
		return params.get(name);
	}
	
	public <T> T getParameter(String name, T defValue) {
        if (defValue == null)
            throw new IllegalArgumentException("Parameter's default value must be specified");
        T r = (T)params.get(name);
        // A key stored with null reads as absent and yields the default; the cast is unchecked.
        return (r == null) ? defValue : r;
    }

	public synchronized void setParameter(String name, Object value) {
		params.put(name, value);
	}
}
