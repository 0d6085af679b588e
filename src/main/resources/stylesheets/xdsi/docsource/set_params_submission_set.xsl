<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the SubmissionSet generator's params as a params document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="documentEntryUri"/>
  <xsl:param name="uniqueId"/>
  <xsl:param name="submissionTime"/>
  <xsl:template match="/">
    <params>
      <documentEntryUri><xsl:value-of select="$documentEntryUri"/></documentEntryUri>
      <uniqueId><xsl:value-of select="$uniqueId"/></uniqueId>
      <submissionTime><xsl:value-of select="$submissionTime"/></submissionTime>
    </params>
  </xsl:template>
</xsl:stylesheet>
