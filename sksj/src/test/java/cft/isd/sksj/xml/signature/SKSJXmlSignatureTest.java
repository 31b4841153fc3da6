package cft.isd.sksj.xml.signature;

import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataList;
import cft.isd.ui.view.swing.Dialogs;

import com.taltavia.isd.sks.security.cps.suncp.Provider;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

import java.awt.Window;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** the signing queue: each document signed on its own, a bad one gets its own error */
public class SKSJXmlSignatureTest {

    /**
     * A temporary home, so that the core's files under the home start empty for this class.
     */
    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static SKSJCore core;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        core = new SKSJCore();
        core.init();
        Provider.newInstance().initialize();
    }

    @AfterClass
    public static void destroy() throws Exception {
        core.destroy();
    }

    @Test
    public void signAllGivesEachDocumentItsOwnResult() throws Exception {
        Signer signer = new Signer("SKSJXmlSignatureTest");
        SKSJXmlSignature queue = new SKSJXmlSignature();
        queue.addDocument("<doc document_type=\"a\"><sum>100.00</sum></doc>");
        // a document to show, with a template that is nowhere: it can't be shown, so it isn't signed
        queue.addDocument("<?xml-stylesheet type=\"text/xsl\" href=\"file:///nowhere/missing.xsl\"?><doc document_type=\"d\"><sum>5.00</sum></doc>");
        // signAll waits on the confirmation dialog, so it is answered from another thread with its
        // sign button.
        Future<?> confirm = Executors.newSingleThreadExecutor().submit(() -> {
            Window w = Dialogs.await("SignatureConfirmDialog");
            Dialogs.onEdt(() -> ((JButton) Dialogs.find(w, "sign")).doClick());
            return null;
        });
        ISignedDataList list = queue.signAll(signer.keys.getPrivate(), signer.cert, false, "1.0", 0, null);
        confirm.get();
        assertEquals(1, list.getStatus());
        // The results keep the order in which the documents were added.
        ISignedDataToken good = list.getSignedDataArray().get(0), bad = list.getSignedDataArray().get(1);
        assertEquals(0, good.getError());
        assertTrue(DataToken.create(good.getSignedDocument(), null).isSigned());
        assertEquals(1016, bad.getError());
        // A document that failed has an error code and no signed text.
        assertNull(bad.getSignedDocument());
        // a list bound without its tokens is an empty list
        assertTrue(new SignedDataList().getSignedDataArray().isEmpty());
    }
}
