// Stand-in for com.taltavia.xml.dsig.VerifyMS of the maker's "appmod" XML-signature library:
// checks every <Signature> of a signed document (layout: see Layout) and every reference it covers,
// the file references resolved through the InputFileResolver; gives the signers' certificates.
package com.taltavia.xml.dsig;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.cft.web.xmlsig.attach.InputFileResolver;

public class VerifyMS {
    private final InputFileResolver resolver;
    private final Map<String, Element> ids = new HashMap<String, Element>();
    private boolean valid;
    private Certificate[] certificates = new Certificate[0];

    public VerifyMS(InputFileResolver resolver) {
        this.resolver = resolver;
    }

    public void verify(Element root) throws Exception {
        ids.clear();
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("Id") && ids.put(e.getAttribute("Id"), e) != null) {
                throw new IllegalArgumentException("Duplicate Id " + e.getAttribute("Id"));
            }
        }
        List<Certificate> certs = new ArrayList<Certificate>();
        boolean ok = true;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("Signature")) {
                Element sig = (Element) n;
                Element signedInfo = Layout.child(sig, "SignedInfo");
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                        Base64.getMimeDecoder().decode(Layout.child(Layout.child(Layout.child(sig, "KeyInfo"), "X509Data"), "X509Certificate").getTextContent())));
                certs.add(cert);
                ok &= checkReferences(signedInfo);
                SignatureMethod method = SignatureMethod.getInstance(Layout.child(signedInfo, "SignatureMethod").getAttribute("Algorithm"));
                method.initVerify(cert, cert.getPublicKey());
                method.update(Layout.c14n(signedInfo));
                ok &= method.verify(Base64.getMimeDecoder().decode(Layout.child(sig, "SignatureValue").getTextContent()));
            }
        }
        certificates = certs.toArray(new Certificate[0]);
        valid = ok && !certs.isEmpty();
    }

    /** digests of the References in parent, and of the References of a Manifest one of them points to */
    private boolean checkReferences(Element parent) throws Exception {
        boolean ok = true;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !n.getNodeName().equals("Reference")) {
                continue;
            }
            Element ref = (Element) n;
            String uri = ref.getAttribute("URI");
            byte[] data;
            if (uri.startsWith("#")) {
                Element target = ids.get(uri.substring(1));
                if (target == null) {
                    throw new IllegalArgumentException("No element with Id " + uri);
                }
                data = Layout.c14n(target);
                if (target.getNodeName().equals("Manifest")) {
                    ok &= checkReferences(target);
                }
            } else {
                data = Files.readAllBytes(resolver.resolve(uri).getLocalFile().toPath());
            }
            String expected = Layout.child(ref, "DigestValue").getTextContent().replaceAll("\\s", "");
            ok &= expected.equals(Layout.digest(Layout.child(ref, "DigestMethod").getAttribute("Algorithm"), data));
        }
        return ok;
    }

    public boolean isValid() {
        return valid;
    }

    public Certificate[] getCertificates() {
        return certificates;
    }
}
