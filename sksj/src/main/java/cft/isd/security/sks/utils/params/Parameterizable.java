/*
 * Contract for storing an object under a name and reading it back.
 */
package cft.isd.security.sks.utils.params;

interface Parameterizable {

	void setParameter(String name, Object value);

	Object getParameter(String name);
}
