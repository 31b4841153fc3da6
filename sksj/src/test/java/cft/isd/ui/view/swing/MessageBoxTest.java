/*
 * Tests the Swing message box. showMessageBox blocks until it gets an answer, so answer runs it on
 * its own thread through a FutureTask. It then waits for the window named SksMessageBox, passes
 * that window to an action that inspects or clicks it, and takes the returned code within 20
 * seconds. The tests cover the Win32 id returned for each pressed button, the relabelling of
 * buttons by options, the answer when the window is closed, and the title band's colours from the
 * UI settings.
 */
package cft.isd.ui.view.swing;

import static org.junit.Assert.assertEquals;

import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

/** Кнопки окна сообщения и возвращаемые коды Win32 */
public class MessageBoxTest {

	/** Показывает окно в другом потоке, ждёт его и передаёт действию; возвращает ответ showMessageBox */
	private static int answer(int uType, Object[] options, WindowAction action) throws Exception {
		FutureTask<Integer> box = new FutureTask<>(() -> UIManager.getView().showMessageBox("text", "caption", uType, options));
		new Thread(box).start();
		Window w = Dialogs.await("SksMessageBox");
		try {
			action.on(w);
		} catch (Exception | AssertionError e) {
			// On a failed action the box is disposed, so the shown window does not linger and get
			// picked up by the next test's await for the same name.
			Dialogs.onEdt(w::dispose);
			throw e;
		}
		return box.get(20, TimeUnit.SECONDS);
	}

	private static int press(int uType, String button) throws Exception {
		// The button is clicked on the event thread; its name, such as IDOK, doubles as the Win32
		// id it is expected to return.
		return answer(uType, null, w -> Dialogs.onEdt(((JButton) Dialogs.find(w, button))::doClick));
	}

	interface WindowAction {
		void on(Window w) throws Exception;
	}

	@Test
	public void eachButtonSetAnswersTheWin32IdOfThePressedButton() throws Exception {
		assertEquals(1, press(0x40, "IDOK"));
		assertEquals(2, press(0x31, "IDCANCEL"));
		assertEquals(7, press(0x23, "IDNO"));
		assertEquals(6, press(0x24, "IDYES"));
		assertEquals(4, press(0x15, "IDRETRY"));
	}

	@Test
	public void optionsRelabelButtonsInOrderKeepingTheirIds() throws Exception {
		// A single option relabels only the first button. Its id stays 1, the IDOK answer, and the
		// second button keeps its translated CANCEL text.
		assertEquals(1, answer(0x31, new Object[] {"Sign"}, w -> {
			assertEquals("Sign", ((JButton) Dialogs.find(w, "IDOK")).getText());
			assertEquals(SksLanguage.getBundle().getString("CANCEL"), ((JButton) Dialogs.find(w, "IDCANCEL")).getText());
			Dialogs.onEdt(((JButton) Dialogs.find(w, "IDOK"))::doClick);
		}));
	}

	@Test
	public void closingTheWindowAnswersTheLastButton() throws Exception {
		// With uType 0x01, closing the window is expected to answer 2, the same id that pressing
		// IDCANCEL gives in the first test.
		assertEquals(2, answer(0x01, null, w -> Dialogs.onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)))));
	}

	@Test
	public void titleBandTakesTheSkinColours() throws Exception {
		UIManager.setTitleBackground("#336699");
		UIManager.setTitleForeground("lightGray");
		try {
			answer(0, null, w -> {
				JLabel band = Dialogs.find(w, "titleBand");
				assertEquals(new Color(0x336699), band.getBackground());
				assertEquals(Color.LIGHT_GRAY, band.getForeground());
				assertEquals("caption", band.getText());
				Dialogs.onEdt(((JButton) Dialogs.find(w, "IDOK"))::doClick);
			});
		} finally {
			// These setters change state shared by every later box, so the colours are reset even
			// when the assertions fail.
			UIManager.setTitleBackground("#2B5078");
			UIManager.setTitleForeground("white");
		}
	}
}
