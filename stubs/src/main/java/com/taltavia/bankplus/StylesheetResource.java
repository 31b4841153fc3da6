/*
 * Stand-in for the maker's library class com.taltavia.bankplus.StylesheetResource (see README): a resource of
 * the stylesheet set beside it (stylesheets.properties, default.xsl); names are resolved as by Class.getResourceAsStream.
 */
package com.taltavia.bankplus;

import java.io.InputStream;

public class StylesheetResource {
    private final String name;

    public StylesheetResource(String name) {
        this.name = name;
    }

    public InputStream getAsStream() {
        return StylesheetResource.class.getResourceAsStream(name);
    }
}
