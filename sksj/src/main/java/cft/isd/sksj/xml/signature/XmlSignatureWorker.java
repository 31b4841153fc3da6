/*
 * Signs DataTokens and verifies signed XML documents. Signing always uses the format held in the
 * static standardXMLDSig, which every caller shares. Signing failures come back as error codes
 * inside SignedDataToken instead of being thrown. Verification picks the format from the
 * document's root element, verifies with a resolver, and stores the signature's attachments on the
 * token. On success, processXsl compares the first certificate with one embedded in the code
 * before saving the first attachment as XSL. Verification then throws if any certificate is out of
 * date.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.InputXslResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.ui.SksjView;

import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

@SuppressWarnings("UnusedDeclaration")
public class XmlSignatureWorker {
    /**
     * getInstance(int) indexes XML_FORMAT.values() with this value, so it acts as an ordinal.
     */
    private static int standardXMLDSig = XML_FORMAT.OLD_SKSB.getId();
    
    /**
     * Метод отвечающий за установку того или иного 
     * типа подписи при работе в последующих методах
     * @param id
     */
    public static void setStandardXMLDSig(int id) {
        // The id is not checked here. A bad id shows up only on the next createSignature, as
        // E_UNEXPECTED, because the resulting ArrayIndexOutOfBoundsException is not an
        // SKSJException.
        standardXMLDSig = id;
    }
    
    /**
     * 
     * @return int - возвращает тип подписи
     */
    public static int getStandardXMLDSig() {
    	return standardXMLDSig;
    }

	/**
	 * Метод создания подписи для данного DataToken
	 * @param dataToken
	 * @param key
	 * @param cert
	 * @param isSafeTouchPresent
	 * @param version
	 * @param meaning
	 * @param digestMethodUri
	 * @return
	 */
	public static SignedDataToken createSignature (				DataToken dataToken,
												   				PrivateKey key,
												   				X509Certificate cert,
												   				boolean isSafeTouchPresent,
												   				String version, 
												   				int meaning, 
												   				String digestMethodUri) {
        // A token that already carries an error is not signed. Its error is recorded in SKSJError,
        // and a result with E_SIGNATURE and null data is returned.
        if (!dataToken.getError().isEmpty()) {
            SKSJError.set(new SKSJException.SignatureException(dataToken.getError()));
        	return new SignedDataToken (SKSJException.E_SIGNATURE, dataToken.isDisplayable(), null);
        }

        String signedData = null;
        int error = 0;
		try {
			final XMLSignature xmlSignature = 
				XMLSignatureFactory.getInstance(standardXMLDSig);
			
			/*
			 * Данный метод протаскивает в DataToken вложение.
			 */
			dataToken.resolveAllAttachments();
			// Attachments must be resolved before this call so that the signer sees them.
			signedData = xmlSignature.sign(dataToken, key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
		} catch (SKSJException ex) {
			// Known failures are recorded globally and their code is returned.
			SKSJError.set(ex);
			error = ex.getCode();			
		} catch (Exception ex) {
			// Other exceptions are only printed, not recorded in SKSJError.
			error = SKSJException.E_UNEXPECTED;
			ex.printStackTrace();
		}
        
		// An error of 0 means signedData holds the signature; otherwise signedData stays null.
		return new SignedDataToken (error, dataToken.isDisplayable(), signedData);
	}
	

	public static SignedDataList createSignature (				DataToken[] dataTokens,
												  				PrivateKey key,
												  				X509Certificate cert,
												  				boolean isSafeTouchPresent,
												  				String version, 
												  				int meaning, 
												  				String digestMethodUri) {
		final SignedDataToken[] signedDataTokens = new SignedDataToken[dataTokens.length];
        int status = 0;

        for (int i = 0; i < dataTokens.length; i++) {
            final SignedDataToken signedDataToken = createSignature (dataTokens[i], key, cert, isSafeTouchPresent, version, meaning, digestMethodUri);
            
            // status counts the failed tokens; for example, three tokens with one failure give
            // status 1.
            if (signedDataToken.getError() != 0) {
            	status++;
            }
            
            signedDataTokens[i] = signedDataToken;
        }
        
        // Clears the error left by the last failing token, so per-token codes survive only inside
        // the list.
        SKSJError.reset();

        return new SignedDataList (status, signedDataTokens.clone());
	}
    
	
	@SuppressWarnings("Duplicates")
	public static boolean verifySignature(String doc, 
											          boolean showDocument, 
											          boolean showResult) throws SKSJException {
		// The document's root element decides which XMLSignature implementation verifies it.
		final DataToken dataToken = DataToken.create(doc, null);
		final XMLSignature xmlSignature =
			XMLSignatureFactory.getInstance(dataToken.getRootElement());								         
		
		final DseFileResolver dseFileResolver = SKSJAttachHandler.getDseFileResolver();
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);
        
        AttachmentToken[] attachments = xmlSignature.getAttachments();
        X509Certificate[] certificates = xmlSignature.getCertificates();
        dataToken.setAttaches(attachments);
        
        // When results are shown, the XSL check and save are skipped entirely.
        if (showResult) {
        	SksjView.showInfoAboutSignatures(dataToken, certificates, showDocument);
        } else {
        	if (success) {
        		// Only the first certificate and first attachment are used. A missing attachment
        		// passes null, so the certificate is still compared but nothing is saved.
        		processXsl(certificates[0], attachments == null || attachments.length == 0 ? null : attachments[0]);
        	}
        }   
        
        // This runs after display or XSL saving, so an expired certificate throws even when
        // success is true.
        if (!xmlSignature.isAllCertsValid()) {
        	throw new SKSJException.CertificateExpiredException();
        }
        
        return success;
	}	
	

	public static boolean verifySignature(String doc, String xsl) throws SKSJException {
		final DataToken dataToken = DataToken.create(doc, null);
		final XMLSignature xmlSignature =
			XMLSignatureFactory.getInstance(dataToken.getRootElement());								         
		
		// Unlike the other overload, the resolver wraps the caller's XSL string.
		final DseFileResolver dseFileResolver = new InputXslResolver(xsl);
        boolean success = xmlSignature.verify(dataToken, dseFileResolver);
        
        AttachmentToken[] attachments = xmlSignature.getAttachments();
        X509Certificate[] certificates = xmlSignature.getCertificates();
        dataToken.setAttaches(attachments);

        // This overload always processes the XSL on success, with no display path.
        if (success)
        	processXsl(certificates[0], attachments == null || attachments.length == 0 ? null : attachments[0]);
        
        if (!xmlSignature.isAllCertsValid()) {
        	throw new SKSJException.CertificateExpiredException();
        }
        
        return success;
	}	
	

    /*
     * Сохраняет XSL-вложение, только если оно подписано ожидаемым сертификатом.
     */
    @SuppressWarnings("Duplicates")
    private static void processXsl (X509Certificate certificate, AttachmentToken attachment) throws SKSJException {
        final byte[] xslSignerCertificate;
		final byte[] cert;
		try {
	        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        // The embedded PEM certificate is parsed, and its DER encoding is compared byte for
	        // byte with the signer's encoding.
	        final ByteArrayInputStream is = new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIC9TCCAl6gAwIBAgICNYUwDQYJKoZIhvcNAQEFBQAwTTELMAkGA1UEBhMCUlUxKTAnBgNVBAoTIENlbnRlciBvZiBGaW5hbmNpYWwgVGVjaG5vbG9naWVzMRMwEQYDVQQDEwpDbGFzcyAzIENBMB4XDTA5MDMyNjA5NDY0MVoXDTI4MDMyMTA5NDY0MVowWDELMAkGA1UEBhMCUlUxFDASBgNVBAcTC05vdm9zaWJpcnNrMQwwCgYDVQQKEwNDRlQxDDAKBgNVBAsTA0NGVDEXMBUGA1UEAxMORlRDIFhTTCB3b3JrZXIwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMpp2X0O8XBZp+7NsyFPOnXdTLqVe2kXLo+OpbQsfIMy9peCWp6ZWfOfhJTKz9vtQpQa4pY43WyRntYIyi9XDIaisNj895pu4acbkYIyWP3xV9LfzIJ0US8Lcia1MBVN+GBU/urSBNI79vD0POT1xdqIkx5bYyepQQi6+unqlrCXAgMBAAGjgdgwgdUwCQYDVR0TBAIwADARBglghkgBhvhCAQEEBAMCBaAwCwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENlcnRpZmljYXRlMB0GA1UdDgQWBBR36Tfs/0seVVheruWL7pp1q0DiRzBfBgNVHSMEWDBWoVGkTzBNMQswCQYDVQQGEwJSVTEpMCcGA1UEChMgQ2VudGVyIG9mIEZpbmFuY2lhbCBUZWNobm9sb2dpZXMxEzARBgNVBAMTClByaW1hcnkgQ0GCAQMwDQYJKoZIhvcNAQEFBQADgYEAlqoK95XRg0kqRf+5vqROFIO4YNG59fd424YaJcDTNm/TCc81HRPpth6+7mm3yJUuEsg7y+VhPEM8Dl5ECWxO06M6ep7KZBPbbE0vk/3cv7XnnoaVoGPWyLc1xVq7w73vOz8BzOZQ4DSlQgG8iZaCdx4Mxs+D+PuCDWtRkXD02eQ=\n-----END CERTIFICATE-----".getBytes());
			xslSignerCertificate = cf.generateCertificate(is).getEncoded();
			cert = certificate.getEncoded();
		} catch (Exception e) {
			// Parse or encoding failures are wrapped as unexpected errors.
			throw new SKSJException.UnexpectedErrorException(e);
		}
		
        // A mismatch throws before anything is written.
        if (!Arrays.equals(cert, xslSignerCertificate)) 
        	throw new SKSJException.VerifySignatureException("Шаблон подписан не тем ключом");
                
        try {
			if (attachment != null)
				SKSJAttachHandler.saveAttachment_XSL(attachment, SksjXslStorage.getPath());
		} catch (IOException e) {
			throw new SKSJException.UnexpectedErrorException(e);
		}
	}	
    
}
