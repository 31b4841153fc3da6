package cft.isd.sksj.xml.tools;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * Преобразование данных, формирование и разбор документов Xml
 */
public final class Utils
{
	private static SKSJLogger logger = new SKSJLogger(Utils.class);

	private static DocumentBuilderFactory dbFactory;

	private static TransformerFactory transFactory = TransformerFactory.newInstance();

	static {
		dbFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required, because lookups here and in the signature helper use
		// getElementsByTagNameNS and getLocalName.
		dbFactory.setNamespaceAware(true);
		dbFactory.setValidating(false);
		//
		// запрет внешних сущностей и внешних DTD при разборе
		//
		try {
			// If one feature is not supported, the calls after it in this block are skipped and
			// those settings keep the factory defaults.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			logger.error("XML parser features are not supported: %s", e.getMessage());
		}
		dbFactory.setXIncludeAware(false);
	}

	/**
	 * Создание последовательности случайных байтов заданной длины
	 * 
	 * @return массив байт
	 */
	public static byte[] getRandom(int n) {
		byte[] random = new byte[n];
		// n = 0 gives an empty array.
		new SecureRandom().nextBytes(random);
		return random;
	}
	
	public static String makeFormatedDate() {
		return makeFormatedDate(new Date());
	}
	
	private static String makeFormatedDate(Date date) {
		// Milliseconds are not zero-padded, so 5 ms prints as ".5" and 123 ms as ".123".
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S"); 
		return sdf.format(date);
	}

	
	public static String makeStanValue(String version) {
		// For version "1.0" this gives "v:sksj_1.0 " followed by the formatted date.
		return String.format("v:sksj_%s %s", version, makeFormatedDate());
	}


	/**
	 * Создание оберточного документа 
	 * 
	 * @param doc - родительский документ
	 * @param version - версия СКСПД (название)
	 * 
	 * @return возвращает корневой элемент оберточного документа
	 */
	public static Element makeWrapperDoc(Document doc, String version) {
		
		// The element has no namespace and is named "Document". signedDocument tests exactly that
		// name together with stan. It is created by doc so it can be attached there.
		Element		wrapper = doc.createElementNS(null, "Document");
		wrapper.setAttribute("stan", makeStanValue(version));

		return wrapper;
	}

	
	/**
	 * Особенности старого протокола - документы считаются подписанными
	 * и должны содержать в себе аттрибут stan!
	 * 
	 * @param	elem
	 * @return	true - если документ старого типа подписанный 
	 */
	public static boolean oldTypeXMLSigDoc(Element elem) {
		
		return  elem.getNodeName().equalsIgnoreCase("Document") &&
				elem.hasAttribute("stan") &&
				elem.hasChildNodes() &&
				elem.getElementsByTagName("Signature").getLength() > 0;
	}



	/**
	 * Проверка валидности сертификата
	 * 
	 * @param cert
	 * @return признак валидности сертификата
	 */
	public static boolean checkCertificateValidity(X509Certificate cert) {

		try {
			cert.checkValidity();
			return true;
		} catch (CertificateExpiredException | CertificateNotYetValidException ex) {
			return false;
		}
	}

	
	/**
	 * Получение Xml документа(node) в строковом представлении
	 * 
	 * @param node элемент документа
	 * @return строка с содержимым xml-документа
	 */
	public static String nodeToString(Node node) throws TransformerException {

		Source source = new DOMSource(node);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		// A Transformer must not be shared between threads, so each call creates its own from the
		// shared factory.
		Transformer transformer = transFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(source,  result);

		return stringWriter.toString();
	}

	
	/**
	 * Преобразование строки в xml документ
	 * 
	 * @param	doc строка xml
	 * 
	 * @return  Document(DOM)
	 */
	public static Document stringToDocument(String doc)
		throws	ParserConfigurationException,
				SAXException,
				IOException {
		
		try (InputStream is = new ByteArrayInputStream(doc.getBytes(Charset.forName("utf-8")))) {
			
			return dbFactory.newDocumentBuilder().parse(is);
		}
	}


	/**
	 * Проверка, является ли xml документ подписанным
	 * 
	 * @param	elem - корневой элемент документа
	 * @return	true - если корневой элемент Document содержит аттрибут stan
	 */
	public static boolean signedDocument(Element elem) {
		
		// Only the root name (in any case) and the stan attribute are tested. A freshly wrapped
		// document counts as signed before any Signature exists.
		return  elem.getNodeName().equalsIgnoreCase("Document") &&
				elem.hasAttribute("stan");
	}


	/**
	 * Получить mainData из корневого элемента xml документа
	 * 
	 * @param    elem - корневой элемент документа
	 * @return   элемент 'mainData' документа
	 * @throws   SKSJException NoDocumentException - если основные данные не найдены
	 */
	public static Element getMainData(Element elem) throws SKSJException {

		if (signedDocument(elem)) {
			//
			// xml документ подписан, основные данные находятся в первом дочернем элементе
			// (перед ним может быть текст отступа) элемента с Id mainData или Res0
			//
			for (int i=0; i < elem.getChildNodes().getLength(); i++) {
				Node node = elem.getChildNodes().item(i);
				// Only Element nodes report attributes, so the cast holds.
				if (node.hasAttributes()) {
					String	str = ((Element)node).getAttribute("Id");
					if (str.equalsIgnoreCase("mainData") ||
						str.equalsIgnoreCase("Res0")) {
						// Returns null when the object has no element child.
						return (Element)((Element)node).getElementsByTagName("*").item(0);
					}
				}
			}

			throw new SKSJException.NoDocumentException();
		}
		//
		// xml документ не подписан, получаем корневой элемент
		//
		return elem;
	}


