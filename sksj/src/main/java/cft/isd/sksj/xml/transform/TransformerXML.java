package cft.isd.sksj.xml.transform;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Класс преобразования xml документов при помощи заданного xsl шаблона
 */

public
class TransformerXML {

	/**
	 * Конструктор по-умолчанию
	 * Скрываем от посторонних
	 */
	private TransformerXML() {
		//
		// нельзя создавать экземпляры
		//
	}

	/**
	 * Метод преобразования xml документа с использованием указанного в uri xsl шаблона
	 *
	 * @param  document строка содержащая xml документ
	 * @param  xsl_uri uri нужного xsl шаблона
	 * @return результат преобразования
	 * @throws SKSJException
	 */
	public static String transformByXSL(String document, String xsl_uri)
		throws	SKSJException {

		//
		// создаем xsl шаблон из потока по указанному в документе uri (поток закрывается по выходе)
		//
		try (InputStream xsl = SksjXslStorage.getStreamFromURI(xsl_uri)) {
			// A null stream is reported as a wrong option, not as an I/O failure, so the caller
			// can tell a bad template URI from a failed transformation.
			if (xsl == null) {
				throw new SKSJException.IncorrectOptionException("Поток для чтения из файла шаблона не может быть пустым");
			}
			else {
				StringWriter	stringWriter = new StringWriter();
				StreamResult	streamResult = new StreamResult(stringWriter);

				StreamSource xmlSource = new StreamSource(new StringReader(document));
				Source xsltSource      = new StreamSource(xsl);

				// The factory and the compiled stylesheet are built anew on every call. Nothing is
				// cached between documents.
				TransformerFactory tranFact  = TransformerFactory.newInstance();
				Transformer        tran      = tranFact.newTransformer(xsltSource);
				tran.transform(xmlSource, streamResult);

				return	stringWriter.getBuffer().toString();
			}
		}
		catch (IOException|TransformerException ex) {
			// I/O errors, including one raised while closing the template stream, and XSLT errors
			// both surface as the same wrapped exception.
			throw new SKSJException.TransformerException(ex);
		}

	}

}
