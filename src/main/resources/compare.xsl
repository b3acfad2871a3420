<?xml version="1.0" encoding="UTF-8"?>
<!-- Several tests side by side: one column per tova element, whole-test (last group) results
     and standard scores per group. Shares templates with report.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:c="urn:report:chart">

<xsl:import href="report.xsl"/>

<xsl:variable name="first" select="/sessions/tova[1]"/>

<xsl:template match="/sessions">
	<fo:root font-family="Helvetica" font-size="8pt">
		<xsl:call-template name="masters"/>
		<fo:page-sequence master-reference="page">
			<xsl:call-template name="footer"/>
			<fo:flow flow-name="xsl-region-body">
				<fo:block font-size="16pt" font-weight="bold" space-after="8pt">Test
					Comparison</fo:block>
				<fo:table table-layout="fixed" width="100%">
					<fo:table-column column-width="1.7in"/>
					<xsl:for-each select="tova">
						<fo:table-column column-width="proportional-column-width(1)"/>
					</xsl:for-each>
					<fo:table-header font-weight="bold">
						<fo:table-row border-bottom="0.5pt solid black">
							<fo:table-cell><fo:block/></fo:table-cell>
							<xsl:for-each select="tova">
								<fo:table-cell text-align="right"><fo:block>Test <xsl:value-of
									select="position()"/></fo:block></fo:table-cell>
							</xsl:for-each>
						</fo:table-row>
					</fo:table-header>
					<fo:table-body>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Name'"/>
							<xsl:with-param name="a" select="'name'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Subject ID'"/>
							<xsl:with-param name="a" select="'subjectid'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Session'"/>
							<xsl:with-param name="a" select="'session'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Test date'"/>
							<xsl:with-param name="a" select="'test-date'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Test time'"/>
							<xsl:with-param name="a" select="'test-time'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Age at test'"/>
							<xsl:with-param name="a" select="'age'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Test type'"/>
							<xsl:with-param name="a" select="'type'"/></xsl:call-template>
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Format'"/>
							<xsl:with-param name="a" select="'format'"/></xsl:call-template>
						<fo:table-row>
							<fo:table-cell><fo:block font-weight="bold">Medications</fo:block></fo:table-cell>
							<xsl:for-each select="tova">
								<fo:table-cell text-align="right"><fo:block><xsl:for-each
									select="medication"><fo:block><xsl:value-of select="."/>
									<xsl:value-of select="concat(' ', @dosage)"/> mg</fo:block></xsl:for-each>
									<xsl:if test="not(medication)">None</xsl:if></fo:block></fo:table-cell>
							</xsl:for-each>
						</fo:table-row>
						<xsl:call-template name="result"><xsl:with-param name="k" select="'validity'"/>
							<xsl:with-param name="l" select="'Validity'"/></xsl:call-template>
						<xsl:call-template name="result"><xsl:with-param name="k" select="'norm'"/>
							<xsl:with-param name="l" select="'Normative comparison'"/></xsl:call-template>
						<xsl:call-template name="title">
							<xsl:with-param name="l" select="'Whole test'"/></xsl:call-template>
						<xsl:for-each select="$first/statistics">
							<xsl:variable name="i" select="position()"/>
							<fo:table-row>
								<xsl:call-template name="label"/>
								<xsl:for-each select="/sessions/tova">
									<fo:table-cell text-align="right"><fo:block><xsl:for-each
										select="statistics[$i]/group[last()]"><xsl:call-template
										name="num"/><xsl:if test="@ratio"> / <xsl:value-of
										select="@ratio"/></xsl:if></xsl:for-each></fo:block></fo:table-cell>
								</xsl:for-each>
							</fo:table-row>
						</xsl:for-each>
						<xsl:call-template name="title">
							<xsl:with-param name="l" select="'Standard scores'"/></xsl:call-template>
						<xsl:for-each select="$first/zscore">
							<xsl:variable name="i" select="position()"/>
							<fo:table-row><fo:table-cell><fo:block font-weight="bold"><xsl:value-of
								select="@name"/></fo:block></fo:table-cell></fo:table-row>
							<xsl:for-each select="group">
								<xsl:variable name="g" select="@name"/>
								<fo:table-row>
									<fo:table-cell padding-left="8pt"><fo:block><xsl:value-of
										select="$g"/></fo:block></fo:table-cell>
									<xsl:for-each select="/sessions/tova">
										<fo:table-cell text-align="right"><xsl:for-each
											select="zscore[$i]/group[@name = $g]"><xsl:call-template
											name="ss"/></xsl:for-each><xsl:if
											test="not(zscore[$i]/group[@name = $g])"><fo:block>-</fo:block></xsl:if></fo:table-cell>
									</xsl:for-each>
								</fo:table-row>
							</xsl:for-each>
						</xsl:for-each>
					</fo:table-body>
				</fo:table>
				<fo:block space-before="14pt" text-align="center" keep-together.within-page="always">
					<c:chart width="510" height="230" min="40" max="130" step="10"
							title="Whole-test Standard Scores by Test">
						<c:line value="85" label="Borderline"/>
						<c:line value="80" label="Not normal"/>
						<xsl:for-each select="$first/zscore">
							<xsl:variable name="i" select="position()"/>
							<c:series name="{@name}">
								<xsl:for-each select="/sessions/tova">
									<c:point label="Test {position()}"
										value="{100 + 15 * zscore[$i]/group[last()]/@value}"/>
								</xsl:for-each>
							</c:series>
						</xsl:for-each>
					</c:chart>
				</fo:block>
			</fo:flow>
		</fo:page-sequence>
	</fo:root>
</xsl:template>

<xsl:template name="row">
	<xsl:param name="l"/><xsl:param name="a"/>
	<fo:table-row>
		<fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$l"/></fo:block></fo:table-cell>
		<xsl:for-each select="tova">
			<fo:table-cell text-align="right"><fo:block><xsl:value-of
				select="@*[name() = $a]"/></fo:block></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
</xsl:template>

<xsl:template name="result">
	<xsl:param name="l"/><xsl:param name="k"/>
	<fo:table-row>
		<fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$l"/></fo:block></fo:table-cell>
		<xsl:for-each select="tova">
			<fo:table-cell text-align="right"><fo:block><xsl:for-each
				select="header[@class = $k][not($k = 'norm' and ../header/@result = 'Aborted')]"><fo:inline color="{@color}"><xsl:value-of
				select="@result"/></fo:inline></xsl:for-each></fo:block></fo:table-cell>
		</xsl:for-each>
	</fo:table-row>
</xsl:template>

<xsl:template name="title">
	<xsl:param name="l"/>
	<fo:table-row border-bottom="0.5pt solid black" keep-with-next="always">
		<fo:table-cell padding-top="8pt"><fo:block font-size="10pt" font-weight="bold"><xsl:value-of
			select="$l"/></fo:block></fo:table-cell>
	</fo:table-row>
</xsl:template>

</xsl:stylesheet>
