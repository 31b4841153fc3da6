/*
 * Serves one registered local file as the content of one remote URI during signature reference
 * processing. addFile stores the pair. engineCanResolve accepts a reference only when its URI
 * attribute equals the stored remote URI, ignoring case, and engineResolve then streams the stored
 * local path. Until addFile is called both values are empty, so only an empty URI attribute
 * matches.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.base.SKSJLogger;

import java.io.FileInputStream;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;

public class ResolverSKSAttachment extends ResourceResolverSpi {
	private String _uri = "";
	private String _local = "";
	private SKSJLogger logger = new SKSJLogger( ResolverSKSAttachment.class );
	

	@Override
	public XMLSignatureInput engineResolve(Attr uri, String BaseURI) throws ResourceResolverException {
		logger.info(String.format("resolving local = %s, remote = %s ", _local, _uri) );

		try{
			logger.info(String.format("forming URI baseURI = %s, NodeValue = %s ", BaseURI, uri.getNodeValue()));

			logger.debug("creating file stream");
			// The stream is handed to the signature input and is not closed here; a missing local
			// file surfaces as the wrapped exception below.
			FileInputStream inputStream = new  FileInputStream(_local);
			XMLSignatureInput result = new  XMLSignatureInput(inputStream);
			logger.info("setting source uri");
			result.setSourceURI(uri.getNodeValue());
			return result;
		}
		catch (Exception ex){
			throw new ResourceResolverException("generic.EmptyMessage", ex, uri, BaseURI);
		}
	}
	
	
	@Override
	public boolean engineCanResolve(Attr uri, String BaseURI) {
		if (uri == null){return false;}
		String uriNodeValue = uri.getNodeValue();

		logger.info(String.format("ask if i can resolve %s ", uriNodeValue) );

		return uriNodeValue.equalsIgnoreCase(_uri);
	}

	public void addFile(String localURI,String remoteURI) {
		_local=localURI;
		_uri=remoteURI;
	}
}
