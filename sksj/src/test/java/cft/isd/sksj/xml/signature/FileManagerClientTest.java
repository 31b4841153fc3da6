package cft.isd.sksj.xml.signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** the bank's file server over HTTPS: the client trusts the trust store it is given, on a protocol the JDK still speaks */
public class FileManagerClientTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadsOverHttpsFromTheServerOfItsTrustStore() throws Exception {
        File p12 = tmp.newFile("server.p12");
        // newFile leaves an empty file behind, and keytool would try to load it as a keystore and
        // fail, so it is deleted.
        p12.delete();
        // The SAN of dns:localhost lets the client's host name check pass for "localhost". The
        // certificate is valid for 2 days.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret").redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall keytool.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            serverKeys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(serverKeys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // null trust managers and random source give the defaults, and the server asks for no
        // client certificate.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/trnmod/file", x -> {
            byte[] body = "attached".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) makes an empty store, so the only certificate trusted is the server's.
            trust.load(null);
            trust.setCertificateEntry("server", serverKeys.getCertificate("server"));
            FileManagerClient client = new FileManagerClient();
            client.setTrustStore(trust);
            // The host is "localhost" to match the SAN, even though the server listens on
            // 127.0.0.1.
            URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/trnmod/file");
            try (InputStream in = client.openDownloadConnection(url).getInputStream()) {
                assertEquals("attached", new String(in.readAllBytes()));
            }
        } finally {
            server.stop(0);
        }
    }
}
