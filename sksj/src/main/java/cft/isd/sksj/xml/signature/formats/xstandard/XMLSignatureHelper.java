/*
 * Builds and checks a signature layout in which the document sits in an Object with Id mainData, a
 * Manifest with Id metaData references it, and each Signature signs that Manifest plus its own
 * SignatureProperties Object. Signing calls initSign, prepareMainData, prepareSignatureProps,
 * prepareManifest, optionally addAttachToManifest, generateManifestDigestValues, prepareSignature,
 * generateDigestValues and sign; verifying calls initVerify, verifyManifest and listXMLSignatures.
 * The steps share the doc, root, main, manifest and Object fields, and each step checks that
 * earlier steps filled what it needs. For an already signed input, the existing mainData Object
 * and Manifest are reused and one more Signature is appended.
 */
package cft.isd.sksj.xml.signature.formats.xstandard;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.xml.tools.Utils;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Manifest;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 *	Separated approach to signing
 **/
public final class XMLSignatureHelper {
	private static SKSJLogger		logger = new SKSJLogger(XMLSignatureHelper.class);

	private static final String		namespaceDsig = "http://www.w3.org/2000/09/xmldsig#";
	private static final String		BaseURI = "";
	/**
	 * Id of the Object holding the document; the Manifest reference "#mainData" and getMainData
	 * depend on it.
	 */
	private static final String 	MainObjId = "mainData";
	private static final String 	MetaDataId = "metaData";

	private Document			doc;	// signer
	private Element 			main;	// signer, document content
	/**
	 * Element that receives the Manifest and Signature: the wrapper for a new signature, the
	 * document element for an already signed one, or the element given to initVerify.
	 */
	private Element 			root;
	private boolean				signed;
	private boolean				inited;
	/**
	 * Count of Signature elements found by initSign, or -1 when there are none.
	 * prepareSignatureProps uses sigNum+1 and prepareSignature pre-increments it, so the Object
	 * and Signature Ids share one number: with no earlier signatures they are Obj0 and Sig0, and
	 * with two earlier ones they are Obj3 and Sig3.
	 */
	private int					sigNum;

	private XMLSignature		sig;
	private Manifest			manifest;
	private ObjectContainer 	mainDataObj;
	private ObjectContainer 	propDataObj;
	private SignatureProperties signProp;

	public XMLSignatureHelper() {}

	/**
	 * Only root is set; doc and main stay null, so the signing steps have nothing to work on after
	 * this call.
	 */
	public void initVerify(Element root) {
		clean();
		this.root=root;
		inited=true;
	}

	/**
	 * Resets all state, then records the document. The result tells the caller whether
	 * prepareMainData will reuse existing structure (true) or needs a wrapper element (false).
	 */
	public boolean initSign(Document document) throws XMLSecurityException {
		clean();
		doc=document;
		main = doc.getDocumentElement();
		// The assignment inside the condition stores the signed flag. Signatures are counted by
		// namespace over all descendants only when the document is signed; otherwise sigNum stays
		// -1 from clean.
		if (signed = Utils.signedDocument(main)) 
			sigNum=main.getElementsByTagNameNS(namespaceDsig, "Signature").getLength();
		inited=true;
		return signed;
	}

	public int getSignatureNumber() {
		return sigNum;
	}

	/**
	 * Every init method calls this first, so one helper can be reused for another document without
	 * leftovers from the previous one.
	 */
	public void clean() {
		doc=null;
		root=null;

		main=null;
		propDataObj=null;
		mainDataObj=null;
		manifest=null;

		signed=false;
		sigNum=-1;
		sig = null;
		signProp=null;
		inited = false;
	}

	public ObjectContainer prepareMainData(Element wrap) throws Exception {
		if (!inited) 
			throw new IllegalStateException("Instance not inited yet");
		if (main==null)
			throw new IllegalStateException("Main document element not located yet");

		if (signed) {
			// Takes the first Object in document order anywhere under the document element as the
			// main data.
			Element mainElement = (Element)main.getElementsByTagNameNS(namespaceDsig, "Object").item(0);
			if (mainElement==null)
				throw new Exception("There are no one mainData Object element");
			mainDataObj = new ObjectContainer(mainElement,BaseURI);
			root=doc.getDocumentElement();
		}
		else {
			root=wrap;
			if (wrap==null)
				throw new IllegalArgumentException("Wrapper tags are not specified");

			logger.debug("Creating <Object id=mainData> element");
			mainDataObj = new ObjectContainer(doc);
			mainDataObj.setXPathNamespaceContext("ds", namespaceDsig);
			mainDataObj.setId(MainObjId);
			// Appending the document element moves it out of the document into the Object. This
			// must come before doc.appendChild(root), because a DOM document may hold only one
			// element child.
			mainDataObj.appendChild( main );

			doc.appendChild(root);
			root.appendChild( mainDataObj.getElement() );
		}

		logger.debug("Main data section = \n"+Utils.nodeToString(mainDataObj.getElement())+"\n");
		return mainDataObj;
	}


