<?xml version="1.0" encoding="UTF-8"?>
<!-- One test: AnalysisXMLReader's sessions/tova XML to XSL-FO. Charts are written as c:chart
     elements, which xml.Filters turns into SVG. compare.xsl imports this sheet. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:c="urn:report:chart">

<xsl:output method="xml" indent="no"/>

<xsl:template match="/sessions">
	<fo:root font-family="Helvetica" font-size="9pt">
		<xsl:call-template name="masters"/>
		<xsl:apply-templates select="tova"/>
	</fo:root>
</xsl:template>

<xsl:template name="masters">
	<fo:layout-master-set>
		<fo:simple-page-master master-name="page" page-width="8.5in" page-height="11in"
				margin="0.5in 0.6in">
			<fo:region-body margin-top="0.4in" margin-bottom="0.4in"/>
			<fo:region-before extent="0.3in"/>
			<fo:region-after extent="0.3in"/>
		</fo:simple-page-master>
	</fo:layout-master-set>
</xsl:template>

<xsl:template name="footer">
	<fo:static-content flow-name="xsl-region-after">
		<fo:block font-size="7pt" border-top="0.5pt solid black" padding-top="2pt"
				text-align-last="justify">Report of <xsl:value-of
				select="/sessions/@report-date"/>&#160;<xsl:value-of
				select="/sessions/@report-time"/>, version <xsl:value-of
				select="/sessions/@version"/>, serial <xsl:value-of
				select="/sessions/@serial"/><fo:leader/>Page <fo:page-number/></fo:block>
	</fo:static-content>
</xsl:template>

<xsl:template match="tova">
	<fo:page-sequence master-reference="page" initial-page-number="1">
		<fo:static-content flow-name="xsl-region-before">
			<fo:block font-size="8pt" border-bottom="0.5pt solid black"
					text-align-last="justify"><xsl:value-of select="@type"/> Report:
				<xsl:value-of select="@name"/> (ID <xsl:value-of select="@subjectid"/>),
				session <xsl:value-of select="@session"/><fo:leader/><xsl:value-of
				select="@test-date"/>&#160;<xsl:value-of select="@test-time"/></fo:block>
		</fo:static-content>
		<xsl:call-template name="footer"/>
		<fo:flow flow-name="xsl-region-body">
			<fo:block font-size="16pt" font-weight="bold" space-after="8pt">
				<xsl:value-of select="@type"/> Test Report</fo:block>
			<fo:table table-layout="fixed" width="100%">
				<fo:table-column column-width="18%"/>
				<fo:table-column column-width="32%"/>
				<fo:table-column column-width="18%"/>
				<fo:table-column column-width="32%"/>
				<fo:table-body>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Name'"/>
						<xsl:with-param name="av" select="string(@name)"/>
						<xsl:with-param name="b" select="'Test date'"/>
						<xsl:with-param name="bv" select="concat(@test-date, ' ', @test-time)"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Subject ID'"/>
						<xsl:with-param name="av" select="string(@subjectid)"/>
						<xsl:with-param name="b" select="'Session'"/>
						<xsl:with-param name="bv" select="@session"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Gender'"/>
						<xsl:with-param name="av" select="string(@gender)"/>
						<xsl:with-param name="b" select="'Test type'"/>
						<xsl:with-param name="bv" select="concat(@type, ', format ', @format)"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Birth date'"/>
						<xsl:with-param name="av" select="string(@birth-date)"/>
						<xsl:with-param name="b" select="'Timing (ms)'"/>
						<xsl:with-param name="bv" select="concat('ISI ', @isi, ', on ', @on-time,
							', off ', @off-time, ', anticipatory &lt; ', @anticipatory-time)"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Age at test'"/>
						<xsl:with-param name="av" select="string(@age)"/>
						<xsl:with-param name="b" select="'Tester'"/>
						<xsl:with-param name="bv" select="@tester"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Weight / height'"/>
						<xsl:with-param name="av" select="concat(format-number(@weight, '0.#'),
							' kg / ', format-number(@height, '0.#'), ' cm')"/>
						<xsl:with-param name="b" select="'Device'"/>
						<xsl:with-param name="bv" select="concat('version ', @version, ', serial ', @serial)"/>
					</xsl:call-template>
					<xsl:call-template name="info2">
						<xsl:with-param name="a" select="'Medications'"/>
						<xsl:with-param name="av">
							<xsl:apply-templates select="medication"/>
							<xsl:if test="not(medication)">None</xsl:if>
						</xsl:with-param>
						<xsl:with-param name="b" select="'Comments'"/>
						<xsl:with-param name="bv" select="@comments"/>
					</xsl:call-template>
				</fo:table-body>
			</fo:table>
			<xsl:if test="@usable != 'true'">
				<fo:block space-before="6pt" color="red" font-weight="bold">This test does not
					meet the conditions of the normative studies; its scores cannot be
					interpreted.</fo:block>
			</xsl:if>
			<xsl:apply-templates select="header | note"/>
			<fo:block break-before="page" font-size="12pt" font-weight="bold"
					space-after="6pt">Comparison to the Normative Sample</fo:block>
			<xsl:call-template name="statistics"/>
			<fo:block space-before="14pt" text-align="center">
				<xsl:call-template name="chart"/>
			</fo:block>
			<fo:block font-size="7pt" space-before="4pt">Standard score = 100 + 15 z, where z
				compares the subject with the normative sample for age and gender and is
				negative when performance is worse than the norm.</fo:block>
		</fo:flow>
	</fo:page-sequence>
