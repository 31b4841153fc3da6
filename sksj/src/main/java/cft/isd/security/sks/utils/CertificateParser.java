/*
 * Converts between X.509 certificates and text. It detects PEM markers, and it parses either DER
 * bytes or Base64 bytes that lack header lines into an X509Certificate. It re-encodes a
 * certificate as plain Base64 or as a 76-column block with its own header lines. It also builds
 * identifier strings from the serial number plus the subject or issuer DN through EngineUtil.
 */
package cft.isd.security.sks.utils;

import com.taltavia.isd.sks.wrapper.EngineUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

public class CertificateParser {

	private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
	private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";

	public static boolean isCertificateFormatBASE64(String certText) {
		// Only the presence of both markers is checked, not their order or the body between them;
		// a null argument throws NullPointerException.
		return ( certText.indexOf(BEGIN_CERTIFICATE) >= 0 )&&( certText.indexOf(END_CERTIFICATE) > 0 );
	}

	public static X509Certificate parseCertificate(byte[] encCrt) throws IOException, CertificateException  {
		X509Certificate crt = null;
		CertificateFactory cf = null;
        try {
			cf = CertificateFactory.getInstance("X.509");
        	ByteArrayInputStream bais = new ByteArrayInputStream(encCrt);
			crt = (X509Certificate)cf.generateCertificate(bais);
        } catch (CertificateException e) {
        	// Without a factory there is nothing to retry with, so the original failure
        	// propagates.
        	if (cf==null) {
        		throw e;
			} else {
				// retry with the data wrapped into PEM markers
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write((BEGIN_CERTIFICATE + "\n").getBytes());
				baos.write(encCrt);
				baos.write(("\n" + END_CERTIFICATE).getBytes());
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				// This retry lets bare Base64 without header lines parse; if it also fails, its
				// exception propagates and the first one is dropped.
				crt = (X509Certificate)cf.generateCertificate(bais);
			}
        }
        return crt;
    }

	public static String getFTCGPKBase64(X509Certificate crt) throws CertificateEncodingException {
		String EOL = System.getProperty("line.separator");
		final int CHUNK_LEN = 76;
		StringBuilder builder = new StringBuilder();
		builder.append("-----BEGIN NEW CERTIFICATE-----").append(EOL);
		String b64enc = getBase64(crt);
		for (int i = 0; i < b64enc.length(); i += CHUNK_LEN) {
			// Cuts the Base64 text into lines of at most 76 characters, so 1000 characters give 13
			// full lines (988 characters) and a final line of 12.
			builder.append(b64enc.substring(i, i+(b64enc.length()-i > CHUNK_LEN ? CHUNK_LEN : b64enc.length()-i))).append(EOL);
		}
		builder.append("-----END NEW CERTIFICATE-----").append(EOL);
		return builder.toString();
	}

	public static String getBase64(X509Certificate crt) throws CertificateEncodingException {
		return new String(Base64.getEncoder().encode(crt.getEncoded()));
	}

	public static String getSKSSubjDN(X509Certificate cert) {
		String subjDN = cert.getSubjectDN().getName();
		BigInteger serial = cert.getSerialNumber();
		return EngineUtil.formatSksDN(serial, subjDN);
	}

	public static String getSKSIssDN(X509Certificate cert) {
		String issDN = cert.getIssuerDN().getName();
		BigInteger serial = cert.getSerialNumber();
		return EngineUtil.formatSksDN(serial, issDN);
	}
}
