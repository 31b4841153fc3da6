/*
 * Getters for the fields of one certificate: subject and issuer names, validity as Date values,
 * version, serial, algorithms, public key, its length as a String, fingerprint, getCftCAStamp and
 * the certificate text.
 */
package com.taltavia.isd.sksj.api;

import java.util.Date;

public interface ICertInfo {
    String getSubjectDN();

    String getIssuerDN();

    Date getDateFrom();

    Date getDateTo();

    String getVersion();

    String getSerial();

    String getSignatureAlgorithm();

    String getPublicKey();

    String getPublicKeyAlgorithm();

    String getPublicKeyLength();

    String getSubjectKeyId();

    String getFingerPrintAlgorithm();

    String getFingerPrint();

    String getCftCAStamp();

    String getCert();
}
