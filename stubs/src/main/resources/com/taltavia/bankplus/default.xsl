<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in (see README): default stylesheet, shows any document's elements and their text as HTML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:strip-space elements="*"/>
    <xsl:template match="/">
        <html><body><ul><xsl:apply-templates/></ul></body></html>
    </xsl:template>
    <xsl:template match="*">
        <li><b><xsl:value-of select="local-name()"/></b><xsl:text> </xsl:text>
            <xsl:apply-templates select="text()"/>
            <xsl:if test="*"><ul><xsl:apply-templates select="*"/></ul></xsl:if>
        </li>
    </xsl:template>
</xsl:stylesheet>
