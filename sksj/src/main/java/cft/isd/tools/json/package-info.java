/**
 * Puts every element of this package in the cft:isd:json namespace, qualified, matching
 * ObjectFactory.NAMESPACE.
 */
@XmlSchema(namespace = "cft:isd:json", elementFormDefault = XmlNsForm.QUALIFIED)
package cft.isd.tools.json;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
