/*
 * Keeps the document's current attachment in a static single-slot list and moves attachment files
 * between the local disk, the signing UI and a remote file service. A file picked by the user or
 * given by path is posted through a DseFileResolver built from the current TRNMOD. A remote URI is
 * downloaded to a temporary file before it is recorded. Before signing, showConfirmDialog asks the
 * user to confirm the listed URIs, and the list is cleared on refusal. The save and open methods
 * copy an attachment's local file to a chosen or temporary folder, remembering the last folder in
 * SKSJ_CONFIG.CURRENT_FOLDER.
 */
package cft.isd.sksj.xml.signature.formats.appmod;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.tools.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.CopyUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SKSJAttachHandler {
    protected static SKSJLogger logger = new SKSJLogger(SKSJAttachHandler.class);

    /**
     * Shared by every caller, since all state here is static; because every add goes through
     * addAttach, it holds either zero or one token.
     */
    private static List<AttachmentToken> attaches = new ArrayList<>();

    /**
     * Starts empty and is read each time a resolver is built, so setTRNMOD has to be called before
     * addFile posts a file.
     */
    private static String TRNMOD = "";

    public static boolean DISABLE_STRONG_MODE = false;
    
    public static String getTRNMOD() {
        return TRNMOD;
    }
    
    public static void setTRNMOD(String trnmod) {
        TRNMOD = trnmod;
    }
    
   
    // set default folder for attachments to path
    private static void setFolder4Attachments(File path) {
    	
        if (path==null){
            return;
        }
        
    	// The folder remembered is the parent of the chosen file, so the next file or save dialog
    	// opens where the user last worked.
    	String path4attach = path.getParent();

    	String curPath = SKSJ_CONFIG.CURRENT_FOLDER.get();
    	String dir = StringUtils.ensureTrailingSlash(StringUtils.toForwardSlashes(path4attach));
    	
        // The config is written only when the normalised folder differs, so repeated picks in the
        // same folder do not rewrite it.
        if (!curPath.equals(dir)) {
            SKSJ_CONFIG.CURRENT_FOLDER.set(dir);
            logger.trace("save folder for attachments: [%s]", dir);
        }
    }
    
    public static void removeAttaches() {
        attaches.clear();
    }

    public static int getNumberOfAttaches() {
        return attaches.size();
    }

	/**
	 * Returns null rather than an empty array when nothing is attached, so callers must null-check
	 * before iterating.
	 */
	public static AttachmentToken[] getAttaches() {
		
    	if(attaches.size() > 0) {
    		AttachmentToken[] att = new AttachmentToken[attaches.size()];
    		int i = 0;
    		for(AttachmentToken attach : attaches) {
    			att[i] = attach;
    			i++;
    		}
    		
    		return att;
    	}
		
		return null;
	}
    
    public static String getAttachURI(int i) {
        if (0 == attaches.size()) {
            logger.error("attaches list is empty");
            return null;
        }
        if ((i < 0) || i >= attaches.size()) {
            logger.error("wrong attach index [%d]", i);
            return null;
        }
        // The index was range-checked above, so getAttaches() is non-null and has an element at i.
        return getAttaches()[i].getRemoteUri();
    }
    public static String getManifestURI(int i) {
        if (0 == attaches.size()) {
            logger.error("attaches list is empty");
            return null;
        }
        if ((i < 0) || i >= attaches.size()) {
            logger.error("wrong attach index [%d]", i);
            return null;
        }
        return getAttaches()[i].getManifestUri();
    }
    /**
     * Each URI is followed by a newline; with no attachment the result is the empty string, and
     * with one it is that URI plus "\n".
     */
    public static String getAttachesURI() {
    	String res = "";
    		
		for(AttachmentToken attach : attaches) {
			res += attach.getRemoteUri()+"\n";
		}
		return res;
    }

	/**
	 * The original name is taken from the local file's name, so for a downloaded URI it is the
	 * temporary file's name, not the remote name.
	 */
	private static AttachmentToken createAttach(String remoteURI, File file, boolean transformed,String manifestUri) {
        AttachmentToken attach = new AttachmentToken();
        attach.setRemoteUri(remoteURI);
        attach.setOriginalName(file.getName());
        attach.setLocalFile(file);
        attach.setTransformed(transformed);
        attach.setManifestUri(manifestUri);
        if (logger.isTraceEnabled()) {
            logger.trace("attach = [\n    remoteURI: %s,\n    originalName: %s,\n    localFile: %s,\n    transformed: %s,\n    manifestUri: %s,\n]",
                    attach.getRemoteUri(), attach.getOriginalName(), attach.getLocalFile(), attach.isTransformed(), attach.getManifestUri());
        }
        return attach;
    }
    private static void addAttach(AttachmentToken attach) {
    	attaches.clear(); // only one attachment is kept at a time
        attaches.add(attach);
    }

    /**
     * Fails with false on a missing argument but throws when the local file is absent. The local
     * path is stored as the remote URI and remoteURI as the manifest URI.
     */
    public static boolean addLocalAndRemoteURI(String localURI, String remoteURI) throws SKSJException {
        logger.info("Attach local file = [%s], remote URI = [%s]", localURI, remoteURI);
        if (localURI == null || localURI.length() == 0 || remoteURI == null || remoteURI.length() == 0) {
            return false;
        }
        File file = new File(localURI);
        if (!file.exists()) {
            throw new SKSJException.UnexpectedErrorException("File not found");
        }
        addAttach(createAttach(localURI, file, false, remoteURI));
        return true;
    }

    /**
     * A closed dialog is reported as OperationCancelledException, not as false, so callers can
     * tell cancel apart from bad input.
     */
    public static boolean addFile() throws SKSJException {
        SksView view = UIManager.getView();
        File file = view.showFileChooserDialog("", SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (file==null) {
            throw new SKSJException.OperationCancelledException();
        }
        setFolder4Attachments(file);
        return addFile(file.getAbsolutePath());
    }

    /**
     * The file is posted before it is recorded, so if sending fails the previous attachment stays
     * in place. File existence is not checked here; any error surfaces from the post.
     */
    public static boolean addFile(String localURI) throws SKSJException {
        logger.info("Attach local file = [%s]", localURI);
        if (localURI == null || localURI.length() == 0) {
            return false;
        }
        File file = new File(localURI);
        AttachmentToken attach = createAttach(localURI, file, false, null);

        try {
            logger.debug("trying to send file [%s] to [%s]", localURI, TRNMOD);
            getDseFileResolver().post(attach);
        } catch (Throwable ex) {
            logger.error("Failed to send file [%s] to [%s]: %s", localURI, TRNMOD, ex.getMessage());
            // An SKSJException wrapped as the cause is rethrown unwrapped so its specific type
            // reaches the caller; anything else becomes UnexpectedErrorException.
            if (ex.getCause() instanceof SKSJException) {
                throw (SKSJException) ex.getCause();
            }
            ex.printStackTrace();
            throw new SKSJException.UnexpectedErrorException(ex);
        }

        addAttach(attach);

        return true;
    }

    public static boolean addURI(String remoteURI) throws SKSJException {
        logger.info("Attach remote URI = [%s]", remoteURI);
        File localFile = resolveURI(remoteURI);
        if (localFile == null) {
            return false;
        }
        addAttach(createAttach(remoteURI, localFile, false,remoteURI));
        return true;
    }

    /**
     * Returns null only for a null or empty URI; every download or I/O failure, including a
     * malformed URL, is rethrown as UnexpectedErrorException.
     */
    public static File resolveURI(String remoteURI) throws SKSJException {
        logger.debug("resolve URI = [%s]", remoteURI);
        if (remoteURI == null || remoteURI.length() == 0) {
            return null;
        }
        try {
            URL url = new URL(remoteURI);
            URLConnection con = new FileManagerClient().openDownloadConnection(url);
            // Each call creates a new uniquely named temporary file with prefix "dse" and suffix
            // ".att" in the mount's temp directory.
            File localFile = File.createTempFile("dse", ".att", new File(SKSJMount.getTmpDir()));
            logger.trace("create temp file=[%s]", localFile.getName());
            logger.debug("download file from url [%s] -> [%s]", url, localFile.getAbsolutePath());
            CopyUtils.copy(con.getInputStream(), new FileOutputStream(localFile));
            return localFile;
        } catch (Throwable ex) {
            logger.error("Failed to download [%s]: %s", remoteURI, ex.getMessage());
            throw new SKSJException.UnexpectedErrorException(ex);
        }
    }

    /**
     * A new client and resolver are built on every call, so a change to TRNMOD takes effect on the
     * next post.
     */
    public static DseFileResolver getDseFileResolver() {
        FileManagerClient fileManagerClient = new FileManagerClient();
        return new DseFileResolver(fileManagerClient, TRNMOD, new File(SKSJMount.getTmpDir()));
    }

    public static void showConfirmDialog() throws SKSJException {
    	
        // With no attachment no dialog is shown and the method returns normally.
        if(attaches.size() > 0) {
            String msg = String.format(SksLanguage.getBundle().getString("SIGN_FILE"), getAttachesURI());
            Object[] options = {SksLanguage.getBundle().getString("SIGN")};
            // If the user does not confirm, the attachment is dropped before the cancel is thrown,
            // so a later call starts with an empty list.
            if (!SksjView.confirmWarning(msg, options)) {
                removeAttaches();
                throw new SKSJException.OperationCancelledException();
            }
        }
    }
    
    /**
     * Guards the copy targets below by rejecting a name that normalises outside the folder or onto
     * the folder itself. For example, folder "/tmp" with name "../x" gives "/x", which does not
     * start with "/tmp", so an IOException is thrown; an empty name gives "/tmp" itself and is
     * rejected as well.
     */
    private static Path resolveInFolder(String folder, String fileName) throws IOException {
        Path dir = Paths.get(folder).toAbsolutePath().normalize();
        Path target = Paths.get(folder, fileName).toAbsolutePath().normalize();
        if (!target.startsWith(dir) || target.equals(dir)) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return target;
    }

    /**
     * Deletion failure is logged and swallowed, so callers never see an exception from it.
     */
    private static void hardDelete(Path file) {
        try {
            Files.delete(file);
        } catch (IOException e) {
            logger.error("Can't delete temporary file [%s]: %s", file, e.getMessage());
        }
    }

    
    /**
     * Copies without asking, overwriting any file of the same name in destinationPath.
     */
    public static void saveAttachment_XSL(AttachmentToken reference, String destinationPath) throws SKSJException, IOException {
    	
    	File file = reference.getLocalFile();
        String originalFileName = reference.getOriginalName();
        
        if (logger.isDebugEnabled()) {
            logger.debug(">>>> save [%s (%s)] to [%s]", file, originalFileName, destinationPath);
        }

        Path srcFile = file.toPath();
        Path destFile = resolveInFolder(destinationPath, originalFileName);
        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void openAttachment(Path srcFile, String originalFileName, String destinationPath) throws SKSJException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug(">>>> open [%s] from [%s]", originalFileName, destinationPath);
        }

        // The copy is made under the original name so the desktop picks the application by that
        // name's extension, then Desktop opens it.
        Path destFile = resolveInFolder(destinationPath, originalFileName);
        Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);    
        Desktop.getDesktop().open(destFile.toFile());
    }

    public static void saveAttachment(Path srcFile, String originalFileName) throws SKSJException, IOException {
      
        
        SksView view = UIManager.getView();

    	// The dialog suggests the original name inside the last used folder; the user may choose
    	// any other path.
    	File destinationPath = view.showFileSaverDialog(originalFileName, SKSJ_CONFIG.CURRENT_FOLDER.get());
        if (destinationPath==null){
            throw new SKSJException.OperationCancelledException();
        }

    	// The folder is remembered even if the user then declines to overwrite below.
    	setFolder4Attachments(destinationPath);

        if (logger.isDebugEnabled()) {
            logger.debug(">>>> save [%s] to [%s]", originalFileName, destinationPath);
        }
     
        Path destFile = destinationPath.toPath();
        // Only an existing file triggers the confirm; declining throws a cancel and leaves the
        // file untouched.
        if (Files.exists(destFile)) {
            String msg = String.format(SksLanguage.getBundle().getString("REWRITE_FILE"), destinationPath);
            Object[] options = {SksLanguage.getBundle().getString("YES"), SksLanguage.getBundle().getString("NO")};
            if (!SksjView.confirmWarning(msg, options)) {
                throw new SKSJException.OperationCancelledException();
            }
        }
    	Files.copy(srcFile, destFile, StandardCopyOption.REPLACE_EXISTING);     
        
        String msg = String.format(SksLanguage.getBundle().getString("CHECK_SAVED_ATTACHED_FILE"), destinationPath);
        SksjView.showWarning(msg);
    }

    /**
     * The first exception ends the loop, so a cancel in one save dialog skips every later
     * reference; a retVal other than 2 or 4 does nothing.
     */
    public static void saveAttachments(AttachmentToken[] references, int retVal) throws SKSJException, IOException {
        for (AttachmentToken reference: references) {
            File file = reference.getLocalFile();
            String originalFileName = reference.getOriginalName();
            Path fPath = file.toPath();
            logger.debug("saveAttachments references = %s", fPath);
            // 2: open the attachment, 4: save it
            if (2 == retVal){
                try {
                    openAttachment(fPath, originalFileName, SKSJMount.getTmpDir());
                } catch(Throwable ex) {
                    String msg = SksLanguage.getBundle().getString("OPEN_FILE_WRN") + ": " + ex.getMessage();
                    SksjView.showWarning(msg);
                    saveAttachment(fPath, originalFileName);
                }
            } else if (4 == retVal){
                saveAttachment(fPath, originalFileName);
            }
        }
    }
}
