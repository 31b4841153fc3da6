package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;

import com.taltavia.bankplus.StylesheetResource;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Класс для работы с хранилищем xsl-шаблонов для просмотра xml документов
 * <p>
 * Шаблон ищется в локальном хранилище по имени из uri с проверкой контрольной суммы;
 * если локальный шаблон не подошел и uri не локальный, то подпись шаблона загружается с сервера.
 * </p>
 */
public
class SksjXslStorage {

	private	static final String XSL_SUB_DIR	= "templates";

	/**
	 * Сертификат для проверки подписи файлов (xsl)
	 */
	public static final String FTC_XSL_WORKER =
		"-----BEGIN CERTIFICATE-----\n" + 
		"MIIC9TCCAl6gAwIBAgICNYUwDQYJKoZIhvcNAQEFBQAwTTELMAkGA1UEBhMCUlUx" +
		"KTAnBgNVBAoTIENlbnRlciBvZiBGaW5hbmNpYWwgVGVjaG5vbG9naWVzMRMwEQYD" +
		"VQQDEwpDbGFzcyAzIENBMB4XDTA5MDMyNjA5NDY0MVoXDTI4MDMyMTA5NDY0MVow" +
		"WDELMAkGA1UEBhMCUlUxFDASBgNVBAcTC05vdm9zaWJpcnNrMQwwCgYDVQQKEwND" +
		"RlQxDDAKBgNVBAsTA0NGVDEXMBUGA1UEAxMORlRDIFhTTCB3b3JrZXIwgZ8wDQYJ" +
		"KoZIhvcNAQEBBQADgY0AMIGJAoGBAMpp2X0O8XBZp+7NsyFPOnXdTLqVe2kXLo+O" +
		"pbQsfIMy9peCWp6ZWfOfhJTKz9vtQpQa4pY43WyRntYIyi9XDIaisNj895pu4acb" +
		"kYIyWP3xV9LfzIJ0US8Lcia1MBVN+GBU/urSBNI79vD0POT1xdqIkx5bYyepQQi6" +
		"+unqlrCXAgMBAAGjgdgwgdUwCQYDVR0TBAIwADARBglghkgBhvhCAQEEBAMCBaAw" +
		"CwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENlcnRp" +
		"ZmljYXRlMB0GA1UdDgQWBBR36Tfs/0seVVheruWL7pp1q0DiRzBfBgNVHSMEWDBW" +
		"oVGkTzBNMQswCQYDVQQGEwJSVTEpMCcGA1UEChMgQ2VudGVyIG9mIEZpbmFuY2lh" +
		"bCBUZWNobm9sb2dpZXMxEzARBgNVBAMTClByaW1hcnkgQ0GCAQMwDQYJKoZIhvcN" +
		"AQEFBQADgYEAlqoK95XRg0kqRf+5vqROFIO4YNG59fd424YaJcDTNm/TCc81HRPp" +
		"th6+7mm3yJUuEsg7y+VhPEM8Dl5ECWxO06M6ep7KZBPbbE0vk/3cv7XnnoaVoGPW" +
		"yLc1xVq7w73vOz8BzOZQ4DSlQgG8iZaCdx4Mxs+D+PuCDWtRkXD02eQ=\n" +
		"-----END CERTIFICATE-----";

	/**
	 * Логгер
	 */
	private static final SKSJLogger logger = new SKSJLogger(SksjXslStorage.class);

	protected static String  xslStoragePath;

	private SksjXslStorage() {
		//
		// нельзя создавать экземпляры
		//
	}

	public static void initialize(String baseDir) {

		xslStoragePath = Paths.get(baseDir, XSL_SUB_DIR).toString();
	}

	public static String getXslSubDirName() {

		return	XSL_SUB_DIR;
	}

	public static String getPath() {

		return	xslStoragePath;
	}

