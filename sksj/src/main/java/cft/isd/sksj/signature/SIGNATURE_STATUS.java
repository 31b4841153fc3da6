/*
 * Outcome of checking a signature: valid, expired or invalid.
 */
package cft.isd.sksj.signature;

public enum SIGNATURE_STATUS {
    VALID, EXPIRED, INVALID
}
