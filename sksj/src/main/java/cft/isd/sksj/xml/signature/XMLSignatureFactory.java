/*
 * Creates XMLSignature implementations by format. Each XML_FORMAT maps to a class whose static
 * no-argument newInstance method is called reflectively. The int and Element overloads only select
 * a format and then delegate to the enum overload.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.xml.signature.formats.appmod.AppmodSignatureImpl;
import cft.isd.sksj.xml.signature.formats.xstandard.XStandardSignatureImpl;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.isd.sksj.core.SKSJException;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import org.w3c.dom.Element;

public class XMLSignatureFactory {
	protected static Map<XML_FORMAT, Class> xmlSignatureMap = 
		new EnumMap<XML_FORMAT, Class> (XML_FORMAT.class) {{
		this.put(XML_FORMAT.OLD_SKSB, AppmodSignatureImpl.class);
		this.put(XML_FORMAT.X_STANDARD, XStandardSignatureImpl.class);
	}};
	
	public static synchronized XMLSignature getInstance (XML_FORMAT sig) throws SKSJException {
		try {
			/**
			 * Получаем нужный класс и его newInstance() метод
			 */
			final Class<?> clazz = xmlSignatureMap.get(sig);
			final Method newInstance_method = clazz.getMethod ("newInstance");

			// The null receiver requires newInstance to be static. Any failure, including a format
			// absent from the map, is wrapped in XMLSignatureException.
			return (XMLSignature) newInstance_method.invoke (null);			
		} catch (Throwable ex) {
			throw new SKSJException.XMLSignatureException (ex);
		}
	}
    
	public static synchronized XMLSignature getInstance (int id) throws SKSJException {
		// The id is used as an index into values(), so an out-of-range id throws
		// ArrayIndexOutOfBoundsException before any lookup.
		final XML_FORMAT sig = XML_FORMAT.values()[id];

		return getInstance(sig);
	}

	public static synchronized XMLSignature getInstance (Element root) throws SKSJException {
		final XML_FORMAT sig = Utils.oldTypeXMLSigDoc(root) ? XML_FORMAT.OLD_SKSB : XML_FORMAT.X_STANDARD;

		return getInstance(sig);
	}
}
