/*
 * Converts between JSON text and the SKSJMethod and SKSJResult binding classes with JAXB and the
 * EclipseLink JSON media type. Every call builds a new JAXBContext and marshaller or unmarshaller.
 * Method JSON keeps the root key and uses "args" as the value wrapper in both directions, so
 * toSKSJMethod reads what toJSON(SKSJMethod) writes. Result JSON has no root key. Converting an
 * error never throws and falls back to a fixed JSON string.
 */
package cft.isd.tools.json;

import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;
import org.eclipse.persistence.oxm.MediaType;

public class Converter {

	/**
	 * Wraps objects in JAXBElements that carry the namespace-qualified root names "method" and
	 * "result", which the marshallers need because the classes are wrapped by the factory rather
	 * than marshalled directly.
	 */
	protected static ObjectFactory objectFactory = new ObjectFactory();

	public static SKSJMethod toSKSJMethod(String json) throws JAXBException {
		// A context path built from the package name makes JAXB load this package's ObjectFactory
		// and package-level schema settings.
		JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		jaxbUnmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, MediaType.APPLICATION_JSON);
		// With the root included, input must be an object whose single key is the "method" root;
		// "args" is the key that holds the mixed or any-element content, matching toJSON.
		jaxbUnmarshaller.setProperty(UnmarshallerProperties.JSON_INCLUDE_ROOT, true);
		jaxbUnmarshaller.setProperty(UnmarshallerProperties.JSON_VALUE_WRAPPER, "args");
		// Giving the declared type makes the unmarshaller return a JAXBElement of SKSJMethod,
		// whose value is the parsed call.
		return jaxbUnmarshaller.unmarshal(new StreamSource(new StringReader(json)), SKSJMethod.class).getValue();
	}


	public static String toJSON(SKSJMethod sksjMethod) throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(SKSJMethod.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbMarshaller.setProperty(MarshallerProperties.MEDIA_TYPE, MediaType.APPLICATION_JSON);
		jaxbMarshaller.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, true);
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
		jaxbMarshaller.setProperty(MarshallerProperties.JSON_VALUE_WRAPPER, "args");
		JAXBElement<SKSJMethod> jaxbElement = objectFactory.createSKSJMethod(sksjMethod);
		StringWriter stringWriter = new StringWriter();
		jaxbMarshaller.marshal(jaxbElement, stringWriter);
		return stringWriter.toString();
	}

	public static String toJSON(SKSJResult sksjResult) throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(SKSJResult.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbMarshaller.setProperty(MarshallerProperties.MEDIA_TYPE, MediaType.APPLICATION_JSON);
		// Without the root, the top-level keys of the output are the result's own fields: "value",
		// "error" or "array".
		jaxbMarshaller.setProperty(MarshallerProperties.JSON_INCLUDE_ROOT, false);
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
		JAXBElement<SKSJResult> jaxbElement = objectFactory.createSKSJResult(sksjResult);
		StringWriter stringWriter = new StringWriter();
		jaxbMarshaller.marshal(jaxbElement, stringWriter);
		return stringWriter.toString();
	}

	public static String toJSON(SKSJError sksjError) {
		try {
			return toJSON(new SKSJResult(sksjError));
		} catch (Throwable t) {
			// Any failure, including an Error, yields a hand-built string with the same no-root
			// shape, an "error" object holding the E_UNEXPECTED code and a fixed text.
			return String.format("{\"error\":{\"code\":%d,\"text\":\"Unexpected exception: sksj error -> JSON\"}}", SKSJException.E_UNEXPECTED);
		}
	}

}
