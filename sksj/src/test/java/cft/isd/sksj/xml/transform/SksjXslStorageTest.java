/*
 * Checks the template storage's hash check. A template written under the storage's XSL subfolder
 * passes checkXsl only with the Base64 SHA-1 digest of its own bytes, given as "SHA-1=" plus the
 * digest. It fails with the digest of other bytes or for a file that is absent. A URIBody that
 * names the template without a hash fails its local check with VerifyHashException.
 */
package cft.isd.sksj.xml.transform;

import com.taltavia.isd.sksj.core.SKSJException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class SksjXslStorageTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkXslComparesStoredTemplateWithHash() throws Exception {
        Path base = tmp.getRoot().toPath();
        // Roots the storage at the temporary folder, so getXslSubDirName and getPath below refer
        // to where the test writes the template.
        SksjXslStorage.initialize(base.toString());
        byte[] xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"/>".getBytes("UTF-8");
        Files.createDirectories(base.resolve(SksjXslStorage.getXslSubDirName()));
        Files.write(base.resolve(SksjXslStorage.getXslSubDirName()).resolve("pay.xsl"), xsl);
        // The expected value is taken over exactly the bytes written to pay.xsl, so changing the
        // template text changes the hash it must match.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(xsl));
        String other = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("x".getBytes()));

        assertTrue(SksjXslStorage.checkXsl("pay.xsl", "SHA-1=" + hash));
        assertFalse(SksjXslStorage.checkXsl("pay.xsl", "SHA-1=" + other));
        assertFalse(SksjXslStorage.checkXsl("absent.xsl", "SHA-1=" + hash));
        // a stored template named without its hash fails the hash check
        assertThrows(SKSJException.VerifyHashException.class, () -> URIBody.create("pay.xsl", null).checkLocalXSLFile(SksjXslStorage.getPath()));
    }
}
