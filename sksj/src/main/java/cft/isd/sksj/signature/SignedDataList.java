/*
 * Wraps an overall status code and an array of signed data tokens for JAXB, which reads and writes
 * the fields directly and names the array signedDataArray.
 */
package cft.isd.sksj.signature;

import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class SignedDataList implements ISignedDataList {
    private int status;
    @XmlElement(name = "signedDataArray")
    private SignedDataToken[] tokens;

    public SignedDataList() {
    }

    public SignedDataList(int status, SignedDataToken[] tokens) {
        this.status = status;
        this.tokens = tokens;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public List<ISignedDataToken> getSignedDataArray() {
        ArrayList<ISignedDataToken> list = new ArrayList<>();
        if (tokens != null) {
            Collections.addAll(list, tokens);
        }
        return list;
    }
}
