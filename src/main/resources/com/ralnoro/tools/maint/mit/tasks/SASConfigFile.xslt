<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes the SASConfigFile tree (the shape ConfigParser reads, under its SASCONFIG root) back as
  sasv9.cfg text, one option a line: "-name value", "-name", lists as "-name (" or "-name=(" with
  one item a line, wrappers such as SET as "-SET name value", comments as /*...*/.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>

	<xsl:template match="/">
		<xsl:apply-templates select="*/node()"/>
	</xsl:template>

	<xsl:template match="comment()">
		<xsl:text>/*</xsl:text>
		<xsl:value-of select="."/>
		<xsl:text>*/&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="text()">
		<xsl:value-of select="."/>
		<xsl:text>&#10;</xsl:text>
	</xsl:template>

	<!-- A wrapper (SET, insert, ...) holds options rather than a value or a list. -->
	<xsl:template match="*[*][not(@size)]">
		<xsl:for-each select="*">
			<xsl:text>-</xsl:text>
			<xsl:value-of select="name(..)"/>
			<xsl:text> </xsl:text>
			<xsl:apply-templates select="." mode="option"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="*">
		<xsl:text>-</xsl:text>
		<xsl:apply-templates select="." mode="option"/>
	</xsl:template>

	<xsl:template match="*[@size]" mode="option">
		<xsl:value-of select="name()"/>
		<xsl:choose>
			<xsl:when test="@separator = '='">=(</xsl:when>
			<xsl:otherwise> (</xsl:otherwise>
		</xsl:choose>
		<xsl:text>&#10;</xsl:text>
		<xsl:for-each select="*">
			<xsl:text>        </xsl:text>
			<xsl:value-of select="."/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
		<xsl:text>        )&#10;</xsl:text>
	</xsl:template>

	<xsl:template match="*" mode="option">
		<xsl:value-of select="name()"/>
		<xsl:if test="string(.) != ''">
			<xsl:text> </xsl:text>
			<xsl:value-of select="."/>
		</xsl:if>
		<xsl:text>&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
