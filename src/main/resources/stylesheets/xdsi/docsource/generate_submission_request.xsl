<?xml version="1.0" encoding="UTF-8"?>
<!-- Builds the SubmitObjectsRequest: the submission set, the document entry and their HasMember Association. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rs="urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1"
    xmlns:rim="urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1">
  <xsl:template match="/">
    <xsl:variable name="submissionSet" select="document(/params/submissionSetUri)/rim:RegistryPackage"/>
    <xsl:variable name="documentEntry" select="document(/params/documentEntryUri)/rim:ExtrinsicObject"/>
    <rs:SubmitObjectsRequest>
      <rim:LeafRegistryObjectList>
        <xsl:copy-of select="$submissionSet"/>
        <xsl:copy-of select="$documentEntry"/>
        <rim:Association associationType="HasMember" sourceObject="{$submissionSet/@id}" targetObject="{$documentEntry/@id}">
          <rim:Slot name="SubmissionSetStatus"><rim:ValueList><rim:Value>Original</rim:Value></rim:ValueList></rim:Slot>
        </rim:Association>
      </rim:LeafRegistryObjectList>
    </rs:SubmitObjectsRequest>
  </xsl:template>
</xsl:stylesheet>
