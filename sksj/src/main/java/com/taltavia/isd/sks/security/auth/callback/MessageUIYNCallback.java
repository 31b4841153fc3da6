package com.taltavia.isd.sks.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Carries a Yes/No style message request to the UI handler, which writes back the chosen button
 * via setSelection.
 */
public class MessageUIYNCallback implements Callback {

    /* The OK button. values are specified by windows */

    public static final int MB_OK = 0x00000000;

    /* The Retry and Cancel buttons. values are specified by windows */

    public static final int MB_RETRY_CANCEL = 0x00000005;

    /* No icon. values are specified by windows */

    public static final int MB_ICON_NO = 0x00000000;

    /* The Exclamation-point icon. values are specified by windows */

    public static final int MB_ICON_EXCLAMATION = 0x00000030;

    /* Error select (BAD) */
    public static final int ID_ERR = 0x00000000;

    public static final int ID_OK = 0x00000001;

    public static final int ID_CANCEL = 0x00000002;

    /* Repeat select (BAD). values are specified by windows */
    public static final int ID_RETRY = 0x00000004;

    private String title;

    private String message;

    private int optionType;

    private int messageType;

    /**
     * Stays 0, equal to ID_ERR, until the handler sets a selection.
     */
    private int selection;

    public MessageUIYNCallback(String title, String message, int optionType, int messageType) {
        // Title may be null; only the message is required.
        if (message == null || message.length() == 0)
            throw new IllegalArgumentException("Message must be not null and not empty");
        // Only these two button sets and two icon types are accepted.
        if (optionType != MB_OK && optionType != MB_RETRY_CANCEL)
            throw new IllegalArgumentException("Illegal option type, " + optionType);
        if (messageType != MB_ICON_NO && messageType != MB_ICON_EXCLAMATION)
            throw new IllegalArgumentException("Illegal message type, " + messageType);

        this.title = title;
        this.message = message;
        this.optionType = optionType;
        this.messageType = messageType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getOptionType() {
        return optionType;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public int getSelection() {
        return selection;
    }
}
