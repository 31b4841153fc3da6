/*
 * Turns file URIs found in signatures into local files, and publishes local files to a
 * file-manager service through FileManagerClient. resolve rewrites known alias prefixes and
 * downloads into a random file under a per-day folder of the storage folder. When the download
 * fails, it falls back to a user file chooser. The first FileReference it builds is cached in
 * reference, so one instance serves a single attachment. post uploads a prepared reference,
 * compressing it first when it is marked transformed, and maps the returned manifest URI back to
 * the configured server prefix.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.ui.UIManager;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.CopyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import ru.cft.web.xmlsig.attach.FileReference;
import ru.cft.web.xmlsig.attach.InputFileResolver;
import ru.cft.web.xmlsig.attach.OutputFileResolver;

/**
 * Преобразователь ссылок на файлы. Также используется для выкачки файлов с
 * сервера и публикации новых файлов.
 */
public class DseFileResolver implements InputFileResolver, OutputFileResolver {

   protected static SKSJLogger   logger = new SKSJLogger(DseFileResolver.class);

   FileManagerClient             fileManagerClient;
   String                        fileManagerUrl;
   File                          dseStorageFolder;
   SimpleDateFormat              dateFormat;
   SecureRandom                  random;
   /**
    * Keys are URI prefixes as they appear in signatures; values are the prefixes that can actually
    * be reached.
    */
   HashMap<String, String>       fileManagerAliases;
   /**
    * Starts empty and keeps the last extracted name, since a failed extraction in resolve leaves
    * it unchanged.
    */
   String                        originalName = "";
   /**
    * True when the file came from the user's file chooser rather than from a download.
    */
   boolean                       isLocalReference;
   /**
    * Once resolve sets it, every later resolve call returns it regardless of the URI.
    */
   FileReference                 reference;

