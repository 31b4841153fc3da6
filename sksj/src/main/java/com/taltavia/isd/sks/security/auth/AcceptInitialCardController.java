package com.taltavia.isd.sks.security.auth;

/**
 * New password initialization card controller.<br/>
 * Allows user to set only eight-digit PIN/PUK codes.
 *
 */
public class AcceptInitialCardController extends AcceptCardController {

    /* Message when code length greater than MAX_CODE_LENGTH */
    private String message_max_code_length;

	/* PIN/PUK maximum length */
    private static final int MAX_CODE_LENGTH = 8;

    /**
     * Set a message about exceeding the allowed password length.
     *
     * @param msg - error text.
     */
    public void setMessageMaxCodeLength(String msg) {
        message_max_code_length = msg;
    }

    @Override
    public boolean validate() {
        // Base checks run first, so an empty or mismatched code is reported before the length.
        if (!super.validate())
            return false;

        if (initialPassword != null && !checkMaxCodeLength(initialPassword)) {
            breakValidation(message_max_code_length);
            return false;
        }

        return true;
    }

    /**
     * Maximum eight-digit password length.
     *
     * @param code
     * @return
     */
    private boolean checkMaxCodeLength(char[] code) {
        // Only the upper bound is checked: 8 characters pass, 9 fail, and shorter non-empty codes
        // pass.
        return code.length <= MAX_CODE_LENGTH;
    }
}
