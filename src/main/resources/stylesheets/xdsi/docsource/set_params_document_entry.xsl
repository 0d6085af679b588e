<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the DocumentEntry generator's params as a params document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="dicomInstanceUri"/>
  <xsl:param name="sreportUri"/>
  <xsl:param name="uniqueId"/>
  <xsl:param name="creationTime"/>
  <xsl:template match="/">
    <params>
      <dicomInstanceUri><xsl:value-of select="$dicomInstanceUri"/></dicomInstanceUri>
      <sreportUri><xsl:value-of select="$sreportUri"/></sreportUri>
      <uniqueId><xsl:value-of select="$uniqueId"/></uniqueId>
      <creationTime><xsl:value-of select="$creationTime"/></creationTime>
    </params>
  </xsl:template>
</xsl:stylesheet>
