package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.Signer;
import cft.isd.sksj.xml.signature.XML_FORMAT;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.swing.Dialogs;

import com.taltavia.isd.sks.security.cps.suncp.Provider;
import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import trnmod.FileServer;

import static org.junit.Assert.*;

/** an attachment uploaded to the file server (stand-in), signed by reference and checked through DseFileResolver */
public class DseFileResolverTest {

    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static SKSJCore core;

    @BeforeClass
    public static void init() throws Exception {
        // Set before the core is created so that anything it resolves from user.home lands in the
        // class's temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
        core = new SKSJCore();
        core.init();
        Provider.newInstance().initialize();
    }

    @AfterClass
    public static void destroy() throws Exception {
        // The XML signature format is set through a static call, and the X-standard test leaves
        // X_STANDARD behind, so OLD_SKSB is put back once all tests have run.
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        core.destroy();
    }

    @Test
    public void attachmentIsSignedByReferenceAndCheckedOnTheServer() throws Exception {
        // Each test sets its own format because JUnit does not fix the order of tests.
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.OLD_SKSB.getId());
        Signer signer = new Signer("DseFileResolverTest");
        Path stored = home.newFolder("trnmod").toPath();
        // Port 0 asks for any free port. The URLs below read the bound port back from
        // getAddress().
        HttpServer server = FileServer.start(0, stored);
        try {
            SKSJAttachHandler.setTRNMOD("http://127.0.0.1:" + server.getAddress().getPort() + "/trnmod");
            File file = home.newFile("счёт.txt");
            Files.write(file.toPath(), "attached data".getBytes());
            assertTrue(SKSJAttachHandler.addFile(file.getPath()));
            // The attachment keeps its local path, while the manifest URI points at the uploaded
            // copy on the server.
            assertEquals(file.getPath(), SKSJAttachHandler.getAttachURI(0));
            String uri = SKSJAttachHandler.getManifestURI(0);
            assertTrue(uri, uri.startsWith("http://127.0.0.1:" + server.getAddress().getPort() + "/"));

            String signed = XmlSignatureWorker.createSignature(DataToken.create("<doc document_type=\"a\"><sum>1.00</sum></doc>",
                    SKSJAttachHandler.getAttaches()), signer.keys.getPrivate(), signer.cert, false, "1.0", 0, null).getSignedDocument();
            // Inside an XML attribute an ampersand is written as &amp;, so the URI is escaped the
            // same way before it is searched for.
            assertTrue(signed, signed.contains("URI=\"" + uri.replace("&", "&amp;") + "\""));
            // Signing consumes the handler's attachment list.
            assertEquals(0, SKSJAttachHandler.getNumberOfAttaches());
            assertTrue(verify(signed));

            // The folder holds only the one upload. Overwriting it makes the referenced content
            // differ from the signed digest, so the same document must now fail verification.
            try (Stream<Path> s = Files.list(stored)) {
                Files.write(s.findFirst().get(), "changed data".getBytes());
            }
            assertFalse(verify(signed));
            // the document's attachment, opened (as from the signing dialog), warns that its checksum differs
            Future<String> warning = Executors.newSingleThreadExecutor().submit(() -> {
                Window w = Dialogs.await("SksMessageBox");
                String text = ((JTextComponent) Dialogs.find(w, "text")).getText();
                Dialogs.onEdt(() -> ((JButton) Dialogs.find(w, "IDOK")).doClick());
                return text;
            });
            DataToken.create(signed, null).getAttachmentInfos()[0].save();
            assertEquals(SksLanguage.getBundle().getString("err_hash_mismatch"), warning.get());
        } finally {
            server.stop(0);
        }
    }

    /** X-standard: a failed signing leaves no attachment to the next; the attachment is read through the file resolver */
    @Test
    public void xStandardAttachmentIsCheckedThroughTheFileResolver() throws Exception {
        XmlSignatureWorker.setStandardXMLDSig(XML_FORMAT.X_STANDARD.getId());
        Signer signer = new Signer("DseFileResolverTest");
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>";
        HttpServer server = FileServer.start(0, home.newFolder("trnmod-x").toPath());
        String signed;
        try {
            SKSJAttachHandler.setTRNMOD("http://127.0.0.1:" + server.getAddress().getPort() + "/trnmod");
            File file = home.newFile("pay.xsl");
            Files.write(file.toPath(), xsl.getBytes());
            assertTrue(SKSJAttachHandler.addFile(file.getPath()));
            String uri = SKSJAttachHandler.getManifestURI(0);
            // a key that does not fit the certificate signs nothing
            assertEquals(1016, sign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), signer).getError());
            // The failed attempt must have cleared the attachment list, so the next signing
            // carries no reference to the file.
            assertFalse(sign(signer.keys.getPrivate(), signer).getSignedDocument().contains(uri));

            // The file is added again and its manifest URI read anew, because the first upload's
            // URI is not reused.
            assertTrue(SKSJAttachHandler.addFile(file.getPath()));
            uri = SKSJAttachHandler.getManifestURI(0);
            signed = sign(signer.keys.getPrivate(), signer).getSignedDocument();
            assertTrue(signed, signed.contains("URI=\"" + uri + "\""));
            // Under X-standard the signatures dialog has no save button for the attachment.
            assertTrue(verify(signed, false));
        } finally {
            server.stop(0);
            // Clears the error state left by the failed signing, so later tests do not see it.
            SKSJError.reset();
        }
        // the template given with its signature (storeXsl) is checked without the server, up to its key
        SKSJException e = assertThrows(SKSJException.VerifySignatureException.class, () -> XmlSignatureWorker.verifySignature(signed, xsl));
        assertEquals("Шаблон подписан не тем ключом", e.getMessage());
    }

    /**
     * The attachment list passed here is null. The X-standard test still finds the manifest URI in
     * the result, so it comes from SKSJAttachHandler.
     */
    private static SignedDataToken sign(PrivateKey key, Signer signer) throws Exception {
        return XmlSignatureWorker.createSignature(DataToken.create("<doc document_type=\"a\"><sum>1.00</sum></doc>", null), key, signer.cert,
                false, "1.0", 0, null);
    }

    /**
     * The one-argument form expects the old SKSB dialog, which shows the attachment.
     */
    private static boolean verify(String doc) throws Exception {
        return verify(doc, true);
    }

    /** verifies through the signatures dialog, which shows the attachment (old SKSB) or not (X-standard) */
    private static boolean verify(String doc, boolean attachmentShown) throws Exception {
        // verifySignature shows the dialog and returns only after it is closed, so a watcher
        // thread checks the dialog and closes it.
        Future<?> dialog = Executors.newSingleThreadExecutor().submit(() -> {
            Window w = Dialogs.await("SignaturesInfoDialog");
            assertEquals(attachmentShown, Dialogs.find(w, "save0") != null);
            Dialogs.onEdt(() -> ((JButton) Dialogs.find(w, "close")).doClick());
            return null;
        });
        boolean valid = XmlSignatureWorker.verifySignature(doc, false, true);
        // Called after verification so that an assertion failing in the watcher thread reaches the
        // test, wrapped in an ExecutionException.
        dialog.get();
        return valid;
    }
}
