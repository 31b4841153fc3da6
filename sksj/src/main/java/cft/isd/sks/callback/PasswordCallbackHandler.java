/*
 * Handles GenKeySkippedCallback by showing a confirmation dialog whose text depends on the
 * container type. The user's answer decides whether the callback is marked as skipped.
 */
package cft.isd.sks.callback;

import cft.isd.security.sks.utils.callbacks.ifaces.SkippedCallbackHandler;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;

import com.taltavia.isd.sks.security.auth.callback.GenKeySkippedCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Callback handler to request password for user
 */
public class PasswordCallbackHandler implements CallbackHandler, SkippedCallbackHandler {
	
	private boolean skipped = false;
	
	public PasswordCallbackHandler(){
	}

	@Override
	public void handle(Callback[] callbacks) {
		for(Callback c:callbacks){
			if(c instanceof GenKeySkippedCallback){
				GenKeySkippedCallback gks;

				gks = (GenKeySkippedCallback)c;
				String msg="";
				// 1 - file key store, 2 - key container on a token
				switch (gks.getContainer()){
					// Any container value other than 1 or 2 leaves msg empty, and the dialog is
					// still shown with that empty text.
					case 1:
						msg = String.format(SksLanguage.getBundle().getString("REWRITE_FILE_KEY"),gks.getPrompt());
						break;
					case 2:
						msg = String.format(SksLanguage.getBundle().getString("REGENERATE_KEY"),gks.getPrompt());
						break;
				}
				// Declining the warning marks the callback as skipped, and confirming it clears
				// that mark.
				gks.setSkipped(!SksjView.confirmWarning(msg));
			} else if (c instanceof PasswordCallback) {
				char[] pswd = null;
				((PasswordCallback)c).setPassword(pswd==null?null:pswd.clone());
			}
		}
	}

	@Override
	public void setSkipped() {
		// The flag only moves from false to true; handle neither reads nor changes it.
		this.skipped = true;
	}

	@Override
	public boolean isSkipped() {
		return skipped;
	}
}
