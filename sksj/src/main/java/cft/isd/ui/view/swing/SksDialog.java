/*
 * A modal JDialog with a bold title band in SkinManager's colours, a body panel for content and a
 * right-aligned row of buttons. Callers fill body, add buttons with addButton and call showDialog,
 * which returns only after the dialog closes. onEdt runs dialog code on the Swing event thread and
 * hands back its result or its RuntimeException.
 */
package cft.isd.ui.view.swing;

import cft.isd.ui.view.skin.SkinManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Модальный диалог с полосой заголовка в цветах SkinManager и рядом кнопок */
class SksDialog extends JDialog {

	/**
	 * Callers add their content here. The layout puts 8 px gaps between regions.
	 */
	final JPanel body = new JPanel(new BorderLayout(8, 8));
	final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	SksDialog(String name, String title) {
		// No owner frame and modal true, so setVisible(true) blocks until the dialog is disposed.
		super((Frame) null, title, true);
		setName(name);
		setAlwaysOnTop(true);
		// Closing the window disposes it without running any button action, so the result a caller
		// set before showing is kept.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JLabel band = new JLabel(title);
		band.setName("titleBand");
		band.setOpaque(true);
		// The colours are read once here, so a later SkinManager change does not recolour a dialog
		// that already exists.
		band.setBackground(SkinManager.getTitleBackground());
		band.setForeground(SkinManager.getTitleForeground());
		band.setFont(band.getFont().deriveFont(Font.BOLD, band.getFont().getSize2D() + 2f));
		band.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		body.setBorder(BorderFactory.createEmptyBorder(10, 12, 4, 12));
		add(band, BorderLayout.NORTH);
		add(body, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Escape - как крестик окна: диалог закрывается с ответом "отказ"
		getRootPane().registerKeyboardAction(e -> dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	JButton addButton(String name, String text, Runnable action) {
		JButton b = new JButton(text);
		b.setName(name);
		b.addActionListener(e -> action.run());
		buttons.add(b);
		// The first button added becomes the default and answers Enter, e.g. OK in PasswordDialog
		// or sign in the signature confirmation.
		if (getRootPane().getDefaultButton() == null) {
			getRootPane().setDefaultButton(b);
		}
		return b;
	}

	/** Показ; возврат после закрытия */
	void showDialog() {
		// pack must come after all content is added. A null location centres the dialog on the
		// screen.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/** Выполнение в потоке событий Swing (модальный диалог держит вызвавший поток до закрытия) */
	static <T> T onEdt(Supplier<T> job) {
		// invokeAndWait cannot be called from the event thread, so a job already on that thread
		// runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			return job.get();
		}
		AtomicReference<T> result = new AtomicReference<>();
		try {
			// The calling thread waits. A modal dialog inside the job keeps handling events until
			// it closes.
			SwingUtilities.invokeAndWait(() -> result.set(job.get()));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unwraps the exception so a RuntimeException from the job, such as
			// MissingResourceException, reaches the caller unchanged. Any other cause is wrapped.
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before failing, so code further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		return result.get();
	}
}
