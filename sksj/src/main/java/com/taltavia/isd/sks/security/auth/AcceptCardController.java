/*
 * Checks PIN-style char arrays before a card operation and records a caller-supplied error text on
 * the first rule that fails. validate checks the single password only when one is set, and the
 * initial/confirm pair only when an initial password is set. Any failure stores the message and
 * drops all three password references, and getMessage reports the message.
 */
package com.taltavia.isd.sks.security.auth;

import java.util.Arrays;

/**
 * Basic class that validates password parameters.
 *
 */
public class AcceptCardController {

    protected String message;
    protected char[] password;
    protected char[] initialPassword;
    protected char[] confirmPassword;
    private String message_empty_password;
    private String message_empty_initial_password;
    private String message_empty_confirm_password;
    private String message_initial_confirm_not_equals;

    public void setMessageEmptyPassword(String msg) {
        message_empty_password = msg;
    }

    public void setMessageEmptyInitialPassword(String msg) {
        message_empty_initial_password = msg;
    }

    public void setMessageEmptyConfirmPassword(String msg) {
        message_empty_confirm_password = msg;
    }

    public void setMessageInitialConfirmNotEquals(String msg) {
        message_initial_confirm_not_equals = msg;
    }

    /**
     * Stores the caller's array itself, so later changes to that array are visible here; the
     * getters return copies.
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password == null ? null : password.clone();
    }

    public void setInitialPassword(char[] password) {
        this.initialPassword = password;
    }

    public char[] getInitialPassword() {
        return initialPassword == null ? null : initialPassword.clone();
    }

    public void setConfirmPassword(char[] password) {
        this.confirmPassword = password;
    }

    public boolean validate() {
        if (password != null && isEmpty(password)) {
            breakValidation(message_empty_password);
            return false;
        }

        if (initialPassword != null) {
            if (isEmpty(initialPassword)) {
                breakValidation(message_empty_initial_password);
                return false;
            }

            // A null confirm does not count as empty here, since Arrays.equals(null, new char[0])
            // is false; it then fails the equality check below and gets the not-equal message.
            if (isEmpty(confirmPassword)) {
                breakValidation(message_empty_confirm_password);
                return false;
            }

            if (isNotEquals(initialPassword, confirmPassword)) {
                breakValidation(message_initial_confirm_not_equals);
                return false;
            }
        }

        return true;
    }

    /**
     * Return error text.
     *
     * @return error text.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set error message and clear all passwords.
     *
     * @param message - error message.
     */
    protected void breakValidation(String message) {
        // The message keeps this value until the next failure; a later successful validate does
        // not reset it, and it is null if the matching setter was never called.
        this.message = message;
        clearPasswords();
    }

    /**
     * Clear password fields.
     */
    private void clearPasswords() {
        password = null;
        initialPassword = null;
        confirmPassword = null;
    }

    private boolean isNotEquals(char[] code, char[] confirm) {
        return !Arrays.equals(code, confirm);
    }

    private boolean isEmpty(char[] code) {
        // True only for a non-null array of length zero.
        return Arrays.equals(code, new char[0]);
    }
}
