<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the SubmissionRequest generator's params as a params document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="submissionSetUri"/>
  <xsl:param name="documentEntryUri"/>
  <xsl:template match="/">
    <params>
      <submissionSetUri><xsl:value-of select="$submissionSetUri"/></submissionSetUri>
      <documentEntryUri><xsl:value-of select="$documentEntryUri"/></documentEntryUri>
    </params>
  </xsl:template>
</xsl:stylesheet>
