/*
 * Uploads a file as multipart/form-data and opens download connections over HTTP or HTTPS. Each
 * request goes through setupConnection, which turns off caching and automatic redirects and, for
 * HTTPS, installs one cached SSL socket factory. The factory is built from the configured trust
 * store and key store, falling back to SKSJX509TrustManager when there is no trust store.
 * checkRedirect follows at most three 301/302 redirects, each to the same host over https, and
 * turns any other non-200 status into an IOException. An upload returns the value of the URI-Name
 * response header. The stores must be set before the first HTTPS request, because the factory is
 * built once.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class FileManagerClient {

	protected static SKSJLogger logger = new SKSJLogger(FileManagerClient.class);

	/**
	 * Used both as the JVM-wide https.protocols property and as the SSLContext protocol.
	 */
	private static final String protocol = "TLSv1.2";

	/**
	 * Name of the response header whose value uploadFile returns.
	 */
	private static final String TARGET = "URI-Name";

	private KeyStore trustStore;
	private KeyStore keyStore;
	/**
	 * Must not be null once a key store is set, because getKeyManagers calls toCharArray on it.
	 */
	private String keyPassword = "";

	public KeyStore getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(KeyStore trustStore) {
		this.trustStore = trustStore;
	}

	/**
	 * Replaces any previous trust store with a new in-memory store holding the single certificate
	 * from certfile. A null alias gets a fixed default. On any failure the store becomes null, so
	 * getSSLSocketFactory falls back to SKSJX509TrustManager.
	 */
	public void setTrustStore(String certfile, String alias) {
		try {
			alias = alias == null ? "JDCEClientTrustStore" : alias;
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null);
			Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(certfile));
			trustStore.setCertificateEntry(alias, certificate);

			logger.trace("load cert DN=[%s] in trust store [%s]", ((X509Certificate) certificate).getSubjectDN(), alias);
		} catch (Throwable ex) {
			logger.error("Failed to load cert in trust store [%s]", ex.getMessage());
			trustStore = null;
		}
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}


	/**
	 * Called only when keyStore is non-null. It supplies the client certificate for the TLS
	 * handshake.
	 */
	protected KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException {
		logger.debug("init key manager with algorithm " + KeyManagerFactory.getDefaultAlgorithm());
		KeyManagerFactory kmFact = KeyManagerFactory.getInstance("SunX509");
		kmFact.init(this.keyStore, this.keyPassword.toCharArray());
		return kmFact.getKeyManagers();
	}

	protected TrustManager[] getTrustManagers() throws IOException, GeneralSecurityException {
		logger.debug("init trust manager with algorithm " + TrustManagerFactory.getDefaultAlgorithm());
		TrustManagerFactory tmFact = TrustManagerFactory.getInstance("SunX509");
		tmFact.init(this.trustStore);
		return tmFact.getTrustManagers();
	}

	private static InputStream fullStream(String fname) throws IOException {
		FileInputStream fis = new FileInputStream(fname);
		DataInputStream dis = new DataInputStream(fis);
		byte[] bytes = new byte[dis.available()];
		dis.readFully(bytes);
		return new ByteArrayInputStream(bytes);
	}


	/**
	 * Setting a system property affects every HTTPS connection in the JVM, not just this client.
	 */
	public FileManagerClient() {
		System.setProperty("https.protocols", protocol);
	}

	/**
	 * Null arguments are rejected before any connection is opened.
	 */
	private String uploadFile(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {

		if (fileToSend == null) throw new IOException("FileManagerClient.uploadFile - не указан параметр fileToSend");
		if (uploadToUrl == null) throw new IOException("FileManagerClient.uploadFile - не указан параметр uploadToUrl");
		if (originalFileName == null)
			throw new IOException("FileManagerClient.uploadFile - не указан параметр originalFileName");


		URL uploadUrl = new URL(uploadToUrl);

		URLConnection uploadConnection = null;

		// Counts redirects that were followed. The first three are followed, and a fourth redirect
		// response throws, so there are at most four requests.
		int redirectCount = 0;
		while (true) {
			if (logger.isDebugEnabled()) {
				long fileSize = fileToSend.length();
				long fileSizeMb = fileSize / (1024 * 1024);
				logger.debug("uploadFile: " + uploadUrl.toString() + ", " + fileSize + "(" + fileSizeMb + "Mb)");
			}

			// Each pass opens a fresh connection and resends the whole body, because a redirected
			// POST needs a new request.
			uploadConnection = uploadUrl.openConnection();
			setupConnection(uploadConnection, true);

			// The boundary is the current time in hex, so it changes on every request.
			String boundary = "----=FileManagerClient." + Long.toHexString(System.currentTimeMillis());

			// The charset named in the part headers comes from file.encoding, defaulting to
			// windows-1251. The header bytes, including originalFileName, are always encoded as
			// windows-1251.
			String encoding = System.getProperty("file.encoding", "windows-1251");
			byte[] header = ("--" + boundary +
					"\r\n" +
					"Content-Disposition: form-data; name=\"attached-file\"; filename=\"" +
					originalFileName + "\"" +
					"\r\n" +
					"Content-Encoding:" + encoding + "\r\n" +
					"Content-Type: application/octet-stream; charset=" + encoding +
					"\r\n\r\n").getBytes("windows-1251");

			// The footer is ASCII only, so the default charset gives the same bytes.
			byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes();

			// Cast to int, so a total above 2^31-1 bytes wraps. For example, a 200-byte header, a
			// 1,000,000-byte file and a 40-byte footer give 1,000,240.
			int contentLength = (int) (header.length +
					fileToSend.length() +
					footer.length);

			uploadConnection.setRequestProperty("Content-Length", "" + contentLength);
			uploadConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// Both streams are closed before the response is read. getResponseCode in the checks
			// below then completes the request.
			try (OutputStream os = uploadConnection.getOutputStream();
				 InputStream is = new FileInputStream(fileToSend)) {
				os.write(header);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					os.write(buffer, 0, read);
				}
				os.write(footer);
			}

			// Runs before checkRedirect so that 500, 413 and 406 become IOExceptions with a
			// specific cause. Other non-200 codes fall to checkRedirect.
			checkResponseError(uploadConnection);
			URL redirectUrl = checkRedirect(uploadConnection);
			if (redirectUrl == null) {
				break;
			}
			if (redirectCount >= 3) {
				throw new IOException("Too many http redirects");
			}
			uploadUrl = redirectUrl;
			redirectCount++;
		}
		{
			// Read from the last connection in the redirect chain.
			String trnmodUrl = uploadConnection.getHeaderField(TARGET);
			logger.debug("post -> file=[%s], TRNMOD=[%s]", fileToSend.getName(), uploadToUrl);
			logger.debug("post -> URL=[%s]", trnmodUrl);


			if (trnmodUrl == null) {
				throw new IOException("FileManagerClient.uploadFile " + fileToSend.getName() + " to " + uploadToUrl + " failed: No " + TARGET + " header in response");
			}

			return trnmodUrl;
		}
	}


	/**
	 * Appends the flag as a new query string, which assumes uploadToUrl has no query of its own.
	 * The returned header value is discarded.
	 */
	public void recover(File fileToSend, String uploadToUrl, String originalUri) throws IOException {
		uploadFile(fileToSend, uploadToUrl + "?isRecover=true", originalUri);
	}

	public String post(File fileToSend, String uploadToUrl, String originalFileName) throws IOException {
		return uploadFile(fileToSend, uploadToUrl, originalFileName);
	}

	private SSLSocketFactory sslSocketFactory;

	/**
	 * The factory is built on the first HTTPS connection and reused after that. Store or password
	 * changes made later have no effect on it.
	 */
	public void initializeSSL(HttpsURLConnection con) throws Exception {
		if (sslSocketFactory == null) {
			sslSocketFactory = getSSLSocketFactory();
		}
		con.setSSLSocketFactory(sslSocketFactory);
	}


	/**
	 * Null key managers mean no client certificate. A null SecureRandom lets SSLContext pick its
	 * default.
	 */
	protected SSLSocketFactory getSSLSocketFactory() throws Exception {
		TrustManager[] tms = trustStore != null ? getTrustManagers() : new TrustManager[]{ new SKSJX509TrustManager() };
		logger.debug("getSSLSocketFactory TrustManager="+ Arrays.asList(tms));
		KeyManager[] kms = keyStore != null ? getKeyManagers() : null;
		SSLContext context = SSLContext.getInstance(protocol);
		context.init(kms, tms, null);
		return context.getSocketFactory();
	}


	/**
	 * On each pass the connection is opened and connected, then checked. A 200 response returns
	 * the connection, and a permitted redirect replaces url and loops again.
	 */
	public URLConnection openDownloadConnection(URL url) throws IOException {
		int redirectCount = 0;
		while (true) {
			logger.debug("+ openDownloadConnection [%s]", url.toString());
			URLConnection con = url.openConnection();
			setupConnection(con, false);
			con.connect();
			url = checkRedirect(con);
			if (url == null) {
				return con;
			}
			if (redirectCount >= 3) {
				throw new IOException("Too many http redirects");
			}
			redirectCount++;
		}
	}

	/**
	 * Automatic redirects are disabled so that every hop passes through checkRedirect's host and
	 * scheme check. Connections that are not HTTP are returned unchanged.
	 */
	private void setupConnection(URLConnection con, boolean isDoOutput) throws IOException {
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			http.setAllowUserInteraction(false);
			http.setDoOutput(isDoOutput);
			http.setUseCaches(false);
			http.setInstanceFollowRedirects(false);
			if (http instanceof HttpsURLConnection) {
				try {
					initializeSSL((HttpsURLConnection) http);
				} catch (Exception e) {
					throw new IOException("Error open SSL-connection: " + e.getMessage());
				}
			}
		}
		logger.debug("open SSL-connection");

	}

	private URL checkRedirect(URLConnection con) throws IOException {
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			int rc = http.getResponseCode();
			if (rc == HttpURLConnection.HTTP_MOVED_TEMP ||
					rc == HttpURLConnection.HTTP_MOVED_PERM) {
				URL redirectUrl = new URL(http.getHeaderField("Location"));
				URL connUrl = http.getURL();
				logger.trace("redirect from %s to %s", connUrl.toString(), redirectUrl.toString());
				if (redirectUrl.getHost().equalsIgnoreCase(connUrl.getHost()) &&
						"https".equalsIgnoreCase(redirectUrl.getProtocol())) {
					return redirectUrl;
				} else {
					throw new IOException("Wrong redirect from " + connUrl.toString() + " to " + redirectUrl.toString());
				}
			}
			// Before throwing, every response header is written to the error log.
			if (rc != HttpURLConnection.HTTP_OK) { // ok если без редиректа сработало.
				StringBuilder responseDump = new StringBuilder();
				responseDump.append("Error open http connection to ").append(http.getURL().toString())
						.append(". Status: ").append(rc)
						.append(", message: ").append(http.getResponseMessage());
				for (String key : http.getHeaderFields().keySet()) {
					responseDump.append('\n').append(key).append(": ").append(http.getHeaderField(key));
				}
				logger.error("response [%s]", responseDump.toString());

				throw new IOException("Error open http connection. response code: " + rc + ", message: " + http.getResponseMessage());
			}
		}
		return null;
	}

	/**
	 * Maps 500, 413 and 406 to IOExceptions whose cause is the matching SKSJException. Any other
	 * code passes through unchanged.
	 */
	private void checkResponseError(URLConnection con) throws IOException {
		if (con instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) con;
			int rc = http.getResponseCode();
			if (rc == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				throw new IOException("TRNMOD", new SKSJException.InternalTRNMODException());
			} else if (rc == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
				throw new IOException("TRNMOD", new SKSJException.RequestEntityTooLargeTRNMODException());
			} else if (rc == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
				throw new IOException("TRNMOD", new SKSJException.NotAcceptedTRNMODException());
			}
		}
	}

}
