/*
 * One signed item: its error code, a displayable flag and the signed document text.
 */
package com.taltavia.isd.sksj.api;

public interface ISignedDataToken {
    int getError();

    boolean isDisplayable();

    String getSignedDocument();
}
