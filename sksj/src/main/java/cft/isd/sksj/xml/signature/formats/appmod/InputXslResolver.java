/*
 * Serves a given XSL string instead of downloading. The first resolve writes the string, encoded
 * as windows-1251, into a random file under the mount's temp folder and caches the resulting
 * reference as the base class does. The instance has no file manager client or URL and never shows
 * the file chooser, so isLocalReference stays false.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;

import com.taltavia.tools.utils.CopyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import ru.cft.web.xmlsig.attach.FileReference;

/** Код возвращает переданный xsl вместо выкачки по ссылке. */
public class InputXslResolver extends DseFileResolver {

   protected static SKSJLogger logger     = new SKSJLogger(DseFileResolver.class);
   private String              xsl;

   public InputXslResolver(String xsl) {
      super(null, null, new File(SKSJMount.getTmpDir()));
      this.xsl = xsl;
   }

   @Override
   public FileReference resolve(String uri) throws IOException {
      logger.info("skip download, raw xsl [%s]", uri);

      if (reference != null) {
         logger.info("reference already resolved");
         return reference;
      }

      // A malformed URI throws here, before any file is written.
      URL url = new URL(uri);
      originalName = getOriginalName(url);
      File localFile = getRandomFile();

      logger.trace("resolve url [%s] -> [%s]", url, localFile.getAbsolutePath());

      try (OutputStream os = new FileOutputStream(localFile)) {
         CopyUtils.copy(new ByteArrayInputStream(xsl.getBytes("windows-1251")), os);
      }

      FileReference reference = new FileReference();
      reference.setFileLink("_NULL_");
      logger.trace("file link [%s]", "_NULL_");
      reference.setManifestUri(uri);
      logger.trace("manifest uri [%s]", uri);
      reference.setOriginalName(originalName);
      logger.trace("original name [%s]", originalName);
      reference.setLocalFile(localFile);
      logger.trace("local file [%s]", localFile);
      reference.setTransformed(false);
      logger.trace("no transformed");

      this.reference = reference;

      return reference;
   }

   /**
    * Being private, this does not replace the base class's lookup: there is no localURI parsing,
    * just the text after the last slash of url.getFile(), which includes any query.
    */
   private String getOriginalName(URL url) {
      return url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
   }
}
