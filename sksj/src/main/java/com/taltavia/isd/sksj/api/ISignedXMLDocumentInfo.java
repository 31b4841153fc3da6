/*
 * Result of checking a signed XML document: validity, original text, error description, and
 * current and expired signatures.
 */
package com.taltavia.isd.sksj.api;

import java.util.List;

public interface ISignedXMLDocumentInfo {
    boolean isValid();

    String getOriginalDocument();

    String getErrorDescription();

    List<ISignatureInfo> getSignatures();

    List<ISignatureInfo> getExpiredSignatures();
}
