package cft.isd.sksj.core;

import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.xml.signature.Signer;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.swing.Dialogs;

import com.taltavia.isd.sksj.core.SKSJException;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** key file jobs of SKSJCore on the engine stand-in: requests and certificates, key import, key folder, CMS */
public class SKSJCoreKeysTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    /**
     * Each test gets its own key folder and, through init, its own core.
     */
    @Rule public TemporaryFolder keys = new TemporaryFolder();
    /**
     * These name the password fields to answer. A new key's password is typed twice, while an
     * existing key's password is asked in one field.
     */
    private static final String NEW = "initialPassword,confirmPassword", OLD = "password";
    private SKSJCore core;

    @BeforeClass
    public static void ownHome() {
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @Before
    public void init() throws Exception {
        core = new SKSJCore();
        core.init();
        // The trailing "/" is kept, because getKeyDir gives the folder back ending in one.
        SKSJ_CONFIG.KEY_STORE.set(keys.getRoot().getPath() + "/");
    }

    @After
    public void destroy() throws Exception {
        core.destroy();
    }

    @AfterClass
    public static void defaultKeyDir() {
        // The default folder is restored for the classes that run after this one in the JVM.
        SKSJ_CONFIG.KEY_STORE.set(SKSJMount.getBaseDir());
    }

    @Test
    public void requestedCertificateIsTakenAndExported() throws Exception {
        assertTrue(core.setProvider(2));
        String cert = install();
        assertTrue(core.exportCert());
        // getCert gives back the same base64 text that putCert took, and sign.cer holds that same
        // text.
        assertEquals(cert, core.getCert(1));
        assertEquals(cert, new String(Files.readAllBytes(keys.getRoot().toPath().resolve("sign.cer"))));
    }

    @Test
    public void importKeyAsksAgainAfterAWrongPassword() throws Exception {
        String cert = installAndRestart();
        // The wrong password comes first, so the second entry returned has to carry the
        // invalid-password message.
        Future<List<String>> dialogs = Dialogs.answerPasswords(OLD, "wrong", "secret");
        assertTrue(core.importKey(1));
        assertEquals(SksLanguage.getBundle().getString("ERROR_INVALID_PASSWORD"), dialogs.get().get(1));
        assertEquals(cert, core.getCert(1));
    }

    @Test
    public void putCertStopsAsCancelledWhenTheKeyPasswordIsNotGiven() throws Exception {
        String cert = installAndRestart();
        // Cancel is pressed instead of entering the key's password.
        Future<?> cancel = Executors.newSingleThreadExecutor().submit(() -> {
            Window w = Dialogs.await("AcceptPrivateKeyView");
            Dialogs.onEdt(() -> ((JButton) Dialogs.find(w, "cancel")).doClick());
            return null;
        });
        try {
            core.putCert(1, cert);
            fail("no key, no certificate");
        } catch (SKSJException.OperationCancelledException expected) {
        }
        // The helper is awaited so its click is done before the next test begins.
        cancel.get();
    }

    @Test
    public void reRegisteredCertificateGoesWithTheNewKey() throws Exception {
        assertTrue(core.setProvider(2));
        X509Certificate old = parse(install());
        assertTrue(core.importKey(1));
        String cert = Signer.issue(core.genReRegisterRequestCert(1, null));
        assertTrue(core.putReRegisteredCert(1, cert));
        // Importing again loads the new key, which putReRegisteredCert stored with the new
        // certificate.
        assertTrue(core.importKey(1));
        assertEquals(cert, core.getCert(1));
        assertEquals(old.getSubjectX500Principal(), parse(cert).getSubjectX500Principal());
        // The subject stays the same while the public key changes.
        assertNotEquals(old.getPublicKey(), parse(cert).getPublicKey());
    }

    @Test
    public void sunReRegisterRequestHasTheCertificatesSubjectInItsOrder() throws Exception {
        assertTrue(core.setProvider(11));
        X509Certificate old = parse(install());
        assertTrue(core.importKey(1));
        String request = core.genReRegisterRequestCert(1, null);
        // getName gives RFC 2253 text, so the order of names counts. The certificate reads
        // "CN=Ivan Petrov,O=Test Bank,C=RU", and a request in reversed order, "C=RU,O=Test
        // Bank,CN=Ivan Petrov", fails this check.
        assertEquals(old.getSubjectX500Principal().getName(),
                new X500Principal(new PKCS10CertificationRequest(Signer.der(request)).getSubject().getEncoded()).getName());
        assertTrue(core.putReRegisteredCert(1, Signer.issue(request)));
    }

    @Test
    public void changeKeyDirTakesTheChosenFolderWhichCheckKeyDirFindsAKeyIn() throws Exception {
        // An empty folder inside the per-test key folder.
        File dir = keys.newFolder();
        Future<?> chooser = Executors.newSingleThreadExecutor().submit(() -> {
            JFileChooser c = Dialogs.find(Dialogs.await("SksFileChooser"), "fileChooser");
            Dialogs.onEdt(() -> {
                c.setSelectedFile(dir);
                c.approveSelection();
            });
            return null;
        });
        core.changeKeyDir();
        chooser.get();
        // The chosen folder is kept with a trailing "/".
        assertEquals(dir.getPath() + "/", core.getKeyDir());
        // No key in it yet; the key put there by install makes this check true.
        assertFalse(core.checkKeyDir());
        assertTrue(core.setProvider(2));
        install();
        assertTrue(core.checkKeyDir());
    }

    @Test
    public void savingTheKeyFolderLeavesNoFileOpen() {
        // On Linux, /proc/self/fd lists this process's open descriptors. If each of 20 saves left
        // one file open, the count would grow by 20, which is over the margin of 10.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            SKSJ_CONFIG.KEY_STORE.set(keys.getRoot().getPath() + "/");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void createCMSWithAGostKeyFileVerifies() throws Exception {
        core.setKeyCarrier(0);
        assertTrue(core.setProvider(4));
        install();
        String data = "<Document>payment 1</Document>";
        // createCMS gives base64, and the content is attached, because getSignedContent is not
        // null.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(core.createCMS(1, data)));
        assertArrayEquals(data.getBytes(), (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        // The signature is verified with a Bouncy Castle provider, since the JDK has no GOST
        // algorithms.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(cert)));
    }

    /** a key of the current file provider made with genRequestCert, its certificate from the CA put with putCert */
    private String install() throws Exception {
        // Answers the new-password dialog of genRequestCert, with "secret" in both fields.
        Future<List<String>> dialog = Dialogs.answerPasswords(NEW, "secret");
        String cert = Signer.issue(core.genRequestCert(1, "CN=Ivan Petrov, O=Test Bank, C=RU", null));
        dialog.get();
        assertTrue(core.putCert(1, cert));
        return cert;
    }

    /** a key with its certificate for MS_RSA, then the program started anew: the key's password is asked again */
    private String installAndRestart() throws Exception {
        assertTrue(core.setProvider(2));
        String cert = install();
        // A new core has forgotten the key's password, so the next use of the key asks for it.
        core.destroy();
        core = new SKSJCore();
        core.init();
        assertTrue(core.setProvider(2));
        return cert;
    }

    private static X509Certificate parse(String cert) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
    }
}
