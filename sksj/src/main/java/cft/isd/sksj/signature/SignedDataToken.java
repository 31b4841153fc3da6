/*
 * Holds one signed document as text together with its error code and display flag; JAXB fills the
 * fields directly.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataToken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SignedDataToken implements ISignedDataToken {
    private int error;
    private boolean displayable;
    private String signedDocument;


    /**
     * Needed by JAXB to create instances before filling the fields.
     */
    public SignedDataToken() {
    }

    public SignedDataToken(int error, boolean displayable, String signedDocument) {
        this.error = error;
        this.displayable = displayable;
        this.signedDocument = signedDocument;
    }

    @Override
    public int getError() {
        return error;
    }

    @Override
    public boolean isDisplayable() {
        return displayable;
    }

    @Override
    public String getSignedDocument() {
        return signedDocument;
    }
}
