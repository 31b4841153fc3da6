package cft.isd.sksj.core;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.ui.view.swing.Dialogs;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Future;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sks.layer.Ca;

import static org.junit.Assert.*;

/** re-registration of a SUN provider's key file (setProvider(11)) with the stand-in CA */
public class SKSJCoreSunReRegisterTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static SKSJCore core;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        core = new SKSJCore();
        core.init();
        SKSJ_CONFIG.KEY_STORE.set(home.getRoot().getPath()); // key files of this class only
    }

    @AfterClass
    public static void destroy() throws Exception {
        core.destroy();
    }

    @Test
    public void reRegisterRequestHasTheCertificatesSubjectInItsOrder() throws Exception {
        assertTrue(core.setProvider(11));
        Future<?> dialog = Dialogs.answerInitialPassword("secret");
        byte[] cert = Ca.issue(der(core.genRequestCert(1, "CN=Sun User,O=Test Bank,C=RU", null)), 30);
        dialog.get();
        assertTrue(core.putCert(1, Base64.getEncoder().encodeToString(cert)));
        assertTrue(core.importKey(1));
        byte[] request = der(core.genReRegisterRequestCert(1, null));
        X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        assertEquals(c.getSubjectX500Principal().getName(),
                new X500Principal(new PKCS10CertificationRequest(request).getSubject().getEncoded()).getName());
        assertTrue(core.putReRegisteredCert(1, Base64.getEncoder().encodeToString(Ca.issue(request, 30))));
    }

    private static byte[] der(String request) {
        return Base64.getMimeDecoder().decode(request.replaceAll("-----[^-]*-----", ""));
    }
}
