/*
 * Swing implementation of every SksView dialog. Each method builds its window inside
 * SksDialog.onEdt, reads its texts from the language bundle current at call time, and returns
 * after the modal window closes. The password views are returned unshown, and the caller shows
 * them. Components get fixed names such as "sign", "open0" or "certificate1" so they can be looked
 * up by name.
 */
package cft.isd.ui.view.swing;

import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Диалоги программы на Swing */
public class SwingSksView implements SksView {

	@Override
	public int showMessageBox(String text, String caption, int uType, Object[] options) {
		// The message box is both built and asked on the event thread, and onEdt returns its
		// button id.
		return SksDialog.onEdt(() -> new MessageBox(text, caption, uType, options, SksLanguage.getBundle()).ask());
	}

	@Override
	public AcceptPrivateKeyView createVirtualKeyboard() {
		// codeType 0 gives the key-password texts and 1 the card-PIN texts.
		return new PasswordDialog(0);
	}

	@Override
	public AcceptPrivateKeyView createAcceptCardView() {
		return new PasswordDialog(1);
	}

	@Override
	public File showDirectoryChooserDialog(String dir) {
		// Directory mode has no file name to preselect, so name is passed as null.
		return choose(null, dir, JFileChooser.DIRECTORIES_ONLY, "TITLE_SELECT_DIR", "SELECT");
	}

	@Override
	public File showFileChooserDialog(String name, String dir) {
		return choose(name, dir, JFileChooser.FILES_ONLY, "TITLE_OPEN_FILE", "OPEN");
	}

	@Override
	public File showFileSaverDialog(String name, String dir) {
		return choose(name, dir, JFileChooser.FILES_ONLY, "TITLE_SAVE_FILE", "SAVE");
	}

	/** Выбор файла (папки): окно "SksFileChooser" с JFileChooser "fileChooser" */
	private static File choose(String name, String dir, int mode, String titleKey, String approveKey) {
		// Returns the chosen file or folder, or null when the user cancels or closes the window.
		return SksDialog.onEdt(() -> {
			SksLanguageBundle texts = SksLanguage.getBundle();
			// надписи JFileChooser - на языке интерфейса
			String[][] labels = {{"cancelButtonText", "CANCEL"}, {"lookInLabelText", "FC_LOOK_IN"}, {"saveInLabelText", "FC_SAVE_IN"},
					{"fileNameLabelText", "FC_FILE_NAME"}, {"folderNameLabelText", "FC_FOLDER_NAME"},
					{"filesOfTypeLabelText", "FC_FILES_OF_TYPE"}, {"acceptAllFileFilterText", "FC_ALL_FILES"}};
			for (String[] l : labels) {
				// These are global Swing defaults, set before the JFileChooser is created because
				// its UI reads them at construction. They also stay in effect for any later
				// chooser.
				javax.swing.UIManager.put("FileChooser." + l[0], texts.getString(l[1]));
			}
			SksDialog dialog = new SksDialog("SksFileChooser", texts.getString(titleKey));
			// A null or empty dir passes null, which makes JFileChooser start in the user's
			// default directory.
			JFileChooser chooser = new JFileChooser(dir == null || dir.isEmpty() ? null : new File(dir));
			chooser.setName("fileChooser");
			chooser.setFileSelectionMode(mode);
			chooser.setDialogType("SAVE".equals(approveKey) ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
			chooser.setApproveButtonText(texts.getString(approveKey));
			// In directory mode dir itself is preselected. Otherwise name is placed in the
			// chooser's current directory, e.g. "a.xml" with dir "/tmp" preselects /tmp/a.xml.
			if (mode == JFileChooser.DIRECTORIES_ONLY && dir != null && !dir.isEmpty()) {
				chooser.setSelectedFile(new File(dir));
			} else if (name != null && !name.isEmpty()) {
				chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
			}
			File[] result = {null};
			// The chooser's own Approve and Cancel buttons both fire here, and both close the
			// window. Only approval stores the selection.
			chooser.addActionListener(e -> {
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
					result[0] = chooser.getSelectedFile();
				}
				dialog.dispose();
			});
			dialog.body.add(chooser);
			// Removes the SksDialog button row because the chooser brings its own buttons. Escape
			// and the window close still return null.
			dialog.remove(dialog.buttons);
			dialog.showDialog();
			return result[0];
		});
	}

