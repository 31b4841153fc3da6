/*
 * Wraps one return value or an error for JSON output. setValue files the value into exactly one of
 * three fields by its runtime type. Only that field is written, as the "value" attribute, an
 * "array" element list, or a "value" or "error" element chosen by class.
 */
package cft.isd.tools.json;

import cft.isd.sksj.security.CardContainer;
import cft.isd.sksj.security.CardInfo;
import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;

import com.taltavia.isd.sksj.core.SKSJError;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.FIELD)
public class SKSJResult {

	@XmlAttribute(name = "value")
	private Object primitive;

	@XmlElements({
			@XmlElement(name = "error", type = SKSJError.class),
			@XmlElement(name = "value", type = SignedDataList.class),
			@XmlElement(name = "value", type = SignedDataToken.class),
			@XmlElement(name = "value", type = CertInfo.class),
			@XmlElement(name = "value", type = CardInfo.class),
			@XmlElement(name = "value", type = CardContainer.class)
	})
	private Object object;

	@XmlElements({
			@XmlElement(name = "array", type = CardInfo.class),
			@XmlElement(name = "array", type = CardContainer.class)
	})
	private List<?> list;

	/**
	 * Example: Integer 5 goes to primitive, an ArrayList of CardInfo goes to list and an SKSJError
	 * goes to object; a null result leaves all three fields null, and types such as Short go to
	 * object.
	 */
	private void setValue(Object result) {
		if (result instanceof Boolean
				|| result instanceof Integer
				|| result instanceof Long
				|| result instanceof String) {
			primitive = result;
		} else if (result instanceof List) {
			list = (List<?>) result;
		} else {
			object = result;
		}
	}

	/**
	 * Precedence follows setValue, which sets at most one field per instance.
	 */
	private Object getValue() {
		return primitive != null
				? primitive
				: list != null
				? list
				: object;
	}

	/**
	 * JAXB needs a no-argument constructor; it may be private.
	 */
	private SKSJResult() {
	}

	public SKSJResult(Object result) {
		setValue(result);
	}

}
