<?xml version="1.0" encoding="UTF-8"?>
<!-- Builds the XDSSubmissionSet from the params document and document_entry.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rim="urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1">
  <xsl:variable name="documentEntry" select="document(/params/documentEntryUri)/rim:ExtrinsicObject"/>
  <xsl:template match="/">
    <rim:RegistryPackage id="SubmissionSet01">
      <rim:Slot name="submissionTime"><rim:ValueList><rim:Value><xsl:value-of select="/params/submissionTime"/></rim:Value></rim:ValueList></rim:Slot>
      <rim:Classification classificationNode="urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd" classifiedObject="SubmissionSet01"/>
      <rim:ExternalIdentifier identificationScheme="urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8" registryObject="SubmissionSet01"
          value="{/params/uniqueId}">
        <rim:Name><rim:LocalizedString value="XDSSubmissionSet.uniqueId"/></rim:Name>
      </rim:ExternalIdentifier>
      <rim:ExternalIdentifier identificationScheme="urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446" registryObject="SubmissionSet01"
          value="{$documentEntry/rim:ExternalIdentifier[@identificationScheme = 'urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427']/@value}">
        <rim:Name><rim:LocalizedString value="XDSSubmissionSet.patientId"/></rim:Name>
      </rim:ExternalIdentifier>
    </rim:RegistryPackage>
  </xsl:template>
</xsl:stylesheet>
