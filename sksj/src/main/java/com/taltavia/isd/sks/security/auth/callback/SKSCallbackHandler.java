/*
 * Answers JAAS callbacks by showing dialogs from the UI manager's current view and writing the
 * user's choices back into each callback. handle walks the array in order. Message callbacks get a
 * message box whose result is folded to OK, retry or cancel. Key-skip callbacks get a localized
 * overwrite or regenerate confirmation. PIN callbacks get a password dialog set up for their
 * operation type, with a validator the dialog runs on the input. After the PIN dialog closes, the
 * entered current and new codes are copied into the callback. Callbacks of any other type are
 * passed over without a result.
 */
package com.taltavia.isd.sks.security.auth.callback;

import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.lang.SksLanguageBundle;
import cft.isd.ui.view.api.AcceptPrivateKeyView;
import cft.isd.ui.view.api.SksView;

import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

public class SKSCallbackHandler implements CallbackHandler {

	/**
	 * Longest new code the validators accept, inclusive: an 8-character code passes
	 * checkMaxCodeLength and a 9-character one is rejected.
	 */
	private static final int MAX_CODE_LENGTH = 8;	
	
	/**
	 * Shows a confirmation box titled with the localized security-component caption and returns
	 * true only when the box returns the OK result; any other button counts as a refusal.
	 */
	private boolean confirmWarning(String message) {
		String caption = SksLanguage.getBundle().getString("SECURITY_COMPONENT");
		int type = 49;
		SksView view = UIManager.getView();
		return MessageUIYNCallback.ID_OK == view.showMessageBox(message, caption, type, null);
	}