	/**
	 * Static reader for any element. An unsigned element is returned unchanged. For a signed one,
	 * it scans the direct children for an Id equal to mainData or Res0, ignoring case, and returns
	 * the first element inside that child; it returns null when no child matches.
	 */
	public static Element getMainData(Element element) {
		if (Utils.signedDocument(element)) {
			for (int i=0;i<element.getChildNodes().getLength();i++) {
				Node node = element.getChildNodes().item(i);
				// Only elements carry attributes in DOM, so the cast holds. getAttribute yields an
				// empty string when Id is absent, which matches neither name.
				if (node.hasAttributes()) {
					String id =((Element)node).getAttribute("Id");
					if (id.equalsIgnoreCase(MainObjId)||
						id.equalsIgnoreCase("Res0")    )
					{
						try {
							logger.trace("mainData = \n"+Utils.nodeToString(element.getChildNodes().item(i))+"%s\n");
						} catch (TransformerException e) { e.printStackTrace(); }
						return (Element)((Element)node).getElementsByTagName("*").item(0);	// первый элемент, не текст отступа
					}
				}
			}
			return null;
		}
		return element;
	}


	public static String manifestDigestAlgorithm() {return DigestMethod.SHA1;}

	/**
	 * Needs root from prepareMainData, since a new Manifest is appended to it after the mainData
	 * Object.
	 */
	public Manifest prepareManifest() throws Exception {
		if (!inited) 
			throw new IllegalStateException("Instance not inited yet");
		if (root==null)
			throw new IllegalStateException("Root document element not located yet");

		if (signed) {
			logger.info("Searching for <Manifest> element");
			// Lookup uses the literal qualified name, so only a Manifest written with the ds
			// prefix is found.
			Element manifestElement = (Element)main.getElementsByTagName("ds:Manifest").item(0);
			if (manifestElement==null)
				throw new Exception("There are no one Manifest element");
			manifest = new Manifest(manifestElement,BaseURI);
		}
		else {
			logger.debug("Creating <Manifest> element");

			String algorithm=manifestDigestAlgorithm();

			logger.info("Manifest Hash Algorithm = ["+algorithm+"]");

			manifest = new Manifest(doc);
			manifest.setXPathNamespaceContext("ds", namespaceDsig);
			manifest.setId( MetaDataId );

			// The mainData Object is canonicalized without comments before digesting, so comments
			// inside the document do not affect the digest.
			Transforms transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			manifest.addDocument(	BaseURI,					// base URI
									"#"+MainObjId, 				// document URI
									transforms,
									algorithm,							// hash algorithm
									null,null							// no type and Id
								 );
			root.appendChild( manifest.getElement() );
		}
		return manifest;
	}

	/**
	 * For a new signature, computes the digest of every Manifest reference, so it must run after
	 * prepareManifest and after any addAttachToManifest. For an already signed input, the stored
	 * digests are kept.
	 */
	public void generateManifestDigestValues() throws XMLSecurityException, TransformerException, IOException {
		if (!inited) 
			throw new IllegalStateException("Instance not inited yet");
		if (manifest==null)
			throw new IllegalStateException("Manifest not created yet");

		if (signed)
			logger.debug("Digest values was calculated already");
		else
			manifest.generateDigestValues();

		for (int i=0;i<manifest.getLength();i++)
			logger.debug( String.format(	"reference id=[%s], status = [%s]",
								manifest.item(i).getURI(),
								manifest.getVerificationResult(i)
							)    );
		logger.debug("Manifest = \n"+Utils.nodeToString(manifest.getElement())+"\n" );
	}

