/*
 * Takes a snapshot of an SKSCardInfo into plain fields that JAXB marshals directly: reader name,
 * label, serial and AUX serial numbers, card type index, safe-touch state and the GOST key and
 * hash limits. The public constructor reads each value once, and every value is a String or an
 * int, so later changes to the source are not seen. Each getter returns its stored copy, and
 * toString lists them all for logging.
 */
package cft.isd.sksj.security;

import cft.isd.security.sks.card.SKSCardInfo;

import com.taltavia.isd.sksj.api.ICardInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CardInfo implements ICardInfo {
    private String serialNumber, auxSerialNumber, reader, label;
    private int cardTypeIndex;
    /**
     * Kept as the int that isSafeTouchPresent returns rather than a boolean, so the numeric value
     * passes through unchanged.
     */
    private int safeTouchIsOn;
    private String safeTouchInfo;
    private int gostMaxKeyAlg;
    private int gostMaxHashAlg;

    /**
     * For JAXB unmarshalling only; fields stay null or zero until JAXB sets them.
     */
    private CardInfo() {}

    public CardInfo(SKSCardInfo sksCardInfo) {
        this.label = sksCardInfo.getCardLabel();
        this.reader = sksCardInfo.getReaderName();
        this.serialNumber = sksCardInfo.getSerialNumber();
        this.auxSerialNumber = sksCardInfo.getAUXSerialNumber();
        this.cardTypeIndex = sksCardInfo.getCardTypeIndex();
        this.safeTouchInfo = sksCardInfo.getSafeTouchInfo();
        this.safeTouchIsOn = sksCardInfo.isSafeTouchPresent();
        this.gostMaxKeyAlg = sksCardInfo.getGostMaxKeyAlg();
        this.gostMaxHashAlg = sksCardInfo.getGostMaxHashAlg();

    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getAUXSerialNumber() {
        return auxSerialNumber;
    }

    @Override
    public int getCardTypeIndex() {
        return cardTypeIndex;
    }

    @Override
    public String getReaderName() {
        return reader;
    }

    @Override
    public String getCardLabel() {
        return label;
    }

    @Override
    public int isSafeTouchPresent() {
        return safeTouchIsOn;
    }

    @Override
    public String getSafeTouchInfo() {
        return safeTouchInfo;
    }

    @Override
    public int getGostMaxKeyAlg() {
        return gostMaxKeyAlg;
    }

    @Override
    public int getGostMaxHashAlg() {
        return gostMaxHashAlg;
    }

    /**
     * Each value is printed inside brackets, so a null or empty string still shows as [null] or
     * [].
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CardInfo: [\n")
                .append("card reader = [").append(reader).append("], \n")
                .append("card type index = [").append(cardTypeIndex).append("], \n")
                .append("serial number = [").append(serialNumber).append("], \n")
                .append("AUX serial = [").append(auxSerialNumber).append("], \n")
                .append("label = [").append(label).append("], \n")
                .append("isSafeTouchPresent = [").append(safeTouchIsOn).append("], \n")
                .append("safeTouchInfo = [").append(safeTouchInfo).append("] \n")
                .append("gostMaxKeyAlg = [").append(gostMaxKeyAlg).append("] \n")
                .append("gostMaxHashAlg = [").append(gostMaxHashAlg).append("] \n")
                .append("]");
        return sb.toString();
    }
}
