/*
 * Tests the key password dialog that SksjView.showAcceptPassword opens. The dialog is run on its
 * own thread and its answer is taken from a FutureTask. Pressing OK with an empty field leaves the
 * window shown, with MSG text 0 in the error label. The password typed after that is returned as
 * chars. Cancel returns null even when something was typed.
 */
package cft.isd.ui.view.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;

import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Диалог пароля ключа (SksjView.showAcceptPassword) */
public class PasswordDialogTest {

	@BeforeClass
	public static void ownHome() throws Exception {
		// Gives the whole class a fresh temporary user.home before any dialog opens.
		System.setProperty("user.home", Files.createTempDirectory("sksj-home").toString());
	}

	private static FutureTask<char[]> ask() {
		FutureTask<char[]> dialog = new FutureTask<>(() -> SksjView.showAcceptPassword("reason"));
		new Thread(dialog).start();
		return dialog;
	}

	@Test
	public void emptyPasswordKeepsTheDialogOpenWithMsgThenTheTypedOneIsReturned() throws Exception {
		FutureTask<char[]> dialog = ask();
		Window w = Dialogs.await("AcceptPrivateKeyView");
		JButton ok = Dialogs.find(w, "ok");
		Dialogs.onEdt(ok::doClick);
		// onEdt waits until the click has run on the event thread, so the window's state can be
		// read right after it.
		assertTrue(w.isShowing());
		assertEquals(SksLanguage.getBundle().getString("MSG", 0), ((JLabel) Dialogs.find(w, "error")).getText());
		Dialogs.onEdt(() -> {
			((JPasswordField) Dialogs.find(w, "password")).setText("secret");
			ok.doClick();
		});
		assertArrayEquals("secret".toCharArray(), dialog.get(20, TimeUnit.SECONDS));
	}

	@Test
	public void cancelGivesNull() throws Exception {
		FutureTask<char[]> dialog = ask();
		Window w = Dialogs.await("AcceptPrivateKeyView");
		Dialogs.onEdt(() -> {
			((JPasswordField) Dialogs.find(w, "password")).setText("typed");
			((JButton) Dialogs.find(w, "cancel")).doClick();
		});
		assertNull(dialog.get(20, TimeUnit.SECONDS));
	}
}
