package cft.isd.sksj.xml.signature;

import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.ui.view.swing.Dialogs;

import com.taltavia.isd.sks.security.cps.suncp.Provider;
import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;

import java.awt.Window;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** signing with the SUN provider's key, verifying through the engine stand-in's GPK providers; GOST with a CryptoPro key file */
public class XmlSignatureWorkerTest {

    /**
     * The Cyrillic payer checks that text outside ASCII survives signing and verifying.
     */
    private static final String DOC = "<doc document_type=\"a\"><sum>100.00</sum><payer>Иванов И.И.</payer></doc>";
    /**
     * Given as the digest for a second signature. The first signature uses the default and must
     * not contain this URI.
     */
    private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static SKSJCore core;
    private static Signer signer;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        core = new SKSJCore();
        core.init();
        // The key files made by the GOST test go to this class's own home.
        SKSJ_CONFIG.KEY_STORE.set(home.getRoot().getPath()); // key files of this class only
        Provider.newInstance().initialize();
        signer = new Signer("XmlSignatureWorkerTest");
    }

    @AfterClass
    public static void destroy() throws Exception {
        // The format is static and shared by the whole JVM, so every test sets its own, and it is
        // reset to OLD_SKSB for the classes that run afterwards.
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        core.destroy();
    }

    @Test
    public void oldSksbRoundTripAndSecondSignature() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        String signed = sign(DOC, null);
        assertEquals(1, verify(signed, true));
        // Signing an already signed document adds a second signature, which the dialog then lists.
        String twice = sign(signed, SHA256);
        assertTrue(twice, twice.contains("Algorithm=\"" + SHA256 + "\"") && !signed.contains(SHA256));
        assertEquals(2, verify(twice, true));
    }

    @Test
    public void oldSksbTamperedDataIsNotValid() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        String signed = sign(DOC, null);
        // After the sum is changed, the single signature is still listed, but it no longer
        // verifies.
        assertEquals(1, verify(signed.replace("100.00", "900.00"), false));
    }

    @Test
    public void xStandardRoundTrip() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.X_STANDARD.getId());
        String signed = sign(DOC, null);
        assertTrue(signed, signed.contains("<ds:Signature"));
        assertEquals(1, verify(signed, true));
        assertEquals(2, verify(sign(signed, null), true));
    }

    @Test
    public void xStandardGostRoundTrip() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.X_STANDARD.getId());
        try {
            assertTrue(core.setProvider(4));
            // The new key file's password is typed twice.
            Future<?> dialog = Dialogs.answerPasswords("initialPassword,confirmPassword", "secret");
            String request = core.genRequestCert(1, "CN=Gost User", null);
            dialog.get();
            assertTrue(core.putCert(1, Signer.issue(request)));
            String signed = core.createSignature(DOC);
            assertTrue(signed, signed.contains("#gostr34102001-gostr3411\""));
            assertEquals(1, verify(signed, true));
            // The first four characters of the signature value become "AAAA". That is still valid
            // base64 of the same length, four characters for three bytes, so only the check can
            // fail.
            assertEquals(1, verify(signed.replaceFirst("<ds:SignatureValue>\\s*....", "<ds:SignatureValue>AAAA"), false));
        } finally {
            // The provider is initialized again even on failure, so later tests start from the
            // state that init left.
            Provider.newInstance().initialize();
        }
    }

    /** nothing signed: the error in the document's result and for the page */
    @Test
    public void failedSigningIsAnError() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        String old = sign(DOC, null);
        // a key that does not fit the certificate
        assertSigningFails(DOC, KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        // an old SKSB document countersigned in X-standard
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.X_STANDARD.getId());
        assertSigningFails(old, signer.keys.getPrivate());
    }

    /** a template's check (no dialog) of a signed document without attachment: the template's key is checked */
    @Test
    public void templateCheckWithoutAttachment() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.X_STANDARD.getId());
        String signed = sign(DOC, null);
        // With false as its last argument, no dialog is shown, and the result comes as an
        // exception.
        SKSJException e = assertThrows(SKSJException.VerifySignatureException.class, () -> XmlSignatureWorker.verifySignature(signed, false, false));
        assertEquals("Шаблон подписан не тем ключом", e.getMessage());
    }

    /** a stylesheet named in single quotes; a signed document whose main data is indented */
    @Test
    public void documentsLaidOutByHandAreRead() throws Exception {
        assertEquals("pay.xsl", DataToken.create("<?xml-stylesheet type='text/xsl' href='pay.xsl'?>" + DOC, null).getXslURI());
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        // Document type "d" makes the document displayable. A line break and indentation are added
        // after the main data's opening tag.
        String signed = sign(DOC.replace("\"a\"", "\"d\""), null).replace("Id=\"mainData\">", "Id=\"mainData\">\n    ");
        assertTrue(DataToken.create(signed, null).isDisplayable());
    }

    private static void assertSigningFails(String doc, PrivateKey key) throws Exception {
        SignedDataToken token = XmlSignatureWorker.createSignature(DataToken.create(doc, null), key, signer.cert, false, "1.0", 0, null);
        assertNull(token.getSignedDocument());
        assertEquals(SKSJException.E_SIGNATURE, token.getError());
        // SKSJError keeps the last code for the page, so it is reset to keep it from carrying into
        // the next check.
        assertEquals(SKSJException.E_SIGNATURE, SKSJError.getCode()); // as the page gets it
        SKSJError.reset();
    }

    private static String sign(String doc, String digestMethodUri) throws Exception {
        String signed = XmlSignatureWorker.createSignature(DataToken.create(doc, null), signer.keys.getPrivate(), signer.cert, false, "1.0", 0,
                digestMethodUri).getSignedDocument();
        assertNotNull(signed);
        return signed;
    }

    /** verifies doc, expecting valid, through the signatures dialog it shows; gives the number of signatures it lists */
    private static int verify(String doc, boolean valid) throws Exception {
        Future<Integer> dialog = Executors.newSingleThreadExecutor().submit(() -> {
            Window w = Dialogs.await("SignaturesInfoDialog");
            int n = 0;
            while (Dialogs.find(w, "certificate" + n) != null) n++;
            Dialogs.onEdt(() -> ((JButton) Dialogs.find(w, "close")).doClick());
            return n;
        });
        // With true as its last argument, the dialog read by the helper thread is shown.
        assertEquals(valid, XmlSignatureWorker.verifySignature(doc, false, true));
        return dialog.get();
    }
}
