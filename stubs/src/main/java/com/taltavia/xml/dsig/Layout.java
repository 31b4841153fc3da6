// Part of the stand-in for the maker's "appmod" XML-signature library (com.taltavia.xml.dsig / com.taltavia.appmod):
// the signed document layout shared by XMLSigner and VerifyMS. Children of <Document stan="...">:
//   <Object Id="mainData">document</Object>
//   <Manifest Id="metaData"><Reference URI="#mainData"|file URI><DigestMethod Algorithm/><DigestValue/></Reference>...</Manifest>
//   <Signature Id="SigN"><SignedInfo><CanonicalizationMethod/><SignatureMethod Algorithm/>
//       <Reference URI="#metaData">..</Reference><Reference URI="#ObjN">..</Reference></SignedInfo>
//     <SignatureValue/><KeyInfo><X509Data><X509Certificate/></X509Data></KeyInfo>
//     <Object Id="ObjN"><SignatureProperties><SignatureProperty Target="#SigN"><xsl_uri/>..</SignatureProperty></SignatureProperties></Object>
//   </Signature>...
// "#Id" references are digested over their element's canonical XML (C14N 1.0), file references over the file bytes.
package com.taltavia.xml.dsig;

import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Layout {
    public static final String C14N = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;

    static {
        Init.init();
    }

    private Layout() {
    }

    public static Document newDocument() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().newDocument();
    }

    public static byte[] c14n(Node node) throws Exception {
        return Canonicalizer.getInstance(C14N).canonicalizeSubtree(node);
    }

    public static Element add(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
    }

    public static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No <" + name + "> in <" + parent.getNodeName() + ">");
    }

    public static String digest(String digestUri, byte[] data) throws Exception {
        DigestMethod md = DigestMethod.getInstance(digestUri);
        md.write(data);
        return Base64.getEncoder().encodeToString(md.getDigest());
    }

    /** appends Reference(URI, DigestMethod, DigestValue) to parent */
    public static void reference(Element parent, String uri, byte[] data, String digestUri) throws Exception {
        Element ref = add(parent, "Reference");
        ref.setAttributeNS(null, "URI", uri);
        add(ref, "DigestMethod").setAttributeNS(null, "Algorithm", digestUri);
        add(ref, "DigestValue").setTextContent(digest(digestUri, data));
    }
}
