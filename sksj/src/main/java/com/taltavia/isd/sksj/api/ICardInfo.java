/*
 * Getters describing one card: serial numbers, type index, reader name, label, SafeTouch presence
 * as an int with its info, and GOST algorithm limits.
 */
package com.taltavia.isd.sksj.api;

public interface ICardInfo {
    String getSerialNumber();

    String getAUXSerialNumber();

    int getCardTypeIndex();

    String getReaderName();

    String getCardLabel();

    int isSafeTouchPresent();

    String getSafeTouchInfo();

    int getGostMaxKeyAlg();

    int getGostMaxHashAlg();
}
