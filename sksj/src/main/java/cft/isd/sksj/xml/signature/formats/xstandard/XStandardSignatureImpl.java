/*
 * Implements the XMLSignature contract on top of XMLSignatureHelper. sign runs the helper's
 * signing steps in order on the token's document and returns the serialized result, clearing the
 * static attachment registry afterwards. verify checks the Manifest through a file resolver backed
 * by the given DseFileResolver, then checks every Signature, recording each embedded certificate.
 * getCertificates and isAllCertsValid report the certificates gathered by verify on this instance.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.signature.formats.appmod.DseFileResolver;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.signature.formats.xstandard.algorithms.impl.SignatureGOSTR3410withGOSTR3411EL;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.isd.sksj.core.SKSJException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XStandardSignatureImpl implements XMLSignature {

    protected static SKSJLogger logger = new SKSJLogger(XStandardSignatureImpl.class);

    /** Initializes the security library and registers the GOST R 34.10-2001 / 34.11 signature algorithm */
    static {
        try {
            Init.init();
            // Registers the same URI that XMLSignatureHelper picks for these keys; failures are
            // only printed, so the class still loads.
            SignatureAlgorithm.register( "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", SignatureGOSTR3410withGOSTR3411EL.class.getCanonicalName() );
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.out.flush();
        }
    }


    /**
     * Holds one certificate per verified Signature, in document order. verify appends without
     * clearing, so repeated calls on one instance accumulate.
     */
    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();

    private XStandardSignatureImpl() {}

    public static XMLSignature newInstance() {
        return new XStandardSignatureImpl();
    }



    @Override
    public String sign(
            DataToken dataToken,
            PrivateKey key,
            X509Certificate cert,
            boolean isSafeTouchPresent,
            String version,
            int meaning,
            String digestMethodUri
    ) throws SKSJException {
        String result = null;
        try {
            Document document = dataToken.getDocument();
            String xsl_uri = dataToken.getXslURI();
            XMLSignatureHelper signer=new XMLSignatureHelper();
            // Registers top-level Id attributes before the helper runs, so a reused mainData
            // Object can be found through "#mainData".
            markIds(document.getDocumentElement());
            boolean signed = signer.initSign(document);

            if (signed) logger.info("Document already signed %d times", signer.getSignatureNumber());

            // A signed document reuses its structure and needs no wrapper; otherwise the wrapper
            // built from the document becomes the new root.
            signer.prepareMainData( (signed)? null : Utils.makeWrapperDoc(document,version) );
            signer.prepareSignatureProps( version, meaning, xsl_uri );

            signer.prepareManifest();
            // Only the first registered attachment is referenced, through its manifest URI. The
            // resolver joins the Manifest before the next step computes the digests.
            if (SKSJAttachHandler.getNumberOfAttaches()>0) {
                ResolverSKSAttachment resolver = new ResolverSKSAttachment();
                signer.addAttachToManifest( SKSJAttachHandler.getAttaches()[0].getManifestUri(), resolver );
            }
            signer.generateManifestDigestValues();

            signer.prepareSignature(cert);
            signer.generateDigestValues();
            signer.sign(key);
            // Serializes the whole document, which after wrapping has the wrapper as its root
            // element.
            result = Utils.nodeToString(document);
        } catch (XMLSignatureException ex) {
            logger.error(String.format("XMLSignature exception : %s",ex.getMessage()),ex);
            throw new SKSJException.SignatureException(ex);
        } catch (TransformerException | XMLSecurityException | IOException e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SKSJException.SignatureException(e);
        } finally {
            // Runs on success and failure alike, so attachments registered for this call never
            // carry over to the next one.
            SKSJAttachHandler.removeAttaches();
        }
        return result;
    }

    @Override
    public boolean verify(DataToken dataToken, DseFileResolver dseFileResolver) throws SKSJException {
        boolean _status = false;

        Element root = dataToken.getRootElement();

        XMLSignatureHelper verifier = new XMLSignatureHelper();
        try {
            verifier.initVerify(root);
            // Ids must be marked before verifyManifest, whose "#mainData" reference is resolved by
            // Id.
            markIds(root);

            // ссылки манифеста на файлы разрешаются только переданным резолвером файлов
            ResourceResolverSpi fileResolver = new ResourceResolverSpi() {
                @Override
                public boolean engineCanResolve(Attr uri, String baseURI) {
                    return uri != null && !uri.getNodeValue().isEmpty() && !uri.getNodeValue().startsWith("#");
                }

                @Override
                public XMLSignatureInput engineResolve(Attr uri, String baseURI) throws ResourceResolverException {
                    try {
                        File file = dseFileResolver.resolve(uri.getNodeValue()).getLocalFile();
                        XMLSignatureInput result = new XMLSignatureInput(Files.readAllBytes(file.toPath()));
                        result.setSourceURI(uri.getNodeValue());
                        return result;
                    } catch (IOException ex) {
                        throw new ResourceResolverException("generic.EmptyMessage", ex, uri, baseURI);
                    }
                }
            };
            if (!verifier.verifyManifest(fileResolver)){
                logger.error("Ошибка при проверке подписи : ошибка при проверке данных манифеста");

                // Logs each reference's result, showing which one failed, before the exception is
                // thrown.
                for (int i=0;i<verifier.getManifest().getLength();i++)

                    logger.debug(	"reference id=[%s], status = [%s]",
                            verifier.getManifest().item(i).getURI(),
                            verifier.getManifest().getVerificationResult(i)
                    );
                throw new SKSJException.ManifestVerifyException();
            }

            else {
                logger.debug("Manifest =\n%s\n", Utils.nodeToString(verifier.getManifest().getElement()));
            }

            List<org.apache.xml.security.signature.XMLSignature> signatures = verifier.listXMLSignatures();
            // Starts false for a document without signatures; otherwise every signature must
            // check, since one failure clears the flag for good.
            _status = !signatures.isEmpty();
            for (org.apache.xml.security.signature.XMLSignature signature : signatures) {
                // Each signature is checked against the certificate from its own KeyInfo, which
                // shows the value matches that key; certificate validity is judged separately by
                // isAllCertsValid.
                certificates.add(signature.getKeyInfo().getX509Certificate());
                _status &= signature.checkSignatureValue(certificates.get(certificates.size() - 1));
            }


        } catch (Exception ex) {
            logger.error("verifySignature Exception : %s", ex.getMessage());
            throw new SKSJException.VerifySignatureException(ex);
        }
        return _status;
    }


    /** Id разобранного документа - не ID-атрибуты DOM: без этого ссылки "#mainData", "#metaData" не разрешаются */
    private static void markIds(Element root) {
        // Only direct children of root are scanned; setIdAttribute with true makes them findable
        // by document-level Id lookup.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && ((Element) node).hasAttribute("Id"))
                ((Element) node).setIdAttribute("Id", true);
    }

    @Override
    public X509Certificate[] getCertificates() {
        // Returns a new array, so callers cannot change the stored list through it.
        return certificates.toArray(new X509Certificate[0]);
    }

    @Override
    public AttachmentToken[] getAttachments() {
        return null;
    }

    @Override
    public boolean isAllCertsValid() {
        // allMatch on an empty list is true, so this returns true before any verify call and after
        // one that found no signature.
        return certificates.stream().allMatch(Utils::checkCertificateValidity);
    }


}
