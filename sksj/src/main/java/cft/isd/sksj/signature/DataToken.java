/*
 * Holds a parsed XML document together with what the viewer needs to show it: whether confirmation
 * is required, whether it is signed, its stylesheet URI, its main data as text and its
 * attachments. create builds it in one pass from the document string. resolveAllAttachments then
 * fetches and checks each attachment, and getTransformedDocument renders the main data with the
 * stylesheet.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.TransformerXML;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.DocumentInfo;

import com.taltavia.isd.sksj.core.SKSJException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataToken implements DocumentInfo {
    /**
     * Text of the main data element, or the whole input document when that element cannot be
     * serialised.
     */
    private String rawDocument;
    private Document document;
    private Element root;
    private boolean displayable;
    private boolean signed;
    private boolean oldTypeXMLSigDoc;
    private String xslURI;
    private AttachmentToken[] attachmentTokens;
    /**
     * Only getTransformedDocument sets this, just before it throws.
     */
    private String error = "";

    public Document getDocument() {
        return document;
    }

    public Element getRootElement() {
        return root;
    }

    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isOldTypeXMLSigDoc() {
        return oldTypeXMLSigDoc;
    }

    public String getXslURI() {
        return xslURI;
    }

    public AttachmentToken[] getAttaches() {
        return attachmentTokens;
    }

    public void setAttaches(AttachmentToken[] attaches) {
        this.attachmentTokens = attaches;
    }

    public String getError() {
        return error;
    }

    /**
     * Applies the stylesheet at xslURI to rawDocument; on failure the message is kept in error and
     * the exception is rethrown unchecked.
     */
    public String getTransformedDocument() {
        try {
            return TransformerXML.transformByXSL(rawDocument, this.xslURI);
        } catch (SKSJException e) {
            this.error = "Failed to transform document - " + e.getMessage();
            throw new RuntimeException(e);
        }
    }

    public AttachmentInfo[] getAttachmentInfos() {
        return attachmentTokens;
    }

    /**
     * Resolves each attachment in turn; a failing one records its own error and does not stop the
     * rest.
     */
    public void resolveAllAttachments() {
        if (attachmentTokens == null || attachmentTokens.length == 0) {
            return;
        }
        for (AttachmentToken token : attachmentTokens) {
            token.resolve();
        }
    }

    /**
     * Parses doc, throwing if it is null, empty or not well-formed XML. A signed document takes
     * its single attachment (URI, digest algorithm, digest value) from the signature and ignores
     * attaches; if the signature names none, the token has no attachments. An unsigned document
     * uses attaches as given.
     */
    public static DataToken create(String doc, AttachmentToken[] attaches) throws SKSJException {
        final DataToken dataToken = new DataToken();
        final Document document = getDocumentFromString(doc);
        final Element root = document.getDocumentElement();
        final boolean isDisplayable = Utils.isConfirmRequired(root);
        final boolean isSigned = Utils.signedDocument(root);
        final boolean isOldTypeXMLSigDoc = Utils.oldTypeXMLSigDoc(root);
        final String xslURI = Utils.getURI(document);

        String rawDocument;
        try {
            rawDocument = Utils.nodeToString(Utils.getMainData(root));
        } catch (TransformerException e) {
            rawDocument = doc;
        }

        dataToken.rawDocument = rawDocument;
        dataToken.document = document;
        dataToken.root = root;
        dataToken.displayable = isDisplayable;
        dataToken.signed = isSigned;
        dataToken.oldTypeXMLSigDoc = isOldTypeXMLSigDoc;
        dataToken.xslURI = xslURI;

        if (isSigned) {
            String[] attachInfo = Utils.getUriFromSignedXml(root);
            if (attachInfo != null) {
                AttachmentToken attachmentToken = new AttachmentToken();
                attachmentToken.setRemoteUri(attachInfo[0]);
                attachmentToken.setDigestAlg(attachInfo[1]);
                attachmentToken.setDigestValue(attachInfo[2]);
                dataToken.attachmentTokens = new AttachmentToken[]{attachmentToken};
            }
        } else {
            dataToken.attachmentTokens = attaches;
        }

        return dataToken;
    }

    private static Document getDocumentFromString(String doc) throws SKSJException {
        if (doc == null || doc.length() == 0) {
            throw new SKSJException.NoDocumentException();
        }
        try {
            return Utils.stringToDocument(doc);
        } catch (Throwable e) {
            throw new SKSJException.XMLParseException(e);
        }
    }
}
