/*
 * Carries a PIN/PUK request to a callback handler. It holds the kind of operation, an attempts
 * count and which code kinds are involved, plus the codes the handler enters and a skip flag.
 */
package com.taltavia.isd.sks.security.auth.callback;

/**
 * Pin/puk code input.
 */
public class PinCodeCallback implements SkippedCallback {

    public final static int INITIALIZE = 0;

    public final static int INITIALIZE_LITE = 1;

    public final static int ACCEPT = 2;

    public final static int CHANGE = 3;

    public final static int UNLOCK = 4;

    public final static int UNLOCK_WITH_INIT = 5;

    public final static int UNUSED_CODE = 0;

    public final static int PIN_CODE = 1;

    public final static int PUK_CODE = 2;

    public final static int USER_CODE = 3;

    public final static int ADMIN_CODE = 4;

    private String prompt;

    private int operationType;

    private int attempts;

    private char[] inputPin;

    private char[] newPin;

    private int pinCode;

    private int newPinCode;

    private boolean skipped;

    public PinCodeCallback(int operationType, int attempts, int pinCode, int newPinCode) {
        this(null, operationType, attempts, pinCode, newPinCode);
    }

    public PinCodeCallback(String prompt, int operationType, int attempts, int pinCode, int newPinCode) {
        // The operation must be 0 to 5 and both code kinds 0 to 4. Attempts is stored unchecked,
        // and prompt may be null, which is what the four-argument constructor passes.
        if (operationType < INITIALIZE || operationType > UNLOCK_WITH_INIT ||
                pinCode < UNUSED_CODE || pinCode > ADMIN_CODE ||
                newPinCode < UNUSED_CODE || newPinCode > ADMIN_CODE)
            throw new IllegalArgumentException();

        this.prompt = prompt;
        this.operationType = operationType;
        this.attempts = attempts;
        this.pinCode = pinCode;
        this.newPinCode = newPinCode;
    }

    public String getPrompt() {
        return prompt;
    }

    public int getOperationType() {
        return operationType;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getPinCode() {
        return pinCode;
    }

    public int getNewPinCode() {
        return newPinCode;
    }

    /**
     * Keeps its own copy, so clearPins never touches the caller's array, and getPin returns yet
     * another copy.
     */
    public void setPin(char[] pin) {
        inputPin = pin == null ? null : pin.clone();
    }

    public char[] getPin() {
        return inputPin == null ? null : inputPin.clone();
    }

    public void setNewPin(char[] pin) {
        newPin = pin == null ? null : pin.clone();
    }

    public char[] getNewPin() {
        return newPin == null ? null : newPin.clone();
    }

    /**
     * Overwrites the stored copies with spaces but keeps them, so getPin afterwards returns an
     * array of spaces of the original length rather than null.
     */
    public void clearPins() {
        if (inputPin != null)
            for (int i = 0; i < inputPin.length; i++)
                inputPin[i] = ' ';
        if (newPin != null)
            for (int i = 0; i < newPin.length; i++)
                newPin[i] = ' ';
    }

    @Override
    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
}