</xsl:template>

<xsl:template name="info2">
	<xsl:param name="a"/><xsl:param name="av"/><xsl:param name="b"/><xsl:param name="bv"/>
	<fo:table-row>
		<fo:table-cell padding="1pt"><fo:block font-weight="bold"><xsl:value-of
			select="$a"/></fo:block></fo:table-cell>
		<fo:table-cell padding="1pt"><fo:block><xsl:copy-of select="$av"/></fo:block></fo:table-cell>
		<fo:table-cell padding="1pt"><fo:block font-weight="bold"><xsl:value-of
			select="$b"/></fo:block></fo:table-cell>
		<fo:table-cell padding="1pt"><fo:block><xsl:value-of select="$bv"/></fo:block></fo:table-cell>
	</fo:table-row>
</xsl:template>

<xsl:template match="medication">
	<fo:block><xsl:value-of select="."/>: <xsl:value-of select="@dosage"/> mg,
		interval <xsl:value-of select="@interval"/> h</fo:block>
</xsl:template>

<!-- Interpretation: headers carry their result in its color; a header with neither result nor
     notes of its class has nothing to show, nor has the norm header of an aborted test, whose
     norms were never checked. -->
<xsl:template match="header">
	<xsl:if test="(@result or ../note[@class = current()/@class]) and not(@class = 'norm'
			and ../header[@class = 'validity']/@result = 'Aborted')">
		<fo:block font-size="11pt" font-weight="bold" space-before="10pt" space-after="2pt"
				border-bottom="0.5pt solid gray" keep-with-next="always">
			<xsl:value-of select="."/>
			<xsl:if test="@result">: <fo:inline color="{@color}"><xsl:value-of
				select="@result"/></fo:inline></xsl:if>
		</fo:block>
	</xsl:if>
</xsl:template>

<xsl:template match="note">
	<fo:block space-before="4pt" text-align="justify">
		<xsl:if test="@lead">
			<fo:inline font-weight="bold">
				<xsl:attribute name="color"><xsl:choose>
					<xsl:when test="starts-with(@lead, 'WARNING')">red</xsl:when>
					<xsl:otherwise>orange</xsl:otherwise>
				</xsl:choose></xsl:attribute>
				<xsl:value-of select="@lead"/>
			</fo:inline>
		</xsl:if>
		<xsl:value-of select="."/>
	</fo:block>
</xsl:template>

<!-- Statistics per group, with norms, z scores and standard scores, in the reader's order. -->
<xsl:template name="statistics">
	<fo:table table-layout="fixed" width="100%" font-size="8pt" border-bottom="0.5pt solid black">
		<fo:table-column column-width="2in"/>
		<fo:table-column column-width="0.45in"/>
		<xsl:for-each select="validity/group">
			<fo:table-column column-width="proportional-column-width(1)"/>
		</xsl:for-each>
		<fo:table-header font-weight="bold">
			<fo:table-row border-bottom="0.5pt solid black">
				<fo:table-cell><fo:block>Measure</fo:block></fo:table-cell>
				<fo:table-cell><fo:block>Units</fo:block></fo:table-cell>
				<xsl:for-each select="validity/group">
					<fo:table-cell text-align="right"><fo:block><xsl:value-of
						select="@name"/></fo:block></fo:table-cell>
				</xsl:for-each>
			</fo:table-row>
		</fo:table-header>
		<fo:table-body>
			<fo:table-row>
				<fo:table-cell><fo:block>Valid</fo:block></fo:table-cell>
				<fo:table-cell><fo:block/></fo:table-cell>
				<xsl:for-each select="validity/group">
					<fo:table-cell text-align="right"><fo:block><xsl:choose>
						<xsl:when test="@usable != 'true'">Not usable</xsl:when>
						<xsl:when test="@valid = 'true'">Yes</xsl:when>
						<xsl:otherwise>No</xsl:otherwise>
					</xsl:choose></fo:block></fo:table-cell>
				</xsl:for-each>
			</fo:table-row>
			<xsl:apply-templates select="statistics | zscore" mode="row"/>
		</fo:table-body>
	</fo:table>
