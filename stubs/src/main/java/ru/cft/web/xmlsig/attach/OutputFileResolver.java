// Stand-in for ru.cft.web.xmlsig.attach.OutputFileResolver of the maker's "appmod" library:
// publishes a file and returns the URI under which signatures reference it.
package ru.cft.web.xmlsig.attach;

import java.io.IOException;

public interface OutputFileResolver {
    String post(FileReference reference) throws IOException;
}
