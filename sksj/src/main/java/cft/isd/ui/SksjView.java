/*
 * Static entry points for the security component's dialogs, each shown through the view that
 * UIManager.getView returns: message boxes, password entry on a virtual keyboard, signature
 * confirmation and signature details. Password methods install a validator lambda that reads the
 * keyboard fields, sets a localized error message and returns false when a check fails; after show
 * returns they read the password from the same keyboard object. Confirmation methods throw
 * OperationCancelledException unless the view returns 1.
 */
package cft.isd.ui;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sks.security.auth.callback.MessageUIYNCallback;
import com.taltavia.isd.sksj.core.SKSJException;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SksjView {

	protected static SKSJLogger logger = new SKSJLogger(SksjView.class);

	public static void showWarning(String message) {
		// The caption is always the localized SECURITY_COMPONENT text.
		String lpCaption =  SksLanguage.getBundle().getString("SECURITY_COMPONENT");
		int uType = MessageUIYNCallback.MB_ICON_EXCLAMATION;
		SksView view = UIManager.getView();
		view.showMessageBox(message, lpCaption, uType, null);
	}

	public static boolean confirmWarning(String message) {
		String lpCaption =  SksLanguage.getBundle().getString("SECURITY_COMPONENT");
		int uType = 49;
		SksView view = UIManager.getView();
		// True only when the view returns ID_OK; any other button result gives false.
		return MessageUIYNCallback.ID_OK == view.showMessageBox(message, lpCaption, uType, null);
	}

	public static boolean confirmWarning(String message, Object[] options) {
		String lpCaption =  SksLanguage.getBundle().getString("SECURITY_COMPONENT");
		int uType = 49;
		SksView view = UIManager.getView();
		// The options array goes to the view unchanged; the other overload passes null.
		return MessageUIYNCallback.ID_OK == view.showMessageBox(message, lpCaption, uType, options);
	}

	public static int showMessageBox(String lpText, String lpCaption, int uType) {
		SksView view = UIManager.getView();
		return view.showMessageBox(lpText, lpCaption, uType, null);
	}

	public static char[] showAcceptInitialPassword() {
		SksView view = UIManager.getView();
		AcceptPrivateKeyView vk = view.createVirtualKeyboard();
		vk.setTitle(SksLanguage.getBundle().getString("TITLE_ACCEPT_INITIAL_PWD"));
		vk.withoutAcceptPassword();
		vk.withInitialization();
		// Checks run in order and stop at the first failure: empty initial password gives the
		// first MSG0 entry, empty confirmation gives MSG1, a mismatch gives MSG2.
		vk.setValidator(()-> {
			char[] initialPassword = vk.getInitialPassword();
			char[] confirmPassword = vk.getConfirmPassword();
			int codeType = 0;
			if (isEmpty(initialPassword)) {
				vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG0")[codeType]);
				return false;
			} else if (isEmpty(confirmPassword)) {
				vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG1"));
				return false;
			} else if (isNotEquals(initialPassword, confirmPassword)) {
				vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG2"));
				return false;
			} else {
				return true;
			}
		});
		vk.show();
		// Returns whatever initial password the keyboard holds once show returns.
		return vk.getInitialPassword();
	}

	public static char[] showAcceptPassword(String reason) {
		SksView view = UIManager.getView();
		AcceptPrivateKeyView vk = view.createVirtualKeyboard();
		vk.setTitle(SksLanguage.getBundle().getString("TITLE_ACCEPT_PWD"));
		vk.setAlertMessage(reason);
		// Declared outside the lambda, it is captured as effectively final; 0 selects the first
		// entry of the MSG array.
		int codeType = 0;
		vk.setValidator(()-> {
			char[] password = vk.getPassword();
			if (isEmpty(password)) {
				vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG")[codeType]);
				return false;
			} else {
				return true;
			}
		});
		vk.show();
		return vk.getPassword();
	}

	public static char[] showChangePassword() {
		SksView view = UIManager.getView();
		AcceptPrivateKeyView vk = view.createVirtualKeyboard();
		vk.setTitle(SksLanguage.getBundle().getString("TITLE_CHANGE_PWD"));
		vk.withInitialization();
		// The current password is checked first, then the new one and its confirmation, with the
		// same messages as for the initial password.
		vk.setValidator(()-> {
		    char[] password = vk.getPassword();
            char[] initialPassword = vk.getInitialPassword();
            char[] confirmPassword = vk.getConfirmPassword();
            int codeType = 0;
            if (isEmpty(password)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG")[codeType]);
                return false;
			} else if (isEmpty(initialPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getStringArray("MSG0")[codeType]);
                return false;
            } else if (isEmpty(confirmPassword)) {
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG1"));
                return false;
            } else if (isNotEquals(initialPassword, confirmPassword)){
                vk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG2"));
                return false;
            } else {
                return true;
            }
		});
		vk.show();
		return vk.getPassword();
	}

	public static void showSignatureConfirmation(DataToken dataToken) throws SKSJException {
		// A token that cannot be displayed gets no document dialog; the attach dialog appears only
		// when strong mode is enabled, and the method returns normally either way.
		if (!dataToken.isDisplayable()) {
			if (!SKSJAttachHandler.DISABLE_STRONG_MODE) {
				logger.debug("show attach confirmation dialog");
				SKSJAttachHandler.showConfirmDialog();
			}
			return;
		}

		logger.debug("prepare signature confirmation dialog");
		// The double-brace form creates an anonymous subclass whose initializer adds the token,
		// passed as a DocumentInfo.
		SksDocumentsHandle documentsHandle = new SksDocumentsHandle() {{
			add(dataToken);
		}};

		logger.debug("show signature confirmation dialog");
		SksView view = UIManager.getView();
		// Any result other than 1 is treated as cancellation.
		if (1 != view.showSignatureConfirmDialog(documentsHandle.getDocumentInfos())) {
			throw new SKSJException.OperationCancelledException();
		}
	}

	/** Showing dialog with request to confirm signature */
	public static void showSignatureConfirmation(DataToken[] dataTokens) throws SKSJException {
		logger.debug("prepare signatureEx confirmation dialog");
		SksDocumentsHandle documentsHandle = new SksDocumentsHandle();
		// Tokens that cannot be displayed are skipped with no attach dialog, unlike the
		// single-token overload.
		for (DataToken dataToken : dataTokens) {
			if (dataToken.isDisplayable()) {
				documentsHandle.add(dataToken);
			}
		}
		// If no token is displayable, including an empty array, no dialog appears and nothing is
		// thrown.
		if (documentsHandle.getSize() == 0) {
			return;
		}

		logger.debug("show signatureEx confirmation dialog");
		SksView view = UIManager.getView();
		if (1 != view.showSignatureConfirmDialog(documentsHandle.getDocumentInfos())) {
			throw new SKSJException.OperationCancelledException();
		}
	}

	/** Showing information about signatures and signerCertificate */
	public static void showInfoAboutSignatures(DataToken dataToken, X509Certificate[] certificates, boolean showDocument) throws SKSJException {
		logger.debug("show info about signature");
		CertificateInfo[] certificateInfos = null;
		// A null certificate array is passed to the view as a null info array.
		if (certificates != null) {
			certificateInfos = new CertificateInfo[certificates.length];
			for (int i=0; i < certificates.length; i++) {
				try {
					certificateInfos[i] = CertInfo.build(certificates[i]);	
				} catch (Exception e) {
					// A certificate that fails to build leaves a null slot, so info positions stay
					// aligned with the input array.
					certificateInfos[i] = null;
				}
			}
		}
		SksView view = UIManager.getView();
		// The document is shown only when requested and the token is displayable.
		view.showSignaturesInfoDialog(dataToken, certificateInfos, showDocument && dataToken.isDisplayable());
	}

	/**
	 * A null array is never empty here, so a null password passes the emptiness checks.
	 */
	private static boolean isEmpty(char[] code) {
        return code != null && Arrays.equals(code, new char[] {});
    }

	private static boolean isNotEquals(char[] code, char[] confirm) {
        // Compares contents; two null arrays count as equal.
        return !Arrays.equals(code, confirm);
    }
}
