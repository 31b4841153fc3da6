/*
 * Turns an xsl template reference into a full path or URL (xslFile), a bare file name, digest info
 * and a local/remote flag, then checks a file of that name in the template storage directory
 * against the digest. parseURI builds an instance from a "name?algorithm=hash" string and create
 * builds one from a name and separate hash info. checkLocalXSLFile hands the file to verifyHash,
 * which reads it through readFile, digests it with MessageDigest and compares the Base64 result.
 * SksjXslStorage reads the public fields isLocal, xslFile and fileName directly.
 */
package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJLogger;

import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.isd.tools.util.DigestInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public
class URIBody
{

    private static final SKSJLogger logger = new SKSJLogger(URIBody.class);

    /**
     * Stays null when the no-argument constructor is used; checkLocalXSLFile then rejects any
     * existing file.
     */
    public	DigestInfo digestInfo;
    public	String     xslFile;
    public	String     fileName;
    /**
     * Defaults to true, so instances from parseURI(null) or create count as local.
     */
    public  boolean    isLocal = true;

    private URIBody() {
    }

    private URIBody(String xslFile, String fileName, DigestInfo digestInfo, boolean isLocal)
            throws SKSJException
    {
            this.xslFile    = xslFile;
            this.fileName   = fileName;
            this.digestInfo = digestInfo;
            this.isLocal    = isLocal;
    }


    public static URIBody parseURI(String uri)
            throws SKSJException
    {
        if (uri == null) {
            // Every field except isLocal stays null here.
            return	new URIBody();
        }

        String hash = null;
        String hashType = null;
        String xslFile = null;
        String fileName = null;
        boolean isLocal = true;

        // With more than one "?", no case matches, so xslFile, fileName and the hash parts all
        // stay null and isLocal stays true.
        String[] args = uri.split("\\?");
        int N = args.length;
        switch (N) {
            case 2: {
                String s = args[1];
                // Without "=", the algorithm and digest stay null, and verifyHash later returns
                // false for them.
                int index = s.indexOf("=");
                if (index != -1) {      // без "=" хэша нет
                    hashType = s.substring(0, index);
                    // Splits at the first "=" only, so Base64 padding survives:
                    // "a.xsl?SHA-256=q1w==" gives algorithm "SHA-256" and digest "q1w==".
                    hash = s.substring(index+1);
                }
            }
            // после разбора хэша разбирается имя файла
            case 1: {
                xslFile = args[0];
                // Only the http: and https: prefixes mark a template as remote, so "dir/a.xsl" is
                // local.
                isLocal = !(xslFile.startsWith("http:") || xslFile.startsWith("https:"));
                // Only the text after the last "/" is kept, so a remote template is looked up in
                // local storage by its bare name.
                int index = xslFile.lastIndexOf("/");
                if (index == -1)
                    fileName = xslFile;
                else
                    fileName = xslFile.substring(index+1);
                break;
            }
        }
        return	new URIBody(xslFile, fileName, new DigestInfo(hashType, hash), isLocal);
    }

    public static URIBody create(String fileName, String hashInfo)
            throws SKSJException
    {
        // With no hash info, only fileName is set and digestInfo stays null, so checkLocalXSLFile
        // can never accept the file.
        if (hashInfo == null) {
            URIBody	bURI = new URIBody();
                bURI.fileName = fileName;
                return	bURI;
        }
        else {
            return new URIBody(null, fileName, DigestInfo.create(hashInfo), true);
        }
    }

    @Override
    public String toString() {
        return	"{\n" +
                String.format("xsl = [%s]\n", xslFile) +
                String.format("digest info = [%s]\n", digestInfo) +
                String.format("file name = [%s]\n", fileName) +
                String.format("is local xsl ? [%s]\n", isLocal) +
                "}";
    }


    /**
     * Overwrites any existing destination file; every IOException is reported as
     * AccessDeniedException.
     */
    private static void writeBytesToFile(byte[] bytes, Path destFile)
            throws SKSJException
    {
        try (InputStream is = new ByteArrayInputStream(bytes)) {
            Files.copy(is, destFile, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new SKSJException.AccessDeniedException(e);
        }
    }


    /**
     * Returns the file only if it exists and its digest matches. A missing file throws
     * FileNotFoundException with the absolute path, and a present file with null or mismatching
     * digest info throws VerifyHashException; for remote URIs SksjXslStorage answers either one by
     * downloading a signature.
     */
    public File checkLocalXSLFile(String xslStoragePath)
            throws SKSJException
    {
        Path localFile = Paths.get(xslStoragePath, fileName);
        File file = localFile.toFile();

        if (file.exists()) {
            logger.info("local xsl file [%s] was found", localFile);
            if (digestInfo != null && verifyHash(digestInfo.getAlgorithm(), digestInfo.getDigest(), file))
                return	file;					// файл корректен
            else
                throw new SKSJException.VerifyHashException(file.getName());
        }
        else {
            logger.info("local xsl file [%s] was not found", localFile);
            throw new SKSJException.FileNotFoundException(file.getAbsolutePath());
        }
    }

    /**
     * hashType must be a MessageDigest algorithm name, and hash must be the Base64 digest; the
     * comparison is an exact string match, so a hex digest never matches.
     */
    private static boolean verifyHash(String hashType, String hash, File file)
    {
        if (hashType == null || hash == null) {
            logger.error("Some of the arguments is null");
            return	false;
        }

        byte[]	bytes;

        try {
            bytes = readFile(file);
        }
        catch (IOException ex) {
            logger.error("Ошибка открытия [%s]: %s", file.toString(), ex.getMessage());
            return	false;
        }

        String localHash;
        try {
            MessageDigest md = MessageDigest.getInstance(hashType);
            md.update(bytes);
            byte[] digest = md.digest();
            localHash = Base64.getEncoder().encodeToString(digest);
        }
        catch (NoSuchAlgorithmException ex) {
            logger.error(ex.getMessage());
            return	false;
        }

        if (hash.equals(localHash)) {
            logger.info("hash of local xsl=[%s] match with transmitted [%s]", localHash, hash);

            return true;
        }
        else {
            logger.error("hash of local xsl=[%s] don't match with transmitted=[%s]", localHash, hash);

            return false;
        }
    }


    /**
     * The buffer size comes from file.length() cast to int. The loop repeats because one read may
     * return fewer bytes than asked for, and a stream that ends early makes the method throw.
     */
    private static byte[] readFile(File file)
            throws	IOException
    {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead;
        while ((offset < bytes.length) && (((numRead = is.read(bytes, offset, bytes.length-offset)) >= 0))) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();

        return	bytes;
    }

}
