// Stand-in for ru.cft.web.xmlsig.attach.InputFileResolver of the maker's "appmod" library:
// finds the file a signature reference URI names (VerifyMS digests it).
package ru.cft.web.xmlsig.attach;

import java.io.IOException;

public interface InputFileResolver {
    FileReference resolve(String uri) throws IOException;
}
