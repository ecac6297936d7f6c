<?xml version="1.0" encoding="UTF-8"?>
<!-- The wiki page's PDF export (PDFPluginAction): the page's HTML, as JTidy's XML, to XSL-FO for FOP. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:param name="baseJSPWikiURL"/>
  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="2cm">
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="12pt"><xsl:value-of select="//title"/></fo:block>
          <xsl:apply-templates select="//body"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
  <xsl:template match="body|p|div|h1|h2|h3|h4|li|pre|table|tr">
    <fo:block space-after="6pt"><xsl:apply-templates/></fo:block>
  </xsl:template>
  <xsl:template match="b|strong"><fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="i|em"><fo:inline font-style="italic"><xsl:apply-templates/></fo:inline></xsl:template>
  <xsl:template match="a[@href]"><fo:basic-link external-destination="url({@href})" color="blue"><xsl:apply-templates/></fo:basic-link></xsl:template>
  <xsl:template match="td|th"><xsl:apply-templates/><xsl:text> </xsl:text></xsl:template>
  <xsl:template match="head|title|script|style"/>
</xsl:stylesheet>
