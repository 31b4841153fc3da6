/*
 * Drives SKSJCore's card operations against the cards described in /sks/layer/cards.properties,
 * whose labels, PIN, PUK and attempt counts the assertions read. Each call that asks for a PIN is
 * preceded by answerPinDialog. On its own thread, that helper waits for the dialog, fills its
 * fields, presses OK and returns the labels' text. All tests share one core created once, so the
 * PIN test sets the original PIN back and the carrier test resets its choice.
 */
package cft.isd.sksj.core;

import cft.isd.sksj.xml.signature.Signer;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.swing.Dialogs;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.core.SKSJException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** card jobs of SKSJCore on the engine stand-in's simulated reader (its cards in /sks/layer/cards.properties) */
public class SKSJCoreCardsTest {

    /**
     * init points user.home here, so anything the core keeps under user.home stays inside this
     * folder.
     */
    @ClassRule public static TemporaryFolder home = new TemporaryFolder();
    private static final Properties cards = new Properties();
    private static SKSJCore core;

    @BeforeClass
    public static void init() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        try (InputStream in = SKSJCoreCardsTest.class.getResourceAsStream("/sks/layer/cards.properties")) {
            cards.load(in);
        }
        core = new SKSJCore();
        core.init();
    }

    @AfterClass
    public static void destroy() throws Exception {
        core.destroy();
    }

    @Test
    public void setCardByHandleSelectsTheCard() throws Exception {
        List<ICardInfo> list = core.getCardsInfo();
        // The assertions here and in select assume exactly two cards.
        assertEquals(2, list.size());
        ICardInfo second = list.get(1);
        core.setCardByHandle(second.getCardTypeIndex(), second.getSerialNumber());
        assertEquals(second.getSerialNumber(), core.getCardInfo().getSerialNumber());
        assertEquals(cards.getProperty("card.2.label"), core.getCardInfo().getCardLabel());
        try {
            // A serial that matches no card must fail and leave the earlier selection in place.
            core.setCardByHandle(second.getCardTypeIndex(), "00");
            fail("unknown card selected");
        } catch (SKSJException.CardAcceptException e) {
            assertEquals(second.getSerialNumber(), core.getCardInfo().getSerialNumber());
        }
    }

    @Test
    public void acceptCardRefusesAWrongPinAndTakesTheRightOne() throws Exception {
        ICardInfo first = core.getCardsInfo().get(0);
        core.setCardByHandle(first.getCardTypeIndex(), first.getSerialNumber());
        String pin = cards.getProperty("card.1.pin");
        int attempts = Integer.parseInt(cards.getProperty("card.1.pin.attempts"));

        // Started before acceptCard so that its thread can find and answer the dialog the call
        // shows; the PIN with a 0 appended is wrong.
        Future<String> dialog = answerPinDialog(pin + "0");
        try {
            core.acceptCard();
            fail("wrong PIN accepted");
        } catch (SKSJException.CardAcceptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ERR_INVALID_PASSWORD"));
        }
        // The dialog label shows the attempts left as ': N)'. For example, with 3 attempts the
        // first try shows 3 and the try after one wrong PIN shows 2.
        assertTrue(dialog.get(), dialog.get().contains(": " + attempts + ")"));

        dialog = answerPinDialog(pin);
        core.acceptCard();
        assertTrue(dialog.get(), dialog.get().contains(": " + (attempts - 1) + ")"));
    }

    @Test
    public void cardKeyIsUsedOnlyAfterTheRightPin() throws Exception {
        // Selecting the other card first forces the PIN of card 1 to be asked again.
        select(0);
        assertTrue(core.setProvider(0));
        String pin = cards.getProperty("card.1.pin");
        Future<String> dialog = answerPinDialog(pin + "0");
        try {
            core.genRequestCert(1, "CN=Card User,O=Test Bank,C=RU", null);
            fail("a key made on the card without its PIN");
        } catch (SKSJException e) {
            // get() waits until the dialog has been answered and rethrows if none appeared in
            // time.
            dialog.get();
        }
        dialog = answerPinDialog(pin);
        String request = core.genRequestCert(1, "CN=Card User,O=Test Bank,C=RU", null);
        dialog.get();
        // The request made after the right PIN must be one that Signer.issue answers with a
        // non-null result.
        assertNotNull(Signer.issue(request));
    }

    @Test
    public void pinIsChangedAndUnblockedWithThePuk() throws Exception {
        select(0);
        String pin = cards.getProperty("card.1.pin"), puk = cards.getProperty("card.1.puk");
        // changePIN asks for the current PIN and then the new one twice; from here on 2468 is the
        // PIN.
        Future<String> dialog = answerPinDialog(pin, "2468", "2468");
        core.changePIN(1);
        dialog.get();
        dialog = answerPinDialog("2468");
        core.acceptCard();
        dialog.get();
        // Spends every allowed attempt with a wrong PIN so the PIN becomes blocked.
        for (int i = Integer.parseInt(cards.getProperty("card.1.pin.attempts")); i > 0; i--) {
            dialog = answerPinDialog(pin + "0");
            try {
                core.acceptCard();
                fail("wrong PIN accepted");
            } catch (SKSJException.CardAcceptException e) {
                dialog.get();
            }
        }
        try {
            core.acceptCard();
            fail("blocked PIN accepted");
        } catch (SKSJException.CardAcceptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ERR_GPK"));
        }
        // Unblocking takes the PUK and sets the original PIN again, so later tests that read
        // card.1.pin still work.
        dialog = answerPinDialog(puk, pin, pin);
        core.unblockPIN();
        dialog.get();
        dialog = answerPinDialog(pin);
        core.acceptCard();
        dialog.get();
    }

    @Test
    public void cardContainerHoldsTheKeyMadeInItUntilDeleted() throws Exception {
        select(0);
        core.setCardContainer(1);
        assertTrue(core.setProvider(8));
        Future<String> dialog = answerPinDialog(cards.getProperty("card.1.pin"));
        core.genRequestCert(1, "CN=Card User,O=Test Bank,C=RU", null);
        dialog.get();
        List<ICardContainer> list = core.getCardContainers();
        assertEquals(2, list.size());
        assertTrue(list.get(1).getGOSTSignKeyPresent());
        assertFalse(list.get(0).getGOSTSignKeyPresent());
        // Deleting asks for confirmation in an SksMessageBox; this thread presses its IDRETRY
        // button on the event thread.
        Future<?> question = Executors.newSingleThreadExecutor().submit(() -> {
            Window w = Dialogs.await("SksMessageBox");
            Dialogs.onEdt(((JButton) Dialogs.find(w, "IDRETRY"))::doClick);
            return null;
        });
        core.deleteCardContainer(1, 0);
        question.get();
        assertFalse(core.getCardContainers().get(1).getGOSTSignKeyPresent());
        core.setCardContainer(0);
    }

    @Test
    public void cryptoProOfCarrier2MakesItsKeyOnTheCard() throws Exception {
        select(0);
        core.setKeyCarrier(2);
        try {
            assertTrue(core.setProvider(4));
            Future<String> dialog = answerPinDialog(cards.getProperty("card.1.pin"));
            String request = core.genRequestCert(1, "CN=Card User,O=Test Bank,C=RU", null);
            assertTrue(dialog.get(), dialog.get().contains(": " + cards.getProperty("card.1.pin.attempts") + ")"));
            assertNotNull(Signer.issue(request));
        } finally {
            // Restored in finally so a failure here does not leave carrier 2 selected for other
            // tests.
            core.setKeyCarrier(0);
        }
    }

    /** selects card i of the list after the other one, so that its PIN is asked again */
    private static void select(int i) throws Exception {
        List<ICardInfo> list = core.getCardsInfo();
        // For i = 0 this selects card 1 and then card 0; 1 - i only works with two cards.
        for (ICardInfo c : new ICardInfo[] {list.get(1 - i), list.get(i)})
            core.setCardByHandle(c.getCardTypeIndex(), c.getSerialNumber());
    }

    /** once the PIN dialog shows: types the codes into its fields in turn and presses OK; gives back its labels' texts */
    private static Future<String> answerPinDialog(String... codes) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            // Polls every 100 ms for up to 20 s for a showing Dialog with a visible password
            // field. When none appears, the AssertionError reaches the caller through Future.get.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && !find(w, JPasswordField.class).isEmpty()) {
                        StringBuilder texts = new StringBuilder();
                        for (JLabel l : find(w, JLabel.class)) texts.append(l.getText()).append('\n');
                        // The OK button is found by its text in the current SksLanguage bundle.
                        String ok = SksLanguage.getBundle().getString("OK");
                        // Fields are filled and OK pressed on the event thread. Codes go to the
                        // fields in component order, and more codes than fields would throw.
                        SwingUtilities.invokeAndWait(() -> {
                            List<JPasswordField> fields = find(w, JPasswordField.class);
                            for (int i = 0; i < codes.length; i++) fields.get(i).setText(codes[i]);
                            for (JButton b : find(w, JButton.class)) if (ok.equals(b.getText())) b.doClick();
                        });
                        return texts.toString();
                    }
            throw new AssertionError("no PIN dialog");
        });
    }

    /**
     * Walks the component tree depth-first, keeping only showing components; a matching container
     * is searched as well.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && k.isShowing()) found.add(type.cast(k));
            if (k instanceof Container) found.addAll(find((Container) k, type));
        }
        return found;
    }
}
