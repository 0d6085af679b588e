<?xml version="1.0" encoding="UTF-8"?>
<!-- Builds the XDSDocumentEntry of the KOS from the params document, sreport.xml and instance.xml. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rim="urn:oasis:names:tc:ebxml-regrep:rim:xsd:2.1"
    xmlns:sr="http://dicom.offis.de/dcmsr" xmlns:dcm="http://dicom.offis.de/dcmtk"
    exclude-result-prefixes="sr dcm">
  <xsl:variable name="report" select="document(/params/sreportUri)/sr:report"/>
  <xsl:variable name="dataSet" select="document(/params/dicomInstanceUri)/dcm:file-format/dcm:data-set"/>
  <xsl:variable name="patient" select="$report/sr:patient"/>
  <xsl:variable name="sourcePatientId" select="concat($patient/sr:id, '^^^&amp;', $report/sr:AssigningAuthorithyLocal, '&amp;ISO')"/>

  <xsl:template name="slot">
    <xsl:param name="name"/>
    <xsl:param name="value"/>
    <rim:Slot name="{$name}"><rim:ValueList><rim:Value><xsl:value-of select="$value"/></rim:Value></rim:ValueList></rim:Slot>
  </xsl:template>

  <xsl:template name="classification">
    <xsl:param name="scheme"/>
    <xsl:param name="code"/>
    <xsl:param name="name"/>
    <xsl:param name="codingScheme"/>
    <rim:Classification classificationScheme="{$scheme}" classifiedObject="DOC01" nodeRepresentation="{$code}">
      <rim:Name><rim:LocalizedString value="{$name}"/></rim:Name>
      <xsl:call-template name="slot">
        <xsl:with-param name="name" select="'codingScheme'"/>
        <xsl:with-param name="value" select="$codingScheme"/>
      </xsl:call-template>
    </rim:Classification>
  </xsl:template>

  <xsl:template match="/">
    <rim:ExtrinsicObject id="DOC01" mimeType="application/dicom" objectType="urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1">
      <xsl:call-template name="slot">
        <xsl:with-param name="name" select="'creationTime'"/>
        <xsl:with-param name="value" select="/params/creationTime"/>
      </xsl:call-template>
      <xsl:call-template name="slot">
        <xsl:with-param name="name" select="'serviceStartTime'"/>
        <xsl:with-param name="value" select="concat($dataSet/dcm:element[@name = 'InstanceCreationDate'], $dataSet/dcm:element[@name = 'InstanceCreationTime'])"/>
      </xsl:call-template>
      <xsl:call-template name="slot">
        <xsl:with-param name="name" select="'sourcePatientId'"/>
        <xsl:with-param name="value" select="$sourcePatientId"/>
      </xsl:call-template>
      <rim:Slot name="sourcePatientInfo">
        <rim:ValueList>
          <rim:Value><xsl:value-of select="concat('PID-3|', $sourcePatientId)"/></rim:Value>
          <xsl:for-each select="$patient/sr:name">
            <rim:Value><xsl:value-of select="concat('PID-5|', sr:last, '^', sr:first, '^', sr:middle, '^', sr:suffix, '^', sr:prefix)"/></rim:Value>
          </xsl:for-each>
          <xsl:for-each select="$patient/sr:birthday">
            <rim:Value><xsl:value-of select="concat('PID-7|', .)"/></rim:Value>
          </xsl:for-each>
          <xsl:for-each select="$patient/sr:sex">
            <rim:Value><xsl:value-of select="concat('PID-8|', .)"/></rim:Value>
          </xsl:for-each>
        </rim:ValueList>
      </rim:Slot>
      <xsl:call-template name="classification">
        <xsl:with-param name="scheme" select="'urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d'"/>
        <xsl:with-param name="code" select="$report/sr:sopclass/@uid"/>
        <xsl:with-param name="name" select="$report/@type"/>
        <xsl:with-param name="codingScheme" select="'1.2.840.10008.2.6.1'"/>
      </xsl:call-template>
      <xsl:call-template name="classification">
        <xsl:with-param name="scheme" select="'urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4'"/>
        <xsl:with-param name="code" select="$dataSet/dcm:element[@name = 'Modality']"/>
        <xsl:with-param name="name" select="$dataSet/dcm:element[@name = 'Modality']"/>
        <xsl:with-param name="codingScheme" select="'DCM'"/>
      </xsl:call-template>
      <rim:ExternalIdentifier identificationScheme="urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427" registryObject="DOC01"
          value="{concat($report/sr:PatientGlobalID, '^^^&amp;', $report/sr:AssigningAuthorithyAD, '&amp;ISO')}">
        <rim:Name><rim:LocalizedString value="XDSDocumentEntry.patientId"/></rim:Name>
      </rim:ExternalIdentifier>
      <rim:ExternalIdentifier identificationScheme="urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab" registryObject="DOC01"
          value="{/params/uniqueId}">
        <rim:Name><rim:LocalizedString value="XDSDocumentEntry.uniqueId"/></rim:Name>
      </rim:ExternalIdentifier>
    </rim:ExtrinsicObject>
  </xsl:template>
</xsl:stylesheet>
