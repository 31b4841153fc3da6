/*
 * Creates and checks XML signatures through the XMLSigner and VerifyMS engine. GOST digest URIs
 * and a signature method factory are registered once, when the class loads. sign either adds one
 * more signature to an already signed document or makes a detached signature over the token's
 * attachments, and returns the result as a windows-1251 string. verify fills the certificates and
 * attachments fields, which getCertificates and getAttachments then expose. isAllCertsValid only
 * reflects certificate validity after getCertificates has run following a verify, because that is
 * where the flag is narrowed.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.xml.signature.XMLSignature;
import cft.isd.sksj.xml.tools.Utils;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.SignatureProperty;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.cft.web.xmlsig.attach.FileReference;

@SuppressWarnings({"ForLoopWithMissingComponent"})
public class AppmodSignatureImpl implements XMLSignature {

   protected static SKSJLogger       logger       = new SKSJLogger(AppmodSignatureImpl.class);

   static {
      // Maps each xmldsig-more GOST digest URI to an algorithm name on the GPK_GOST provider, so
      // these URIs can be resolved to digests on that provider.
      DigestMethod.addImplementation( "http://www.w3.org/2001/04/xmldsig-more#gostr3411", "GOST3411", SKS_PROVIDER.GPK_GOST.getName() );
      DigestMethod.addImplementation( "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256", "GOST3411-2012-256", SKS_PROVIDER.GPK_GOST.getName() );
      DigestMethod.addImplementation( "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512", "GOST3411-2012-512", SKS_PROVIDER.GPK_GOST.getName() );

      // Installs the factory through the static setter when the class loads, so it is in place
      // before any instance signs or verifies.
      SignatureMethod.setFactory( new SKSSignatureMethodFactory() );
   }

   // Starts as an empty array and is replaced by the verifier's certificates on each successful
   // verify. getCertificates also handles it being null.
   protected Certificate[]           certificates = new Certificate[0];
   // Empty until verify, which sets it either to one token for the resolver's reference or to null
   // when the resolver resolved nothing.
   protected AttachmentToken[]       attachments  = new AttachmentToken[0];
   // False until verify resets it to true. getCertificates then ANDs in each parsed certificate's
   // validity check.
   private boolean                   allCertsValid;

   // Instances are only made through newInstance.
   private AppmodSignatureImpl() {
   }

   public static XMLSignature newInstance() {
      return new AppmodSignatureImpl();
   }

   // requireSafeTouch adds an AFMSafetouchProperty with a null value to the signature properties.
   // A nonzero additionalCheck is passed to detached signing as true. Any Throwable, including
   // encoding errors, is logged and rethrown as SignatureException.
   @Override
   public String sign( DataToken dataToken, PrivateKey privateKey, X509Certificate certificate,
                       boolean requireSafeTouch, String stan, int additionalCheck,
                       String digestMethodUri ) throws SKSJException {

      logger.debug( "0 sign" );
      String res;

      try( ByteArrayOutputStream bos = new ByteArrayOutputStream(); Writer writer = new OutputStreamWriter( bos, "windows-1251" ) ) {

         // Detached signing takes arrays, so the single key and certificate are wrapped. This
         // local array shadows the certificates field, which sign leaves unchanged.
         PrivateKey[] privateKeys = new PrivateKey[] { privateKey };
         Certificate[] certificates = new Certificate[] { certificate };

         XMLSigner signer = new XMLSigner();
         Element doc = dataToken.getRootElement();
         String xsl = dataToken.getXslURI();
         // Stays null on every path, so neither signer call gets a signature method URL from this
         // class.
         String localSignatureMethodUrl = null;

         // An already signed document gets one more signature through addSignature, and the xsl
         // URI and attachments are not used. An unsigned one gets a detached signature over the
         // token's file references.
         if( dataToken.isSigned() ) {

            if( requireSafeTouch ) {
               List<SignatureProperty> properties = new ArrayList<SignatureProperty>();
               properties.add( new AFMSafetouchProperty( (String) null ) );

               signer.addSignature( writer, doc, privateKey, certificate, properties, digestMethodUri, localSignatureMethodUrl );
            } else {
               signer.addSignature( writer, doc, privateKey, certificate, null, digestMethodUri, localSignatureMethodUrl );
            }

            // The signer output is followed by Signature and Document end tags. Decoding with
            // windows-1251 matches the writer's encoding.
            res = String.format( "%s</Signature></Document>", new String( bos.toByteArray(), "windows-1251" ) );

         } else {

            FileReference[] fileReferences = dataToken.getAttaches();

            if( requireSafeTouch ) {
               List<SignatureProperty> properties = new ArrayList<SignatureProperty>();
               properties.add( new AFMSafetouchProperty( (String) null ) );

               signer.signDetached( writer, doc, privateKeys, certificates, fileReferences, additionalCheck != 0, xsl, properties,
                                    digestMethodUri, localSignatureMethodUrl );

            } else {
               signer.signDetached( writer, doc, privateKeys, certificates, fileReferences, additionalCheck != 0, xsl, null,
                                    digestMethodUri, localSignatureMethodUrl );
            }

            // Here the output is also preceded by a Document start tag whose stan attribute is
            // built by Utils.makeStanValue.
            res = String.format( "<Document  stan=\"%s\">%s</Signature></Document>", Utils.makeStanValue( stan ),
                                 new String( bos.toByteArray(), "windows-1251" ) );

            // Reached only after the detached signature and result string were built; if signing
            // throws, this call is skipped.
            SKSJAttachHandler.removeAttaches();
         }

         logger.trace( "SIGNED DOCUMENT = [%s]", res );

      } catch( Throwable e ) {
         logger.error( "Error", e );
         throw new SKSJException.SignatureException( e );
      }

      logger.debug( "1 sign" );
      return res;
   }

   // Throws NoSignatureException before any logging when the token carries no signature. An
   // invalid signature returns false rather than throwing. Failures during verification become
   // VerifySignatureException. In that case allCertsValid has already been reset, but certificates
   // and attachments keep the values from the previous call.
   @Override
   public boolean verify( DataToken dataToken, DseFileResolver dseFileResolver ) throws SKSJException {
      boolean valid;

      if( !dataToken.isSigned() ) {
         throw new SKSJException.NoSignatureException();
      }

      logger.debug( "0 verify" );

      allCertsValid = true;
      SKS.getCurrentProvider();

      try {
         VerifyMS verify = new VerifyMS( dseFileResolver );
         verify.verify( dataToken.getRootElement() );
         valid = verify.isValid();

         certificates = verify.getCertificates();

         // The resolver caches the one reference it resolved during verification, so this yields
         // at most one attachment.
         FileReference ref = dseFileResolver.getReference();
         attachments = ref == null ? null : new AttachmentToken[] { new AttachmentToken( ref ) };
      } catch( Exception e ) {
         throw new SKSJException.VerifySignatureException( e );
      }

      logger.debug( "1 verify " + valid );
      return valid;
   }

   // Re-parses each stored certificate from its encoded form with an X.509 CertificateFactory. An
   // entry that fails to encode or parse becomes null and does not affect the validity flag. Each
   // call ANDs every parsed certificate's validity into allCertsValid, so once the flag is false
   // it stays false until the next verify.
   @Override
   public X509Certificate[] getCertificates() {
      if( certificates == null ) {
         return null;
      }
      X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
      for( int i = 0; i < certificates.length; i++ ) {
         try {
            try( ByteArrayInputStream bis = new ByteArrayInputStream( certificates[i].getEncoded() ) ) {
               x509Certificates[i] = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( bis );
               allCertsValid = allCertsValid && Utils.checkCertificateValidity( x509Certificates[i] );
            }
         } catch( Exception e ) {
            x509Certificates[i] = null;
         }
      }
      return x509Certificates;
   }

   @Override
   public AttachmentToken[] getAttachments() {
      return attachments;
   }

   @Override
   public boolean isAllCertsValid() {
      return allCertsValid;
   }
}
