/*
 * JAXB registry that declares the "method" and "result" root elements in the cft:isd:json
 * namespace. Converter calls its create methods to wrap objects before marshalling.
 */
package cft.isd.tools.json;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Object Factory for JSON objects creation
 */
@XmlRegistry
public class ObjectFactory {

	/** JSON namespace */
	public static final String NAMESPACE = "cft:isd:json";

	/**
	 * These QNames must use the same namespace and local names as the XmlElementDecl annotations
	 * below.
	 */
	private final static QName _SKSJResult_QNAME = new QName(NAMESPACE, "result");
	private final static QName _SKSJMethod_QNAME = new QName(NAMESPACE, "method");

	@XmlElementDecl(namespace = NAMESPACE, name = "result")
	public JAXBElement<SKSJResult> createSKSJResult(SKSJResult value) {
		// A null scope declares a global element, usable as a document root.
		return new JAXBElement<SKSJResult>(_SKSJResult_QNAME, SKSJResult.class, null, value);
	}

	@XmlElementDecl(namespace = NAMESPACE, name = "method")
	public JAXBElement<SKSJMethod> createSKSJMethod(SKSJMethod value) {
		return new JAXBElement<SKSJMethod>(_SKSJMethod_QNAME, SKSJMethod.class, null, value);
	}

}