	/**
	 * Метод получения шаблона по-умолчанию
	 *
	 * @return InputStream xsl шаблона
	 * @throws IOException
	 */
	public static InputStream getDefault() 
		throws IOException {

		final String XSL_RESOURCE      = "/com/taltavia/bankplus/stylesheets.properties";
		final String XSL_PROPERTY_MASK = "xslt.stylesheet.default";

		Properties  props = new Properties();
		InputStream is;

		try (InputStream stream = new StylesheetResource(XSL_RESOURCE).getAsStream()) {
			if (stream != null) {
				props.load(stream);
			}
			else {
				throw new IOException(String.format("No found property file '%s'", XSL_RESOURCE));
			}
		}

		String defaultXslName = props.getProperty(XSL_PROPERTY_MASK);
		if (defaultXslName == null) {
			throw new IOException("No default XSLT document property found");
		}

		if ((is = StylesheetResource.class.getResourceAsStream(defaultXslName)) == null) {
			throw new IOException(String.format("No default XSLT document found, '%s'", defaultXslName));
		}

		return	is;
	}

	/**
	 * Проверка эквивалентности xsl шаблона c контрольной суммой
	 *
	 * @param name имя шаблона
	 * @param hash контрольная сумма шаблона
	 * @return признак валидности шаблона
	 */
	public static boolean checkXsl(String name, String hash) {
		try {
			URIBody bURI = URIBody.create(name, hash);
			logger.debug("%s", bURI);
			//noinspection ResultOfMethodCallIgnored
			bURI.checkLocalXSLFile(xslStoragePath);
		}
		catch (SKSJException|NullPointerException e) {
			return false;
		}

		return true;
	}

	/**
	 *  Проверка корректности подписи файла шаблона
	 * 
	 * @param xmls файл подписи
	 * @param xsl файл шаблона
	 * @throws SKSJException 
	 */
	public static void storeXsl(String xmls, String xsl)
		throws SKSJException {

		boolean	res = XmlSignatureWorker.verifySignature(xmls, xsl);
		logger.info("xsl verify = [%s]", res);
	}


	/**
	 * Валидация шаблона по подписи
	 * @param doc - документ содержащий шаблон и подпись
	 * @return boolean
	 */
	private static boolean verify(String doc)
	    throws SKSJException
    {
        boolean	res = XmlSignatureWorker.verifySignature(doc, false, false);

		logger.info("xsl verify = [%s]", res);

		return	res;
    }


    /**
	 * Получить InputStream шаблона по URI xsl шаблона
	 *
	 * @param uri name в формате "имя шаблона" или "имя шаблона?хэш"
	 *
	 * @return InputStream потока xsl шаблона для чтения
	 * @throws SKSJException
	 * @throws IOException
	 */
	public static InputStream getStreamFromURI(String uri)
		throws SKSJException, IOException {

		logger.info("xsl store = [%s]", xslStoragePath);

		if (uri == null) {
			//
			// возвращение отображения по шаблону из дистрибутива
			//
			logger.debug("отображение по шаблону из дистрибутива");
			return getDefault();
		}
		else {
			URIBody bURI = URIBody.parseURI(uri);
			logger.debug("%s", bURI);

			try {
				return new FileInputStream(bURI.checkLocalXSLFile(xslStoragePath)); // из local хранилища
			} catch (SKSJException ex) {
				if (bURI.isLocal) {
					//
					// локальный шаблон не найден или не прошел проверку
					//
					throw ex;
				}
				else {
					//
					// загрузка с сервера
					//
					String	xmls_uri = bURI.xslFile.substring(0, bURI.xslFile.length() - 3) + "xmls";
					logger.info("try to download [%s]", xmls_uri);

					String	doc = getStringFromUri(xmls_uri);
					if (verify(doc))
						return new FileInputStream(Paths.get(xslStoragePath, bURI.fileName).toFile());
					else
						throw new SKSJException.UnexpectedErrorException();
				}
			}
		}
	}

	/**
	 * Загрузить файл из сети и представить его в виде строки
	 * @param uri String адрес файла в интернете
	 * @return String загруженный файл в виде строки
	 */
	private static String getStringFromUri(String uri)
		throws 	SKSJException.UnexpectedErrorException {

	    try {
	        URL url = new URL(uri);
	        URLConnection con = new FileManagerClient().openDownloadConnection(url);
		    String str = IOUtils.toString(con.getInputStream());
	        str = str.replace('\u0000', ' ');
		    logger.trace(str);
	        return	str;
	    }
	    catch (IOException e) {
	        logger.error("Failed to download [%s]: %s", uri, e.getMessage());
	        throw new SKSJException.UnexpectedErrorException(e);
        }

	}

}