	/** Окно "SignatureConfirmDialog": документы (вкладки), кнопки "sign" (ответ 1) и "cancel" (2) */
	@Override
	public int showSignatureConfirmDialog(DocumentInfo[] documents) {
		return SksDialog.onEdt(() -> {
			SksLanguageBundle texts = SksLanguage.getBundle();
			SksDialog dialog = new SksDialog("SignatureConfirmDialog", texts.getString("TITLE_SIGN_CONFIRM"));
			// 2 (cancel) is the preset answer, so closing the window or pressing Escape also
			// reports cancel.
			int[] result = {2};
			JTabbedPane tabs = new JTabbedPane();
			// Numbers attachments across all tabs so button names stay unique. If document 0 has
			// two attachments, they use open0 and open1, and document 1 starts at open2.
			int attachNo = 0;
			for (int i = 0; i < documents.length; i++) {
				JPanel panel = new JPanel(new BorderLayout(4, 4));
				panel.add(documentPane(documents[i], "document" + i, texts), BorderLayout.CENTER);
				AttachmentInfo[] attachments = documents[i].getAttachmentInfos();
				if (attachments != null && attachments.length > 0) {
					panel.add(attachmentsPanel(attachments, attachNo, AttachmentInfo::open, AttachmentInfo::save, texts), BorderLayout.SOUTH);
					attachNo += attachments.length;
				}
				// The tab title gets a number only when more than one document is shown.
				tabs.addTab(texts.getString("DOCUMENT") + (documents.length > 1 ? " " + (i + 1) : ""), panel);
			}
			dialog.body.add(tabs);
			dialog.addButton("sign", texts.getString("SIGN"), () -> { result[0] = 1; dialog.dispose(); });
			dialog.addButton("cancel", texts.getString("CANCEL"), dialog::dispose);
			dialog.showDialog();
			return result[0];
		});
	}

	/**
	 * Окно "SignaturesInfoDialog": вкладка на подпись (таблица "certificate"+N), вкладка документа "document",
	 * у вложений кнопки "open"+N и "save"+N, кнопка "close"
	 */
	@Override
	public void showSignaturesInfoDialog(DocumentInfo document, CertificateInfo[] certificates, boolean showDocument) {
		SksDialog.onEdt(() -> {
			SksLanguageBundle texts = SksLanguage.getBundle();
			SksDialog dialog = new SksDialog("SignaturesInfoDialog", texts.getString("TITLE_SIGNATURES_INFO"));
			JTabbedPane tabs = new JTabbedPane();
			// A null certificates array simply produces no signature tabs.
			for (int i = 0; certificates != null && i < certificates.length; i++) {
				tabs.addTab(texts.getString("SIGNATURE") + " " + (i + 1), certificatePanel(certificates[i], "certificate" + i, texts));
			}
			if (showDocument) {
				tabs.addTab(texts.getString("DOCUMENT"), documentPane(document, "document", texts));
			}
			dialog.body.add(tabs, BorderLayout.CENTER);
			// document is read here even when showDocument is false, so it must not be null.
			AttachmentInfo[] attachments = document.getAttachmentInfos();
			if (attachments != null && attachments.length > 0) {
				// 2 - открыть вложение, 4 - сохранить (SKSJAttachHandler.saveAttachments)
				dialog.body.add(attachmentsPanel(attachments, 0, a -> saveAttachment(a, 2), a -> saveAttachment(a, 4), texts), BorderLayout.SOUTH);
			}
			dialog.addButton("close", texts.getString("CLOSE"), dialog::dispose);
			dialog.showDialog();
			return null;
		});
	}

	private static void saveAttachment(AttachmentInfo attachment, int retVal) {
		try {
			// The attachment is passed as an AttachmentToken, with retVal telling saveAttachments
			// to open (2) or save (4).
			SKSJAttachHandler.saveAttachments(new AttachmentToken[] {(AttachmentToken) attachment}, retVal);
		} catch (SKSJException.OperationCancelledException e) {
			// пользователь отказался от сохранения
		} catch (Exception e) {
			// Any other failure becomes a warning. retVal picks its text: 2 uses OPEN_FILE_WRN and
			// 4 uses SAVE_FILE_WRN.
			SksjView.showWarning(SksLanguage.getBundle().getString(retVal == 2 ? "OPEN_FILE_WRN" : "SAVE_FILE_WRN") + ": " + e.getMessage());
		}
	}

