/*
 * Implements the password and PIN dialog of AcceptPrivateKeyView. The setters only record the
 * settings. show builds a new SksDialog on the Swing event thread and blocks until it closes. A
 * validator runs when OK is pressed: it can read the fields through the getters and update the
 * error label through setValidationErrorMessage. After the dialog closes, the getters return the
 * entered values only if OK was accepted.
 */
package cft.isd.ui.view.swing;

import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

/**
 * Диалог пароля ключа (codeType 0) или PIN-кода карты (codeType 1).
 * Поля: password - текущий, initialPassword - новый, confirmPassword - подтверждение.
 */
class PasswordDialog implements AcceptPrivateKeyView {

	/**
	 * 0 selects the password texts and 1 the PIN texts. It also serves as the list index for
	 * CURRENT_PWD and NEW_PWD, so codeType 1 reads CURRENT_PWD.1.
	 */
	private final int codeType;
	private String title, alertMessage, acceptText, initialText, errorMessage;
	/**
	 * By default only the current-password field is shown. withInitialization adds the new and
	 * confirm fields.
	 */
	private boolean withAccept = true, withInit;
	private Validator validator;
	private JPasswordField password, initialPassword, confirmPassword;
	private JLabel error;
	private SksDialog dialog;
	/**
	 * showing is true only while the modal dialog is open. accepted is set only by an OK press
	 * that passes validation.
	 */
	private boolean showing, accepted;

	PasswordDialog(int codeType) {
		this.codeType = codeType;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setAlertMessage(String message) {
		this.alertMessage = message;
	}

	@Override
	public void setAcceptPasswordText(String text) {
		this.acceptText = text;
	}

	@Override
	public void setInitialPasswordText(String text) {
		this.initialText = text;
	}

	@Override
	public void withoutAcceptPassword() {
		withAccept = false;
	}

	@Override
	public void withInitialization() {
		withInit = true;
	}

	@Override
	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	@Override
	public void setValidationErrorMessage(String message) {
		errorMessage = message;
		// Before the first build there is no label, and the message is only stored for build.
		// Afterwards the label updates at once, with " " keeping its height, and pack resizes the
		// window for longer text.
		if (error != null) {
			error.setText(message == null || message.isEmpty() ? " " : message);
			dialog.pack();
		}
	}

	@Override
	public void show() {
		SksDialog.onEdt(() -> {
			// The dialog and its fields are rebuilt on every show, so text typed during an earlier
			// show is gone.
			build(SksLanguage.getBundle());
			showing = true;
			// showDialog blocks here until dispose because the dialog is modal. That is why
			// showing covers exactly the time the dialog is open.
			dialog.showDialog();
			showing = false;
			return null;
		});
	}

	@Override
	public char[] getPassword() {
		return value(password, withAccept);
	}

	@Override
	public char[] getInitialPassword() {
		return value(initialPassword, withInit);
	}

	@Override
	public char[] getConfirmPassword() {
		return value(confirmPassword, withInit);
	}

	/** Пока диалог открыт (проверка) - введённое; после закрытия - введённое, если нажата OK, иначе null */
	private char[] value(JPasswordField field, boolean visible) {
		// After Cancel, Escape or closing the window, every getter returns null. After OK they
		// return the typed characters. A hidden field always gives null.
		return visible && field != null && (showing || accepted) ? field.getPassword() : null;
	}

	private void build(SksLanguageBundle texts) {
		dialog = new SksDialog("AcceptPrivateKeyView",
				title != null ? title : texts.getString(codeType == 0 ? "TITLE_ACCEPT_PWD" : "TITLE_ACCEPT_PIN"));
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 0, 3, 6);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 0;
		// The alert is added only when it has text, and it spans both columns because it has no
		// label.
		if (alertMessage != null && !alertMessage.isEmpty()) {
			JTextArea alert = new JTextArea(alertMessage);
			alert.setName("alert");
			alert.setEditable(false);
			alert.setFocusable(false);
			alert.setOpaque(false);
			alert.setLineWrap(true);
			alert.setWrapStyleWord(true);
			alert.setColumns(30);
			row(form, c, null, alert);
		}
		if (withAccept) {
			password = field("password");
			// A caller-supplied label takes precedence, otherwise the localised text for codeType
			// is used. The confirm label has no such override.
			row(form, c, acceptText != null ? acceptText : texts.getString("CURRENT_PWD", codeType), password);
		}
		if (withInit) {
			initialPassword = field("initialPassword");
			confirmPassword = field("confirmPassword");
			row(form, c, initialText != null ? initialText : texts.getString("NEW_PWD", codeType), initialPassword);
			row(form, c, texts.getString("CONFIRM_PWD"), confirmPassword);
		}
		// The error label is always present, with " " as a placeholder, so
		// setValidationErrorMessage can fill it later.
		error = new JLabel(errorMessage == null || errorMessage.isEmpty() ? " " : errorMessage);
		error.setName("error");
		error.setForeground(new Color(0xC00000));
		row(form, c, null, error);
		dialog.body.add(form);
		dialog.addButton("ok", texts.getString("OK"), () -> {
			// A validator that returns false keeps the dialog open, and the user can correct the
			// input or cancel.
			if (validator == null || validator.validate()) {
				accepted = true;
				dialog.dispose();
			}
		});
		// Cancel only disposes the dialog, so accepted stays as it was.
		dialog.addButton("cancel", texts.getString("CANCEL"), dialog::dispose);
	}

	private static JPasswordField field(String name) {
		JPasswordField f = new JPasswordField(16);
		f.setName(name);
		return f;
	}

	private static void row(JPanel form, GridBagConstraints c, String label, JComponent comp) {
		// All rows share one constraints object, so every field is reset here. A labelled row puts
		// the label in column 0 and the component in column 1. An unlabelled row stretches the
		// component over both columns. weightx 1 gives the extra width to the component.
		c.gridx = 0;
		c.weightx = 0;
		if (label != null) {
			c.gridwidth = 1;
			form.add(new JLabel(label), c);
			c.gridx = 1;
		} else {
			c.gridwidth = 2;
		}
		c.weightx = 1;
		form.add(comp, c);
		c.gridy++;
	}
}