</xsl:template>

<xsl:template match="statistics" mode="row">
	<fo:table-row border-top="0.25pt solid #bbbbbb">
		<xsl:if test="starts-with(@name, ' ')"><xsl:attribute name="border-top">none</xsl:attribute></xsl:if>
		<xsl:call-template name="label"/>
		<fo:table-cell><fo:block><xsl:value-of select="@units"/></fo:block></fo:table-cell>
		<xsl:for-each select="group">
			<fo:table-cell text-align="right"><fo:block>
				<xsl:call-template name="num"/>
				<xsl:if test="@ratio"> / <xsl:value-of select="@ratio"/></xsl:if>
			</fo:block></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
	<!-- The norms of a statistic ("Response Time Mean", ...) follow its row. -->
	<xsl:apply-templates select="../norm[starts-with(@name, concat(current()/@name, ' '))]" mode="row"/>
</xsl:template>

<xsl:template match="norm" mode="row">
	<fo:table-row font-style="italic" color="#555555">
		<fo:table-cell padding-left="8pt"><fo:block><xsl:choose>
			<xsl:when test="contains(@name, 'StdDev')">Norm SD</xsl:when>
			<xsl:otherwise>Norm mean</xsl:otherwise></xsl:choose></fo:block></fo:table-cell>
		<fo:table-cell><fo:block/></fo:table-cell>
		<xsl:for-each select="group">
			<fo:table-cell text-align="right"><fo:block><xsl:call-template
				name="num"/></fo:block></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
</xsl:template>

<xsl:template match="zscore" mode="row">
	<fo:table-row font-style="italic">
		<fo:table-cell padding-left="8pt"><fo:block>Z score</fo:block></fo:table-cell>
		<fo:table-cell><fo:block/></fo:table-cell>
		<xsl:for-each select="group">
			<fo:table-cell text-align="right"><fo:block><xsl:call-template
				name="num"/></fo:block></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
	<fo:table-row font-weight="bold">
		<fo:table-cell padding-left="8pt"><fo:block>Standard score</fo:block></fo:table-cell>
		<fo:table-cell><fo:block/></fo:table-cell>
		<xsl:for-each select="group">
			<fo:table-cell text-align="right"><xsl:call-template name="ss"/></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
</xsl:template>

<xsl:template name="label">
	<fo:table-cell>
		<xsl:if test="starts-with(@name, ' ')"><xsl:attribute
			name="padding-left">8pt</xsl:attribute></xsl:if>
		<fo:block><xsl:value-of select="normalize-space(@name)"/></fo:block>
	</fo:table-cell>
</xsl:template>

<!-- The value attribute of the context group; numbers the reader wrote as NaN or Infinity show
     as a dash. -->
<xsl:template name="num">
	<xsl:param name="v" select="@value"/>
	<xsl:choose>
		<xsl:when test="not($v) or $v = 'NaN' or contains($v, 'Infinity')">-</xsl:when>
		<xsl:when test="string(number($v)) = 'NaN'"><xsl:value-of select="$v"/></xsl:when>
		<xsl:otherwise><xsl:value-of select="format-number($v, '#,##0.##')"/></xsl:otherwise>
	</xsl:choose>
</xsl:template>

<!-- Standard score block of a zscore group: borderline (z < -1) orange, abnormal (z < -1.333)
     red, as Interpretation rates them. -->
<xsl:template name="ss">
	<fo:block>
		<xsl:choose>
			<xsl:when test="@value &lt; -1.333"><xsl:attribute name="color">red</xsl:attribute></xsl:when>
			<xsl:when test="@value &lt; -1"><xsl:attribute name="color">orange</xsl:attribute></xsl:when>
		</xsl:choose>
		<xsl:choose>
			<xsl:when test="string(number(@value)) = 'NaN'">-</xsl:when>
			<xsl:otherwise><xsl:value-of select="round(100 + 15 * @value)"/></xsl:otherwise>
		</xsl:choose>
	</fo:block>
</xsl:template>

<xsl:template name="chart">
	<c:chart width="510" height="230" min="40" max="130" step="10"
			title="Standard Scores by Group">
		<c:line value="85" label="Borderline"/>
		<c:line value="80" label="Not normal"/>
		<xsl:for-each select="zscore">
			<c:series name="{@name}">
				<xsl:for-each select="group">
					<c:point label="{@name}" value="{100 + 15 * @value}"/>
				</xsl:for-each>
			</c:series>
		</xsl:for-each>
	</c:chart>
</xsl:template>

</xsl:stylesheet>
