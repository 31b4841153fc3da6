package cft.isd.ui.view.api;

import java.io.File;

/** Все диалоги программы */
public interface SksView {

	/** Окно сообщения в духе Win32 MessageBox: возвращает IDOK 1, IDCANCEL 2, IDRETRY 4, IDYES 6, IDNO 7 */
	int showMessageBox(String text, String caption, int uType, Object[] options);

	/** Диалог пароля ключа */
	AcceptPrivateKeyView createVirtualKeyboard();

	/** Диалог PIN-кода карты */
	AcceptPrivateKeyView createAcceptCardView();

	/**
	 * Returns null when the user cancels or closes the window.
	 */
	File showDirectoryChooserDialog(String dir);

	/**
	 * A non-empty name is preselected inside the starting directory.
	 */
	File showFileChooserDialog(String name, String dir);

	/**
	 * Returns null on cancel. Confirming the signature dialog returns 1; any other close returns
	 * 2.
	 */
	File showFileSaverDialog(String name, String dir);

	/** Показ документов на подпись: 1 - пользователь подписывает */
	int showSignatureConfirmDialog(DocumentInfo[] documents);

	/** Сведения о подписях документа */
	void showSignaturesInfoDialog(DocumentInfo document, CertificateInfo[] certificates, boolean showDocument);
}
