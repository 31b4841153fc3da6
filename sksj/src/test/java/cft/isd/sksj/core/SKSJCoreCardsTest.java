package cft.isd.sksj.core;

import cft.isd.ui.lang.SksLanguage;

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
        assertEquals(2, list.size());
        ICardInfo second = list.get(1);
        core.setCardByHandle(second.getCardTypeIndex(), second.getSerialNumber());
        assertEquals(second.getSerialNumber(), core.getCardInfo().getSerialNumber());
        assertEquals(cards.getProperty("card.2.label"), core.getCardInfo().getCardLabel());
        try {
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

        Future<String> dialog = answerPinDialog(pin + "0");
        try {
            core.acceptCard();
            fail("wrong PIN accepted");
        } catch (SKSJException.CardAcceptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ERR_INVALID_PASSWORD"));
        }
        assertTrue(dialog.get(), dialog.get().contains(": " + attempts + ")"));

        dialog = answerPinDialog(pin);
        core.acceptCard();
        assertTrue(dialog.get(), dialog.get().contains(": " + (attempts - 1) + ")"));
    }

    /** once the PIN dialog shows: types pin into it and presses OK; gives back its labels' texts */
    private static Future<String> answerPinDialog(String pin) {
        return Executors.newSingleThreadExecutor().submit(() -> {
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && !find(w, JPasswordField.class).isEmpty()) {
                        StringBuilder texts = new StringBuilder();
                        for (JLabel l : find(w, JLabel.class)) texts.append(l.getText()).append('\n');
                        String ok = SksLanguage.getBundle().getString("OK");
                        SwingUtilities.invokeAndWait(() -> {
                            find(w, JPasswordField.class).get(0).setText(pin);
                            for (JButton b : find(w, JButton.class)) if (ok.equals(b.getText())) b.doClick();
                        });
                        return texts.toString();
                    }
            throw new AssertionError("no PIN dialog");
        });
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && k.isShowing()) found.add(type.cast(k));
            if (k instanceof Container) found.addAll(find((Container) k, type));
        }
        return found;
    }
}