	/**
	 * Проверка признака квитанции
	 *
	 * @param    elem
	 * @return   признак квитанции
	 * @throws   SKSJException
	 */
	public static boolean isConfirmRequired(Element
	elem) throws SKSJException {

		Element	element = getMainData(elem);
		String	doc_type = (element != null)
								? element.getAttribute("document_type")
								: null;

		// "a" gives false and "d" gives true. A missing attribute reads as "" and, like a null
		// main data element, throws.
		if (!(doc_type != null && (doc_type.equals("a") || doc_type.equals("d")))) {

			throw new SKSJException.NoDocumentTypeException();
		}

		return doc_type.equals("d");
	}
	
	
	/**
	 * Получение uri xsl шаблона документа
	 *
	 * @param   document
	 * @return  uri xsl шаблона 
	 * @throws  SKSJException
	 */
	public static String getURI(Document document)
	    throws SKSJException
	{
	    String			uri_str = null;
	    boolean			signed = signedDocument(document.getDocumentElement());

	    if (signed) {
	        //
	        // подписанный документ
	        //
	        logger.debug("searching xsl uri in signed doc");

	        NodeList nodes = document.getDocumentElement().getChildNodes();
	        Element  props = null;
	        for (int i=0; i<nodes.getLength(); i++) {
		        logger.debug("node name = [%s]", nodes.item(i).getNodeName());
		        // Only the first top-level Signature is used, so xsl_uri comes from the earliest
		        // signature's properties.
		        if ("Signature".equals(nodes.item(i).getLocalName())) {
			        logger.debug("found signature element");
		            props = (Element)((Element)nodes.item(i)).getElementsByTagNameNS("*", "SignatureProperty").item(0);
		            break;
                }
            }
            if (props == null) {
                logger.error("not found element SignatureProperty");
                throw new SKSJException.UnexpectedErrorException();
            }
            nodes = props.getElementsByTagName("xsl_uri");
            // No xsl_uri element leaves the result null.
            if (nodes!=null && nodes.getLength()!=0)
	            uri_str = nodes.item(0).getTextContent();
        }
        else {
            logger.debug("searching processing instructions");
            NodeList nodes = document.getChildNodes();
            logger.debug("processing instructions found [%d]", nodes.getLength());
            // Only top-level nodes are scanned, and there is no break, so the last matching
            // xml-stylesheet instruction wins.
            for (int i = 0; i < nodes.getLength(); i++) {
                try {
                    String nd = nodeToString(nodes.item(i));
                    logger.debug("ProcessingInstruction node = [%s]", nd);
                }
                catch (TransformerException e) {
                    e.printStackTrace();
                }
                if (nodes.item(i) instanceof ProcessingInstruction
	                && nodes.item(i).getNodeName().equalsIgnoreCase("xml-stylesheet")) {
                    ProcessingInstruction pi = (ProcessingInstruction) nodes.item(i);
                    String[] args = pi.getData().split(" ");
                    for (String arg : args) {
                        if (arg.startsWith("href")) {
                            // For `href='t.xsl'` the quote is "'" and the text between the first
                            // and last quote, t.xsl, is taken.
                            char quote = arg.charAt(arg.indexOf('=') + 1);	// значение в двойных или одинарных кавычках
                            uri_str = arg.substring(arg.indexOf(quote) + 1, arg.lastIndexOf(quote));
                            break;
                        }
                    }
                }
            }
        }

        logger.info("xsl uri = [%s]", uri_str);

        return uri_str;
	}
	
	
	/**
	 * Поиск uri в подписанном документе
	 * 
	 * @param 	root - корневой элемент документа
	 * @return	массив из uri, алгоритма и значения хэша или null, если uri не найден
	 */
	public static String[] getUriFromSignedXml(Element root) {
		
		logger.debug("searching reference uri in signed doc");
		
        NodeList nodes = root.getChildNodes();
        for (int i=0; i<nodes.getLength(); i++) {
        	Node node = nodes.item(i);
        	logger.debug("node name = [%s]", node.getNodeName());
        	if (node.hasAttributes()) {
        		String	str = ((Element)node).getAttribute("Id");
				// Returns the first reference of the metaData manifest that is not a "#" fragment,
				// i.e. an external attachment. "#mainData" is skipped.
				if (str.equalsIgnoreCase("metaData")) {
					NodeList refs = node.getChildNodes();
					for (int j=0; j<refs.getLength(); j++) {
						node = refs.item(j);
						if (node.hasAttributes() && ((Element)node).hasAttribute("URI")) {
							str = ((Element)node).getAttribute("URI");
							if (!str.startsWith("#")) {
								String[] res = new String[3];
								logger.debug("reference uri in signed doc = [%s]", str);
								res[0] = str;
								
								nodes = ((Element)node).getElementsByTagName("DigestMethod");
								str = (nodes.getLength() > 0)
												? ((Element)nodes.item(0)).getAttribute("Algorithm")
												: "";
								logger.debug("digest algorithm for uri in signed doc = [%s]", str);
								res[1] = str;
								
								nodes = ((Element)node).getElementsByTagName("DigestValue");
								str = (nodes.getLength() > 0)
												? nodes.item(0).getTextContent()
												: "";
								// Line breaks and spaces are removed from the Base64 digest so it
								// compares equal to a freshly encoded value.
								str = str.replaceAll("[\\n\\t\\r ]", "");
								logger.debug("digest value for uri in signed doc = [%s]", str);
								res[2] = str;
									
								return	res;
	            			}
	            		}
	            	}
				}
	        }
	    }
	    return	null;
	}
	

		
}
