/*
 * Read-only view of one card key container: its id, four certificate strings, and flags for
 * whether each matching key is present.
 */
package com.taltavia.isd.sksj.api;

public interface ICardContainer {
    int getId();

    String getRSASignCert();

    String getRSACryptCert();

    String getGOSTSignCert();

    String getGOSTCryptCert();

    boolean getRSASignKeyPresent();

    boolean getRSACryptKeyPresent();

    boolean getGOSTSignKeyPresent();

    boolean getGOSTCryptKeyPresent();
}