   /**
    * @param fileManagerClient
    *           Код находит файлы по ссылкам и закачивает их на сервис
    *           файл-сейвера
    * @param fileManagerUrl
    *           УРЛ файло-сейвере
    * @param dseStorageFolder
    *           Папка для файлов ДСЕ
    */
   @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "ProhibitedExceptionDeclared"})
   public DseFileResolver( FileManagerClient fileManagerClient, String fileManagerUrl, File dseStorageFolder ) {
      dateFormat = new SimpleDateFormat( "yyyy.MM.dd" );
      fileManagerAliases = new HashMap<String, String>();

      this.fileManagerClient = fileManagerClient;
      this.dseStorageFolder = dseStorageFolder;
      this.fileManagerUrl = fileManagerUrl;

      // If SHA1PRNG is unavailable the error is only logged and random stays null.
      // nextRandomString draws its bytes from this field.
      try {
         random = SecureRandom.getInstance( "SHA1PRNG" );
      } catch( NoSuchAlgorithmException e ) {
         logger.error( "Ошибка создания экземпляра SecureRandom", e );
      }
      reference = null;
   }

   /**
    * Добавить алиас, по которому можно найти файло-сейвер
    *
    * @param signatureUri
    *           ссылка, под которой сейвер известен из подписи
    * @param realUri
    *           ссылка, под которой сейвер можно считать напрямую
    */
   public void addFileManagerAlias( String signatureUri, String realUri ) {
      // Null arguments are ignored. Adding the same signatureUri again replaces its target.
      if( signatureUri != null && realUri != null ) {
         fileManagerAliases.put( signatureUri, realUri );
      }
   }

   /**
    * @param uri
    *           - сслыка на файл
    * @return Файл из указанной ссылки
    */
   @SuppressWarnings("IOResourceOpenedButNotSafelyClosed")
   public FileReference resolve( String uri ) throws IOException {

      logger.debug( "uri for resolve = [%s]", uri );

      // The cache check comes first, so after the first success no other URI is downloaded or
      // looked up.
      if( reference != null ) {
         logger.info( "reference already resolved" );
         return reference;
      }

      // The alias rewrite applies only to the address used for downloading; the manifest URI
      // stored below keeps the URI as given. A malformed URI throws here, outside the try, so the
      // file-chooser fallback does not apply to it.
      URL url = new URL( resolveServerUriAliases( uri ) );

      // A failure to read the name is ignored, leaving originalName with its previous value, which
      // is initially empty.
      try {
         originalName = getOriginalName( url );
      } catch( IOException ignored ) {
      }

      File localFile;

      try {
         // Any IOException from opening the connection, creating the file or copying sends control
         // to the file chooser below.
         URLConnection con = fileManagerClient.openDownloadConnection( url );
         localFile = getRandomFile();

         logger.trace( "resolve url [%s] -> [%s]", url, localFile.getAbsolutePath() );

         try( OutputStream os = new FileOutputStream( localFile ) ) {
            CopyUtils.copy( con.getInputStream(), os );
         }

         isLocalReference = false;
      } catch( IOException ex ) {

         logger.info( "failed to download [%s]", url.toString() );

         try {
            SksView view = UIManager.getView();

            // The chooser suggests the original name and opens at the configured current folder. A
            // null result means the user cancelled.
            localFile = view.showFileChooserDialog( originalName, SKSJ_CONFIG.CURRENT_FOLDER.get() );
            if( localFile == null ) {
               throw new SKSJException.OperationCancelledException();
            }
            logger.trace( "get local file = [%s]", localFile.getAbsolutePath() );
            isLocalReference = true;
         } catch( Throwable e ) {
            // Cancellation and any other failure, including ones from the UI, reach the caller as
            // an IOException carrying only the message.
            throw new IOException( e.getMessage() );
         }
      }

      FileReference reference = new FileReference();
      // Every reference gets the fixed link _NULL_ and is marked untransformed. post later decides
      // on compression from the transformed flag.
      reference.setFileLink( "_NULL_" );
      logger.trace( "file link [%s]", "_NULL_" );
      reference.setManifestUri( uri );
      logger.trace( "manifest uri [%s]", uri );
      reference.setOriginalName( originalName );
      logger.trace( "original name [%s]", originalName );
      reference.setLocalFile( localFile );
      logger.trace( "local file [%s]", localFile );
      reference.setTransformed( false );
      logger.trace( "transformed [%s]", false );

      // Storing into the field makes this the cached answer for all further resolve calls.
      return this.reference = reference;
   }

   /** Получить имя исходного файла, указанного в ссылке */
   public String getOriginalName() {
      return originalName;
   }

   public boolean isLocalReference() {
      return isLocalReference;
   }

   /**
    * Turns each & in the query into a line break so Properties reads every name=value pair. It
    * then takes localURI and URL-decodes it as windows-1251; for example, id=5&localURI=a%20b.txt
    * gives "a b.txt". Without a query or a non-empty localURI, the text after the last slash of
    * url.getFile() is used; a path ending /files/report.pdf with no query gives report.pdf.
    */
   private String getOriginalName( URL url ) throws IOException {

      String originalName = "";

      // извлечь имя оригинального файла из параметров запроса
      String query = url.getQuery();

      if( query != null ) {
         query = query.replace( '&', '\n' );

         Properties p = new Properties();

         p.load( new ByteArrayInputStream( query.getBytes() ) );
         originalName = URLDecoder.decode( p.getProperty( "localURI", "" ) , "windows-1251");
      }

      if( originalName == null || originalName.length() == 0 ) {
         originalName = url.getFile().substring( url.getFile().lastIndexOf( '/' ) + 1 );
      }

      logger.debug( "originalName = [%s]", originalName );

      return originalName;
   }

   public FileReference getReference() {
      return reference;
   }

   /**
    * Compares prefixes case-insensitively and replaces the first matching alias with its real
    * prefix, keeping the rest of the URI. HashMap order decides which alias wins when several
    * match. For example, alias sig/fm mapped to real/fm turns SIG/fm/get?id=1 into
    * real/fm/get?id=1. With no match, the URI is returned as is.
    */
   public String resolveServerUriAliases( String uri ) {
      for( String fileManagerAlias : fileManagerAliases.keySet() ) {
         if( uri.toLowerCase().startsWith( fileManagerAlias.toLowerCase() ) ) {
            String manifestUri = uri;

            uri = fileManagerAliases.get( fileManagerAlias ) + uri.substring( fileManagerAlias.length() );
            logger.trace( "resolveServerUriAliases: translate manifestUri " + manifestUri + " to real " + uri );
            break;
         }
      }
      return uri;
   }

   /**
    * Picks a name not yet present in the current date's yyyy.MM.dd subfolder of the storage
    * folder. It creates that subfolder but not the file itself. The name is eight random bytes
    * written as unpadded hex, so it is 8 to 16 characters long.
    */
   public File getRandomFile() {
      String subDir = dateFormat.format( new Date() ) + File.separator;
      File file;
      do {
         file = new File( dseStorageFolder, subDir + nextRandomString( 16 ) );
      } while( file.exists() );
      file.getParentFile().mkdirs();
      return file;
   }

   /**
    * len is halved into a byte count, so an odd len rounds down.
    */
   private String nextRandomString( int len ) {
      byte[] bytes = new byte[len / 2];

      random.nextBytes( bytes );

      StringBuilder buff = new StringBuilder();

      for( byte aByte : bytes ) {
         buff.append( Integer.toHexString( aByte & 0xff ) );
      }
      return buff.toString();
   }

   /**
    * The file must lie inside the storage folder, because the canonical storage path plus one
    * separator character is cut off. For example, storage /store and file /store/sub/ab12 give
    * sub/ab12.
    */
   public String getRelativeName( File file ) throws IOException {
      return file.getCanonicalPath().substring( dseStorageFolder.getCanonicalPath().length() + 1 );
   }

   /** Загрузить на сейвер подготовленный файл ссылки */
   @SuppressWarnings("ResultOfMethodCallIgnored")
   public String post( FileReference reference ) throws IOException {
      // Transformed references are deflate-compressed into a temp file in the storage folder, and
      // that copy is uploaded; others are uploaded as they are. The temp file is removed in the
      // finally block whether or not the upload succeeds, and a failed delete is only logged.
      File tempFile = null;

      try {
         File fileToPost;
         if( reference.isTransformed() ) {
            fileToPost = tempFile = File.createTempFile( "tmp", ".att", dseStorageFolder );

            try( FileInputStream is = new FileInputStream( reference.getLocalFile() ); DeflaterOutputStream os = new DeflaterOutputStream( new FileOutputStream( tempFile ) ) ) {

               byte[] buf = new byte[4096];
               int read;

               while( ( read = is.read( buf ) ) >= 0 ) {
                  os.write( buf, 0, read );
               }
            }

         } else {
            fileToPost = reference.getLocalFile();
         }

         // Uploads go to the aliased address. When an alias changed it and the returned manifest
         // URI starts with that address, the prefix is swapped back to fileManagerUrl. For
         // example, configured S aliased to R turns a returned R/id42 into S/id42.
         String urlToUpload = resolveServerUriAliases( fileManagerUrl );
         String manifestUri = fileManagerClient.post( fileToPost, urlToUpload, reference.getOriginalName() );

         if( !urlToUpload.equals( fileManagerUrl ) ) {
            if( manifestUri.startsWith( urlToUpload ) ) {
               String fmManifestUri = fileManagerUrl + manifestUri.substring( urlToUpload.length() );
               logger.trace( "TranslateAliases: " + manifestUri + " -> " + fmManifestUri );
               manifestUri = fmManifestUri;
            }
         }

         // The reference is updated in place, and the method returns this same value.
         reference.setManifestUri( manifestUri );

      } finally {
         if( tempFile != null && tempFile.exists() ) {
            if( !tempFile.delete() ) {
               logger.error( "Ошибка удаления файла: " + tempFile );
            }
         }
      }
      return reference.getManifestUri();
   }

   /**
    * Only the upload address goes through the alias table; originalUri is passed on unchanged.
    */
   public void recover( File fileToSend, String uploadToUrl, String originalUri ) throws IOException {
      fileManagerClient.recover( fileToSend, resolveServerUriAliases( uploadToUrl ), originalUri );
   }
}
