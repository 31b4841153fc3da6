// Stand-in for ru.cft.web.xmlsig.attach.FileReference of the maker's "appmod" XML-signature library:
// a file referenced from a signed document (local copy, the URI written in the signature).
package ru.cft.web.xmlsig.attach;

import java.io.File;

public class FileReference {
    protected String fileLink;
    protected String originalName;
    protected String manifestUri;
    protected File localFile;
    protected String remoteUri;
    protected boolean transformed;

    public String getFileLink() { return fileLink; }
    public void setFileLink(String fileLink) { this.fileLink = fileLink; }
    public String getOriginalName() { return originalName; }
    public void setOriginalName(String originalName) { this.originalName = originalName; }
    public String getManifestUri() { return manifestUri; }
    public void setManifestUri(String manifestUri) { this.manifestUri = manifestUri; }
    public File getLocalFile() { return localFile; }
    public void setLocalFile(File localFile) { this.localFile = localFile; }
    public String getRemoteUri() { return remoteUri; }
    public void setRemoteUri(String remoteUri) { this.remoteUri = remoteUri; }
    public boolean isTransformed() { return transformed; }
    public void setTransformed(boolean transformed) { this.transformed = transformed; }
}
