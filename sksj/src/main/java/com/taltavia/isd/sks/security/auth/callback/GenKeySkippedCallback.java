/*
 * Asks the handler to choose key generation for a file-system or smart-card container, shown with
 * a prompt, and the handler may mark the request as skipped.
 */
package com.taltavia.isd.sks.security.auth.callback;

/**
 * Key pair generation using register card data or file system password.
 */
public class GenKeySkippedCallback implements SkippedCallback {

    public static final int FILE_SYSTEM_CONTAINER = 1;

    public static final int SMART_CARD_CONTAINER = 2;

    private String prompt;

    private int container;

    private boolean skipped;

    public GenKeySkippedCallback(String prompt, int container) {
        // The prompt must be non-empty and container must be one of the two constants, 1 or 2;
        // anything else throws without a message.
        if (prompt == null || prompt.length() == 0 || container < FILE_SYSTEM_CONTAINER || container > SMART_CARD_CONTAINER)
            throw new IllegalArgumentException();
        this.prompt = prompt;
        this.container = container;
    }

    public String getPrompt() {
        return prompt;
    }

    public int getContainer() {
        return container;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    @Override
    public boolean isSkipped() {
        return skipped;
    }
}
