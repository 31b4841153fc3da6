// Stand-in for com.taltavia.xml.dsig.SignatureMethodFactory of the maker's "appmod" XML-signature library:
// gives the SignatureMethod for a signature algorithm URI (set through SignatureMethod.setFactory).
package com.taltavia.xml.dsig;

public interface SignatureMethodFactory {
    SignatureMethod getInstance(String uri);
}
