/*
 * Getters for one signature: signer and issuer names, dates as Strings, algorithm, certificate
 * details from gerCertInfo, meaning, signing date and status.
 */
package com.taltavia.isd.sksj.api;

public interface ISignatureInfo {
    String getSubjectDN();

    String getIssuerDN();

    String getDateFrom();

    String getDateTo();

    String getAlgorithm();

    ICertInfo gerCertInfo();

    int getMeaning();

    String getSignatureDate();

    boolean getStatus();
}