	/**
	 * Adds a reference with no transforms. This is only allowed for an unsigned document and must
	 * come before generateManifestDigestValues, which computes its digest. A given resolver is
	 * registered on the Manifest so this URI can be fetched.
	 */
	public Manifest addAttachToManifest(String uri, ResourceResolverSpi resolver) throws XMLSignatureException {
		if (!inited)	
			throw new IllegalStateException("Instance not inited yet");
		if (manifest==null)
			throw new IllegalStateException("Manifest not created yet");
		if (signed)
			throw new IllegalStateException("Document signed and can't be changed");
		if (resolver!=null)
			manifest.addResourceResolver(resolver);

		manifest.addDocument(	BaseURI,					// base URI
								uri, 						// document URI
								null,
								DigestMethod.SHA1,				// hash algorithm
								null,null							// no type and Id
							 );
		return manifest;
	}

	public Manifest getManifest() {
		return manifest;
	}

	/**
	 * Builds one SignatureProperty with child elements version, date and ranumber (Base64 of the
	 * random bytes), plus meaning only when it is above zero and xsl_uri only when it is not null.
	 * The result is not yet attached anywhere in the document.
	 */
	public static SignatureProperties makeSignatureProperties(	Document	doc,
																String 		version,
																byte[]		random,
																int			meaning,
																String		xsl_uri) {

		SignatureProperties sig_prop = new SignatureProperties(doc);
		SignatureProperty prop = new SignatureProperty(doc,null);
		sig_prop.addSignatureProperty(prop);

		Element prop_tmp = doc.createElement("version");
		prop_tmp.setTextContent(version);
		prop.appendChild(prop_tmp);

		prop_tmp = doc.createElement("date");
		prop_tmp.setTextContent(Utils.makeFormatedDate());
		prop.appendChild(prop_tmp);

		prop_tmp = doc.createElement("ranumber");
		prop_tmp.setTextContent(Base64.encode(random));
		prop.appendChild(prop_tmp);

		if (meaning>0) {
			prop_tmp = doc.createElement("meaning");
			prop_tmp.setTextContent(String.format("%d", meaning));
			prop.appendChild(prop_tmp);
		}

		if (xsl_uri!=null) {
			prop_tmp = doc.createElement("xsl_uri");
			prop_tmp.setTextContent(xsl_uri);
			prop.appendChild(prop_tmp);
		}

		return sig_prop;
	}

	/**
	 * Wraps freshly built properties in an Object that prepareSignature later references. Meaning
	 * must be 0 or 1: 0 leaves the meaning element out and 1 writes it.
	 */
	public ObjectContainer prepareSignatureProps(	String		version,
													int 		meaning,
													String		xsl_uri	)
								throws XMLSecurityException, TransformerException {

		logger.debug("Creating <SignatureProperties> element");

		if (!inited) 							throw new IllegalStateException("Instance not inited yet");
		if (version==null||version.isEmpty())	throw new IllegalArgumentException("Version value not specified");
		if (meaning<0 || meaning>1)				throw new IllegalArgumentException(String.format("Meaning flag value is incorrect [%d]",meaning));

		byte[] random = Utils.getRandom(5);
		if (random==null || random.length==0) 	throw new IllegalArgumentException("Random byte sequence not specified");

		signProp = makeSignatureProperties(	doc,version,random,meaning,xsl_uri	);
		propDataObj = new ObjectContainer(doc);
		propDataObj.setXPathNamespaceContext("ds", namespaceDsig);
		// sigNum+1 matches the number prepareSignature will assign; for example, Obj0 for a
		// document with no signature yet.
		propDataObj.setId( String.format("Obj%d",sigNum+1) );
		propDataObj.appendChild(signProp.getElement());

		logger.debug("Signature properties = \n"+Utils.nodeToString(propDataObj.getElement())+"\n" );
		return propDataObj;
	}

