/*
 * Models one file attached to a signed document: it derives a display name and folder from the
 * file's URI, fetches a local copy, checks its digest and lets the user open or save it. getName
 * and getLocation rebuild name and folder on every call. open and save go through resolveWithView,
 * which fetches and checks the file and shows any error as a warning. errMsg and skipView carry a
 * failed fetch or digest check from resolve into open and save.
 */
package cft.isd.sksj.signature;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AttachmentInfo;

import com.taltavia.xml.dsig.DigestMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;

import ru.cft.web.xmlsig.attach.FileReference;

public class AttachmentToken extends FileReference implements AttachmentInfo {
    private String name;
    private String location;
    private String digestAlg;
    private String digestValue;
    /**
     * Stays empty until resolve fails; once set it is never cleared, so later open or save calls
     * only repeat the warning.
     */
    private String errMsg = "";
    /**
     * Set when the digest check fails or cannot be done, which blocks open and save even though a
     * local file exists.
     */
    private boolean skipView;
    private static SKSJLogger logger = new SKSJLogger(AttachmentToken.class);

    public void setDigestAlg(String digestAlg) {
        this.digestAlg = digestAlg;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    public AttachmentToken() {
    }

    /**
     * Copies the fields of an existing reference; a null argument leaves every field at its
     * default.
     */
    public AttachmentToken(FileReference fileReference) {
        if (fileReference == null) {
            return;
        }

        this.fileLink = fileReference.getFileLink();
        this.originalName = fileReference.getOriginalName();
        this.manifestUri = fileReference.getManifestUri();
        this.localFile = fileReference.getLocalFile();
        this.remoteUri = fileReference.getRemoteUri();
        this.transformed = fileReference.isTransformed();
     }

    /**
     * Prefers remoteUri, then manifestUri; if that value equals the local file's path, the local
     * path is used. For a URL with a query, name is the localURI parameter and location is the
     * text before '?', e.g. file:/d/a.bin?localURI=rep.pdf&x=1 gives rep.pdf and file:/d/a.bin.
     */
    private void build() {
        if (remoteUri == null && manifestUri == null) {
            return;
        }

        String _localFile = localFile == null ? "" : localFile.toString();
        String _remoteUri = remoteUri == null ? manifestUri : remoteUri;
        String uri = Objects.equals(_remoteUri, _localFile) ? localFile.toString(): _remoteUri;

        String originalName = "";
        String filePath = "";

        try {
            URL url = new URL(uri);
            String query = url.getQuery();
            if (query != null) {
                // Puts each key=value pair on its own line so Properties can read every parameter.
                query = query.replace('&','\n');
                Properties p = new Properties();
                p.load(new ByteArrayInputStream(query.getBytes()));
                originalName = URLDecoder.decode(p.getProperty("localURI", ""), "windows-1251");
                filePath = uri.substring(0, uri.indexOf("?"));
            }
        } catch (IOException ignored) {
            // not a valid URL, properties not loaded
        }

        // Reached when the string is not a URL or has no query or no localURI; name and parent
        // folder then come from treating it as a file path.
        if (originalName == null || originalName.length() == 0) {
            File f = new File(uri);
            originalName = f.getName();
            File parent = f.getParentFile();
            filePath = parent == null ? "" : parent.getPath();
        }

        this.name = originalName;
        this.location = filePath;
    }

    public String getName() {
        build();
        return name;
    }

    public String getLocation() {
        build();
        return location;
    }

    /**
     * Does work only once: after a local file is set, or when there is no remote URI, later calls
     * return at once.
     */
    public void resolve() {
        if (localFile == null && remoteUri != null) {
            try {
                localFile = SKSJAttachHandler.resolveURI(remoteUri);
                setRemoteUri(remoteUri);
                setOriginalName(localFile.getName());
                setLocalFile(localFile);
                setTransformed(false);
                setManifestUri(remoteUri);
            } catch (Exception e) {
                errMsg = SksLanguage.getBundle().getString("err_access_attach_file");
                logger.error(errMsg + ": " + e.getMessage());
                return;
            }

            // With a declared algorithm, the Base64 digest of the whole file must equal the
            // declared value; a mismatch or a failure to compute it marks the token as not
            // viewable.
            if (localFile != null && digestAlg != null) {
                try {
                    DigestMethod md = DigestMethod.getInstance(digestAlg);
                    md.write(Files.readAllBytes(localFile.toPath()));
                    final byte[] digest = md.getDigest();
                    final String digestCalc = Base64.getEncoder().encodeToString(digest);

                    if (!digestValue.equals(digestCalc)) {
                        errMsg = SksLanguage.getBundle().getString("err_hash_mismatch");
                        logger.error("Hash mismatch, declared " + digestValue + ", calculated " + digestCalc);
                        skipView = true;
                    }
                } catch (Exception e) {
                    errMsg = SksLanguage.getBundle().getString("err_hash_not_verified");
                    logger.error(errMsg + ": " + e.getMessage());
                    skipView = true;
                }
            }
        }
    }

    /**
     * An earlier error is shown again without a new fetch attempt.
     */
    private void resolveWithView() {
        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
            return;
        }

        resolve();

        if (!"".equals(errMsg)) {
            SksjView.showWarning(errMsg);
        }
    }

    /**
     * Opens the local copy under the name from the last build; if opening throws, the user is
     * warned and the file is offered for saving instead.
     */
    public void open() {
        resolveWithView();

        try {
            if (localFile != null && !skipView) {
                SKSJAttachHandler.openAttachment(localFile.toPath(), name, SKSJMount.getTmpDir());
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
            save0();
        }
    }

    public void save() {
        resolveWithView();
        save0();
    }

    private void save0() {
        try {
            if (localFile != null && !skipView) {
                SKSJAttachHandler.saveAttachment(localFile.toPath(), name);
            }
        } catch (Throwable ex) {
            String msg = SksLanguage.getBundle().getString("SAVE_FILE_WRN") + ": " + ex.getMessage();
            logger.error("dialog: " + msg);
            SksjView.showWarning(msg);
        }
    }
}