	private static JScrollPane documentPane(DocumentInfo document, String name, SksLanguageBundle texts) {
		JEditorPane pane = new JEditorPane();
		pane.setName(name);
		pane.setEditable(false);
		try {
			// The document is fetched before the content type changes. If the fetch throws, the
			// pane stays plain text and shows the error message.
			String html = document.getTransformedDocument();
			pane.setContentType("text/html");
			// Tells the editor to ignore a charset meta tag in the HTML, so setText loads the text
			// it is given as it is.
			pane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
			pane.setText(html);
		} catch (RuntimeException e) {
			pane.setText(texts.getString("DOCUMENT_ERROR") + ": " + e.getMessage());
		}
		// Moves the caret to the start, so the document opens scrolled to the top.
		pane.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(pane);
		scroll.setPreferredSize(new Dimension(640, 420));
		return scroll;
	}

	private static JPanel attachmentsPanel(AttachmentInfo[] attachments, int firstNo, Consumer<AttachmentInfo> open,
										   Consumer<AttachmentInfo> save, SksLanguageBundle texts) {
		// GridLayout with 0 rows and 1 column gives one full-width row per attachment.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setBorder(BorderFactory.createTitledBorder(texts.getString("ATTACHMENTS")));
		for (int i = 0; i < attachments.length; i++) {
			AttachmentInfo a = attachments[i];
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JLabel label = new JLabel(a.getName());
			label.setToolTipText(a.getLocation());
			row.add(label);
			// Button numbers start at firstNo. The confirmation dialog passes its running count
			// there, and the info dialog passes 0.
			row.add(button("open" + (firstNo + i), texts.getString("OPEN"), () -> open.accept(a)));
			row.add(button("save" + (firstNo + i), texts.getString("SAVE"), () -> save.accept(a)));
			panel.add(row);
		}
		return panel;
	}

	private static JButton button(String name, String text, Runnable action) {
		JButton b = new JButton(text);
		b.setName(name);
		b.addActionListener(e -> action.run());
		return b;
	}

	private static JPanel certificatePanel(CertificateInfo cert, String name, SksLanguageBundle texts) {
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		// A missing certificate gets a single line of text instead of a table.
		if (cert == null) {
			panel.add(new JLabel(texts.getString("NO_CERTIFICATE")), BorderLayout.NORTH);
			return panel;
		}
		// The subject CN is escaped because the label renders HTML. Status 0 reads CERT_STATUS.0,
		// and any other value reads CERT_STATUS.1.
		JLabel head = new JLabel("<html><b>" + escape(cert.getSubjectCN()) + "</b><br>"
				+ texts.getString("CERT_STATUS", cert.getStatusId() == 0 ? 0 : 1) + "</html>");
		panel.add(head, BorderLayout.NORTH);
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// There are 14 values, and each is paired by position with an entry in the CERT_FIELD
		// list, which needs at least 14 entries.
		Object[] values = {cert.getSubjectDN(), cert.getIssuerDN(), date(df, cert.getDateFrom()), date(df, cert.getDateTo()),
				cert.getVersion(), cert.getSerial(), cert.getSignatureAlgorithm(), cert.getPublicKeyAlgorithm(),
				cert.getPublicKeyLength(), cert.getPublicKey(), cert.getSubjectKeyId(), cert.getFingerPrintAlgorithm(),
				cert.getFingerPrint(), cert.getCftCAStamp()};
		String[] fields = texts.getStringArray("CERT_FIELD");
		// Overriding isCellEditable makes every cell read-only.
		DefaultTableModel model = new DefaultTableModel(0, 2) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (int i = 0; i < values.length; i++) {
			model.addRow(new Object[] {fields[i], values[i]});
		}
		JTable table = new JTable(model);
		table.setName(name);
		// No header is shown. The two columns are just field name and value.
		table.setTableHeader(null);
		table.getColumnModel().getColumn(0).setPreferredWidth(180);
		table.getColumnModel().getColumn(1).setPreferredWidth(460);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(640, 260));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	private static String date(SimpleDateFormat df, Date date) {
		// A missing date shows as an empty cell instead of failing in format.
		return date == null ? "" : df.format(date);
	}

	private static String escape(String s) {
		// "&" is replaced first, so the "&" inside the "&lt;" added afterwards is not escaped a
		// second time.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
	}
}