	public void prepareSignature(X509Certificate crt)	throws XMLSecurityException, TransformerException {

		if (!inited)			throw new IllegalStateException("Instance not inited yet");
		if (mainDataObj==null)	throw new IllegalStateException("Object element for document to sign not created yet");
		if (propDataObj==null)	throw new IllegalStateException("Object element for signature properties not created yet");
		if (manifest==null)		throw new IllegalStateException("Manifest not created yet");

		String sigAlg=getSignatureAlgorithm(crt);
		logger.info("Signature Algorithm = ["+sigAlg+"]");

		logger.debug("Creating <Signature> element");

		// The algorithm URI comes from the certificate's key algorithm, so an unsupported key
		// stops signing here, before anything is appended.
		sig = new XMLSignature(doc,BaseURI,sigAlg);
		sig.setId( String.format("Sig%d",++sigNum) );

		Transforms transforms = new Transforms(doc);
		transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		// The first reference is the Manifest; the document itself is covered only through the
		// Manifest's own reference to mainData.
		sig.addDocument(	"#"+MetaDataId,												  // document id
							transforms,
							DigestMethod.SHA1 												  // digest algorithm
						);

		Transforms trans = new Transforms(doc);
		trans.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		// The second reference points at this signature's properties Object, whose Id was built
		// from the number sigNum now holds.
		sig.addDocument(	String.format("#Obj%d",sigNum),								  // document id
							trans,
							DigestMethod.SHA1											  // digest algorithm
						);

		// The properties Object is placed inside the Signature element, where the "#ObjN"
		// reference finds it.
		sig.appendObject( propDataObj );
		sig.addKeyInfo(crt);

		// The Signature lands in root after the Manifest, next to any earlier signatures.
		root.appendChild( sig.getElement() );

		logger.debug("Prepeare signature = \n"+Utils.nodeToString(sig.getElement())+"\n" );
	}

	public void generateDigestValues() throws XMLSignatureException {
		if (!inited)
			throw new IllegalStateException("Instance not inited yet");
		if (sig==null)
			throw new IllegalStateException("XMLSignature not created yet");

		logger.debug("Generating digest values");
		sig.getSignedInfo().generateDigestValues();
	}

	public void sign(PrivateKey key) throws XMLSignatureException, TransformerException {
		if (!inited)
				throw new IllegalStateException("Instance not inited yet");
			if (sig==null)
				throw new IllegalStateException("XMLSignature not created yet");
			if (key==null)
				throw new IllegalArgumentException("Private key not specified");

		logger.debug("Generating signature value");
		sig.sign(key);
		logger.debug("Signature = \n"+Utils.nodeToString(sig.getElement())+"\n" );
	}

	/**
	 * Rebuilds the Manifest from the first ds-namespace Manifest under root and checks every
	 * reference. It also stores the Manifest so getManifest can report per-reference results. File
	 * references are fetched only through the given resolver.
	 */
	public boolean verifyManifest(ResourceResolverSpi resolver) throws Exception  {
		if (!inited)
			throw new IllegalStateException("Instance not inited yet");
		if (root==null)
			throw new IllegalStateException("Root document element not located yet");

		Element manifestElement = (Element)root.getElementsByTagNameNS(namespaceDsig, "Manifest").item(0);
		if (manifestElement==null)
			throw new Exception("There are no one manifest element");
		manifest = new Manifest(manifestElement,BaseURI,true);	// без чтения сети и файлов встроенными резолверами
		if (resolver!=null)
			manifest.addResourceResolver(resolver);

		return manifest.verifyReferences();
	}

	/**
	 * Needs root from initVerify or prepareMainData. It matches the literal name ds:Signature, so
	 * signatures under another prefix are not listed; each one is parsed with secure validation
	 * on.
	 */
	public List<org.apache.xml.security.signature.XMLSignature> listXMLSignatures()  throws XMLSecurityException {
		NodeList signatures = root.getElementsByTagName("ds:Signature");
		List<org.apache.xml.security.signature.XMLSignature> list = new ArrayList<org.apache.xml.security.signature.XMLSignature>(signatures.getLength());
		for (int i=0;i<signatures.getLength();i++)
			list.add( new org.apache.xml.security.signature.XMLSignature((Element)signatures.item(i),BaseURI,true) );
		return list;
	}

	/**
	 * Maps the public key algorithm to a signature URI: exactly "RSA" gives RSA-SHA1, any of the
	 * three listed names (case ignored) gives the URI registered in XStandardSignatureImpl, and
	 * anything else throws.
	 */
	private static String getSignatureAlgorithm(X509Certificate cert) throws XMLSecurityException {
		String algorithm = cert.getPublicKey().getAlgorithm();
		if (algorithm.equals("RSA"))
			return XMLSignature.ALGO_ID_SIGNATURE_RSA;
		if (algorithm.equalsIgnoreCase("GOST3410EL") || algorithm.equalsIgnoreCase("ECGOST3410") || algorithm.equalsIgnoreCase("1.2.643.2.2.19"))
			return "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
		throw new XMLSecurityException("unsupported signature algorithm");
	}
}