	@Override
	public void handle(Callback[] callbacks){
		for (Callback c : callbacks) {
			if (c instanceof MessageUIYNCallback) {
				MessageUIYNCallback mc = (MessageUIYNCallback) c;
				String caption = mc.getTitle();
				String text = mc.getMessage();
				// Option type and message type are summed into the single style value that
				// showMessageBox takes.
				int type = mc.getOptionType() + mc.getMessageType();
				SksView view = UIManager.getView();
				
				int res = view.showMessageBox(text, caption, type, null);
				// any result other than 1 or 4 becomes 2
				res = res == MessageUIYNCallback.ID_OK ? MessageUIYNCallback.ID_OK : res == MessageUIYNCallback.ID_RETRY ? MessageUIYNCallback.ID_RETRY : MessageUIYNCallback.ID_CANCEL;
				mc.setSelection(res);				
			} else if (c instanceof GenKeySkippedCallback) {
				GenKeySkippedCallback gks = (GenKeySkippedCallback) c;				
				SksLanguageBundle languageBundle = SksLanguage.getBundle();
				String msg = "";
				// When the container is neither file system nor smart card, msg stays empty and
				// the confirmation is still shown.
				switch(gks.getContainer()) {
					case GenKeySkippedCallback.FILE_SYSTEM_CONTAINER:
						msg = String.format(languageBundle.getString("REWRITE_FILE_KEY"), gks.getPrompt());
						break;
					case GenKeySkippedCallback.SMART_CARD_CONTAINER:
						msg = String.format(languageBundle.getString("REGENERATE_KEY"), gks.getPrompt());
						break;
				}
				// The step is marked skipped when the user declines the overwrite or regeneration.
				gks.setSkipped(!confirmWarning(msg));
			} else if (c instanceof PinCodeCallback) {
				PinCodeCallback pc = (PinCodeCallback) c;
				int operationType = pc.getOperationType();
				SksView view = UIManager.getView();
				SksLanguageBundle languageBundle = SksLanguage.getBundle();
				int attempts = pc.getAttempts();
				int codeType = pc.getPinCode();
				int newCodeType = pc.getNewPinCode();
				
				String alertMessage = null;
				// One dialog is made per PIN callback; each case below configures it, installs a
				// validator and shows it, and the codes are read back from it after the switch.
				AcceptPrivateKeyView apk = view.createAcceptCardView();
				
				switch (operationType) {
				// No break: lite mode falls into INITIALIZE, which keeps this alert message
				// instead of building the standard one.
				case PinCodeCallback.INITIALIZE_LITE:
					alertMessage = String.format(languageBundle.getString("PWD_INFO_LITE"), attempts);
				case PinCodeCallback.INITIALIZE:
					alertMessage = alertMessage != null ? alertMessage : String.format(languageBundle.getString("PWD_INFO", newCodeType), attempts);
					apk.setTitle(languageBundle.getString("TITLE_ACCEPT_INITIAL_PIN", newCodeType));
					apk.setAlertMessage(alertMessage);
					apk.withoutAcceptPassword();
					apk.withInitialization();
					apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
					// The checks run in the order empty new code, empty confirmation, mismatch,
					// length, so only the first failure's message is shown; for example, two
					// matching 9-character entries pass three checks and fail on length.
					apk.setValidator(() -> {				
						char[] initialPassword = apk.getInitialPassword();
						char[] confirmPassword = apk.getConfirmPassword();
						
						if (isEmpty(initialPassword)) {
							// MSG0 is an array indexed by the new code type, so that type must be
							// a valid index into it.
							apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]); 
							return false;
						}
						if (isEmpty(confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
							return false;
						}
						if (isNotEquals(initialPassword, confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
							return false;
						}
						if (!checkMaxCodeLength(initialPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType)); 
							return false;
						}
						return true;
					});
					apk.show();
					break;
				// Only the current code is asked for; the alert carries the callback's prompt and
				// the label shows the attempts left.
				case PinCodeCallback.ACCEPT:
					String reason = pc.getPrompt();
					apk.setTitle(languageBundle.getString("TITLE_ACCEPT_PIN"));
					apk.setAlertMessage(reason);
					apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) 
							+ " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " 
							+ attempts + ")");
					apk.setValidator(() -> {
						if (isEmpty(apk.getPassword())) {
							apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
							return false;
						}
						return true;
					});
					apk.show();
					break;
				case PinCodeCallback.CHANGE:
					apk.setTitle(languageBundle.getString("TITLE_CHANGE_PIN", newCodeType));
					apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) 
							+ " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " 
							+ attempts + ")");
					// Change asks for the current code plus a new one and its confirmation; the
					// validator checks the current code first, then applies the same rules as
					// initialization.
					apk.withInitialization();
					apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
					apk.setValidator(() -> {
						if (isEmpty(apk.getPassword())) {
							apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
							return false;
						}
						
						char[] initialPassword = apk.getInitialPassword();
						char[] confirmPassword = apk.getConfirmPassword();
						
						if (isEmpty(initialPassword)) {
							apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]); 
							return false;
						}
						if (isEmpty(confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
							return false;
						}
						if (isNotEquals(initialPassword, confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
							return false;
						}
						if (!checkMaxCodeLength(initialPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType)); 
							return false;
						}
						return true;
					});
					apk.show();
					break;
				case PinCodeCallback.UNLOCK:
					apk.setTitle(languageBundle.getString("TITLE_UNLOCK_PIN", newCodeType));
					apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) 
							+ " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " 
							+ attempts + ")");
					apk.setValidator(() -> {
						if (isEmpty(apk.getPassword())) {
							apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
							return false;
						}
						return true;
					});
					apk.show();
					break;
				// Same dialog as CHANGE, but titled as an unlock.
				case PinCodeCallback.UNLOCK_WITH_INIT:
					apk.setTitle(languageBundle.getString("TITLE_UNLOCK_PIN", newCodeType));
					apk.setAcceptPasswordText(languageBundle.getString("CURRENT_PWD", codeType) 
							+ " (" + languageBundle.getString("ATTEMPT_LEFT") + ": " 
							+ attempts + ")");
					apk.withInitialization();
					apk.setInitialPasswordText(languageBundle.getString("NEW_PWD", newCodeType));
					apk.setValidator(() -> {
						if (isEmpty(apk.getPassword())) {
							apk.setValidationErrorMessage(SksLanguage.getBundle().getString("MSG", codeType));
							return false;
						}
						
						char[] initialPassword = apk.getInitialPassword();
						char[] confirmPassword = apk.getConfirmPassword();
						
						if (isEmpty(initialPassword)) {
							apk.setValidationErrorMessage(languageBundle.getStringArray("MSG0")[newCodeType]); 
							return false;
						}
						if (isEmpty(confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG1"));
							return false;
						}
						if (isNotEquals(initialPassword, confirmPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG2"));
							return false;
						}
						if (!checkMaxCodeLength(initialPassword)) {
							apk.setValidationErrorMessage(languageBundle.getString("MSG_NEW_CODE_LENGTH", newCodeType)); 
							return false;
						}
						return true;
					});
					apk.show();
					break;
				}
				// remember actual password for each pin code
				pc.setPin(apk.getPassword());		
				// Copied for every operation type, so the callback receives whatever the view
				// holds in its new-code field.
				pc.setNewPin(apk.getInitialPassword());
			}
		}
	}
	
	/**
	 * True only for a non-null array of length zero; a null array is reported as not empty.
	 */
	private static boolean isEmpty(char[] code) {
		return code != null && Arrays.equals(code, new char[0]);
	}
	
	/**
	 * Arrays.equals compares contents, so two arrays with the same characters count as equal, and
	 * two nulls also count as equal.
	 */
	private static boolean isNotEquals(char[] code, char[] confirm) {
		return !Arrays.equals(code, confirm);
	}
	
	/**
	 * Reads code.length, so the array must not be null.
	 */
	private static boolean checkMaxCodeLength(char[] code) {
		return code.length <= MAX_CODE_LENGTH;
	}	
}
