// Stand-in for com.taltavia.appmod.XMLSigner of the maker's "appmod" XML-signature library ("old SKSB" format).
// Writes the children of the signed <Document stan="..."> (layout: see com.taltavia.xml.dsig.Layout) up to,
// but without, the closing </Signature> of the last signature: the caller closes it and </Document>.
// Signs through the SignatureMethod the factory gives for the certificate's key (or signatureMethodUri),
// digests with digestMethodUri, or with the signature method's digest when it is null.
package com.taltavia.appmod;

import com.taltavia.xml.dsig.Layout;
import com.taltavia.xml.dsig.SignatureMethod;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.cft.web.xmlsig.attach.FileReference;

public class XMLSigner {

    /** a new signature over the main data and metaData of an already signed document (its root &lt;Document&gt;) */
    public void addSignature(Writer out, Element doc, PrivateKey key, Certificate cert, List<SignatureProperty> properties,
                             String digestMethodUri, String signatureMethodUri) throws Exception {
        sign(doc, key, cert, false, null, properties, digestMethodUri, signatureMethodUri);
        write(out, doc, false);
    }

    /** signs doc (and the files, listed in metaData) with each key: writes mainData, metaData and the signatures */
    public void signDetached(Writer out, Element doc, PrivateKey[] keys, Certificate[] certs, FileReference[] files,
                             boolean additionalCheck, String xsl, List<SignatureProperty> properties,
                             String digestMethodUri, String signatureMethodUri) throws Exception {
        Document d = Layout.newDocument();
        Element root = (Element) d.appendChild(d.createElementNS(null, "Document"));
        Element main = Layout.add(root, "Object");
        main.setAttributeNS(null, "Id", "mainData");
        main.appendChild(d.importNode(doc, true));
        Element meta = Layout.add(root, "Manifest");
        meta.setAttributeNS(null, "Id", "metaData");
        String digestUri = digestMethodUri != null ? digestMethodUri
                : SignatureMethod.getInstance(signatureUri(signatureMethodUri, certs[0])).getDigestUri();
        Layout.reference(meta, "#mainData", Layout.c14n(main), digestUri);
        for (int i = 0; files != null && i < files.length; i++) {
            Layout.reference(meta, files[i].getManifestUri(), Files.readAllBytes(files[i].getLocalFile().toPath()), digestUri);
        }
        for (int i = 0; i < keys.length; i++) {
            sign(root, keys[i], certs[i], additionalCheck, xsl, properties, digestMethodUri, signatureMethodUri);
        }
        write(out, root, true);
    }

    private static void sign(Element root, PrivateKey key, Certificate cert, boolean additionalCheck, String xsl,
                             List<SignatureProperty> properties, String digestMethodUri, String signatureMethodUri) throws Exception {
        SignatureMethod method = SignatureMethod.getInstance(signatureUri(signatureMethodUri, cert));
        String digestUri = digestMethodUri != null ? digestMethodUri : method.getDigestUri();
        int n = 0;
        Element meta = null;
        for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
            n += c.getNodeName().equals("Signature") ? 1 : 0;
            if (c instanceof Element && "metaData".equals(((Element) c).getAttribute("Id"))) {
                meta = (Element) c;
            }
        }
        if (meta == null) {
            throw new IllegalArgumentException("No metaData in the document");
        }
        Element sig = Layout.add(root, "Signature");
        sig.setAttributeNS(null, "Id", "Sig" + n);
        Element signedInfo = Layout.add(sig, "SignedInfo");
        Layout.add(signedInfo, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", Layout.C14N);
        Layout.add(signedInfo, "SignatureMethod").setAttributeNS(null, "Algorithm", method.getURI());
        Element value = Layout.add(sig, "SignatureValue");
        Layout.add(Layout.add(Layout.add(sig, "KeyInfo"), "X509Data"), "X509Certificate")
                .setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
        Element obj = Layout.add(sig, "Object");
        obj.setAttributeNS(null, "Id", "Obj" + n);
        Element prop = Layout.add(Layout.add(obj, "SignatureProperties"), "SignatureProperty");
        prop.setAttributeNS(null, "Target", "#Sig" + n);
        if (xsl != null) {
            Layout.add(prop, "xsl_uri").setTextContent(xsl);
        }
        if (additionalCheck) {
            Layout.add(prop, "meaning").setTextContent("1");
        }
        for (int i = 0; properties != null && i < properties.size(); i++) {
            properties.get(i).appendTo(prop);
        }
        Layout.reference(signedInfo, "#metaData", Layout.c14n(meta), digestUri);
        Layout.reference(signedInfo, "#Obj" + n, Layout.c14n(obj), digestUri);
        method.initSign(key);
        method.update(Layout.c14n(signedInfo));
        value.setTextContent(Base64.getEncoder().encodeToString(method.sign()));
    }

    /** the given signature algorithm URI, or the one for the certificate's key */
    private static String signatureUri(String signatureMethodUri, Certificate cert) {
        if (signatureMethodUri != null) {
            return signatureMethodUri;
        }
        String alg = cert.getPublicKey().getAlgorithm();
        switch (alg.toUpperCase()) {
            case "RSA":
                return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            case "GOST3410EL": case "ECGOST3410": case "1.2.643.2.2.19":
                return "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
            case "1.2.643.7.1.1.1.1":
                return "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256";
            case "1.2.643.7.1.1.1.2":
                return "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512";
            default:
                throw new IllegalArgumentException("Unsupported key algorithm " + alg);
        }
    }

    /** the canonical text of root (without its start tag when skipRootTag), without the closing "</Signature></Document>" */
    private static void write(Writer out, Element root, boolean skipRootTag) throws Exception {
        String s = new String(Layout.c14n(root), StandardCharsets.UTF_8);
        String end = "</Signature></Document>";
        if (!s.endsWith(end)) {
            throw new IllegalStateException("The last child of the document is not its signature");
        }
        out.write(s.substring(skipRootTag ? s.indexOf('>') + 1 : 0, s.length() - end.length()));
        out.flush();
    }
}
