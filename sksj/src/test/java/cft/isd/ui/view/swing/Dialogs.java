package cft.isd.ui.view.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Для тестов: поиск показанного диалога по имени окна и его компонентов по именам */
public final class Dialogs {

	private Dialogs() {
	}

	/** Ждёт (до 20 с) показанное окно с этим именем */
	public static Window await(String windowName) throws InterruptedException {
		// Polls every 50 ms for up to 20 000 ms. The sleep is the loop step, so the first check
		// happens at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				// Window.getWindows can still list hidden or disposed windows, so only a showing
				// window counts.
				if (w.isShowing() && windowName.equals(w.getName())) {
					return w;
				}
			}
		}
		// An AssertionError makes a window that never appears count as a test failure.
		throw new AssertionError("no window " + windowName);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container c, String name) {
		for (Component k : c.getComponents()) {
			if (name.equals(k.getName())) {
				return (T) k;
			}
			if (k instanceof Container) {
				T found = find((Container) k, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Выполняет действие в потоке Swing */
	public static void onEdt(Runnable action) throws Exception {
		// invokeAndWait blocks until the action has run. It throws if called from the Swing thread
		// itself.
		SwingUtilities.invokeAndWait(action);
	}

	/** Когда покажутся диалоги пароля ключа: вводит пароли по очереди в поля с этими именами, нажимает OK; их предупреждения */
	public static Future<List<String>> answerPasswords(String fields, String... passwords) {
		// One dialog is answered per password, in order. Every comma-separated field of a dialog
		// gets the same password.
		return Executors.newSingleThreadExecutor().submit(() -> {
			List<String> alerts = new ArrayList<>();
			for (String pwd : passwords) {
				Window w = await("AcceptPrivateKeyView");
				JTextArea alert = find(w, "alert");
				// A dialog without an alert area adds "", so the list index still matches the
				// dialog order.
				alerts.add(alert == null ? "" : alert.getText());
				onEdt(() -> {
					for (String f : fields.split(",")) {
						((JPasswordField) find(w, f)).setText(pwd);
					}
					((JButton) find(w, "ok")).doClick();
				});
			}
			return alerts;
		});
	}
}
