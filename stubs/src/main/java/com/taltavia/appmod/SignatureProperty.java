// Stand-in for com.taltavia.appmod.SignatureProperty of the maker's "appmod" XML-signature library:
// an extra element <name>value</name> that XMLSigner writes into the signature's <SignatureProperty>.
package com.taltavia.appmod;

import org.w3c.dom.Element;

public abstract class SignatureProperty {
    private final String name;
    private final String value;

    protected SignatureProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    void appendTo(Element signatureProperty) {
        Element e = (Element) signatureProperty.appendChild(signatureProperty.getOwnerDocument().createElementNS(null, name));
        if (value != null) {
            e.setTextContent(value);
        }
    }
}
