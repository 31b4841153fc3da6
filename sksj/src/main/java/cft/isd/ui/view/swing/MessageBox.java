/*
 * Builds a message window in the style of Win32 MessageBox on an SksDialog. The low four bits of
 * uType choose the buttons and the next four bits choose the icon, and the text sits in a wrapped,
 * read-only area. ask shows the window modally and returns the id of the button that was pressed.
 * If the window is closed any other way, it returns the id of the last button in the set.
 */
package cft.isd.ui.view.swing;

import cft.isd.ui.lang.SksLanguageBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/** Окно сообщения в духе Win32 MessageBox */
class MessageBox {

	/**
	 * The return values that SksView.showMessageBox passes on to its callers.
	 */
	static final int IDOK = 1, IDCANCEL = 2, IDRETRY = 4, IDYES = 6, IDNO = 7;

	private final SksDialog dialog;
	/**
	 * Written by the button actions and read by ask after the modal window returns.
	 */
	private int result;

	MessageBox(String text, String caption, int uType, Object[] options, SksLanguageBundle texts) {
		dialog = new SksDialog("SksMessageBox", caption == null ? "" : caption);
		int[] ids = buttonIds(uType);
		// закрытие окна - последняя кнопка набора (Отмена, Нет или OK)
		result = ids[ids.length - 1];
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			// Entries in options replace labels by position, and missing or null entries fall back
			// to the localised label. For example, uType 4 with options {"Sign"} shows "Sign" and
			// the localised NO.
			String label = options != null && i < options.length && options[i] != null ? options[i].toString() : label(id, texts);
			dialog.addButton(name(id), label, () -> { result = id; dialog.dispose(); });
		}
		// Masks out the icon bits: uType 0x24 gives 0x20, the question icon, together with Yes and
		// No buttons.
		Icon icon = icon(uType & 0xF0);
		if (icon != null) {
			dialog.body.add(new JLabel(icon), BorderLayout.WEST);
		}
		JTextArea area = new JTextArea(text == null ? "" : text);
		area.setName("text");
		area.setEditable(false);
		area.setFocusable(false);
		area.setOpaque(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		// The width is measured from the longest line, so a short message does not fill the
		// maximum width.
		FontMetrics fm = area.getFontMetrics(area.getFont());
		int width = 0;
		for (String line : area.getText().split("\n")) {
			width = Math.max(width, fm.stringWidth(line));
		}
		// Keeps the width between 200 and 420 pixels: a 500 px line gives 420, and a 100 px line
		// gives 200. Setting a width first lets the area work out its wrapped height.
		area.setSize(new Dimension(Math.max(200, Math.min(420, width + 8)), Short.MAX_VALUE));
		// Fixes the preferred width at the clamped value, with the height of the text wrapped to
		// that width, so pack does not widen the window.
		area.setPreferredSize(new Dimension(area.getWidth(), area.getPreferredSize().height));
		dialog.body.add(area, BorderLayout.CENTER);
	}

	int ask() {
		dialog.showDialog();
		return result;
	}

	/** Кнопки по младшим битам uType: 0 OK, 1 OK/Отмена, 3 Да/Нет/Отмена, 4 Да/Нет, 5 Повтор/Отмена */
	private static int[] buttonIds(int uType) {
		// Any low-bit value not listed here, such as 2 or 6, falls back to a single OK button.
		switch (uType & 0xF) {
			case 1: return new int[] {IDOK, IDCANCEL};
			case 3: return new int[] {IDYES, IDNO, IDCANCEL};
			case 4: return new int[] {IDYES, IDNO};
			case 5: return new int[] {IDRETRY, IDCANCEL};
			default: return new int[] {IDOK};
		}
	}

	/**
	 * Button names mirror the return ids, so components can be found by name.
	 */
	private static String name(int id) {
		switch (id) {
			case IDCANCEL: return "IDCANCEL";
			case IDRETRY: return "IDRETRY";
			case IDYES: return "IDYES";
			case IDNO: return "IDNO";
			default: return "IDOK";
		}
	}

	/**
	 * The labels come from the bundle passed in, so a missing key throws MissingResourceException
	 * while the window is being built.
	 */
	private static String label(int id, SksLanguageBundle texts) {
		switch (id) {
			case IDCANCEL: return texts.getString("CANCEL");
			case IDRETRY: return texts.getString("RETRY");
			case IDYES: return texts.getString("YES");
			case IDNO: return texts.getString("NO");
			default: return texts.getString("OK");
		}
	}

	/** 0x10 ошибка, 0x20 вопрос, 0x30 предупреждение, 0x40 информация */
	private static Icon icon(int type) {
		switch (type) {
			case 0x10: return javax.swing.UIManager.getIcon("OptionPane.errorIcon");
			case 0x20: return javax.swing.UIManager.getIcon("OptionPane.questionIcon");
			case 0x30: return javax.swing.UIManager.getIcon("OptionPane.warningIcon");
			case 0x40: return javax.swing.UIManager.getIcon("OptionPane.informationIcon");
			default: return null;
		}
	}
}
