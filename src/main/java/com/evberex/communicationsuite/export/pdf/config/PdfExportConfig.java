package com.evberex.communicationsuite.export.pdf.config;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration object for the generic PDF export engine.
 *
 * Each module (Bill, Call, Log, Travel, JobOrder, Settings) builds
 * one of these to describe its PDF layout. The engine reads the config
 * to decide what to render.
 *
 * @ModelAttribute pageBadgeLabel  : module identity (e.g. "Pdf_Badge_Bill")
 * @ModelAttribute summaryCards    : list of summary cards for the report header
 * @ModelAttribute pillColumns     : which columns get pill badges
 * @ModelAttribute pillStyles      : value->style mapping
 * @ModelAttribute indentDetailRows: whether grouped detail rows should be indented
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Builder
public class PdfExportConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Builder default for maxColumnsPerPage, so a builder-made config without an explicit value
	 * allows 10 columns per page.
	 */
	public static final int DEFAULT_MAX_COLUMNS_PER_PAGE = 10;

	private String pageBadgeLabel;
	private List<SummaryCardDef> summaryCards;
	private List<PillColumnDef> pillColumns;
	private List<PillStyleDef> pillStyles;
	/**
	 * Builder.Default keeps these initial values when the builder method is not called; the list
	 * fields have no default and stay null.
	 */
	@Builder.Default
	private boolean valuePillsEnabled = true;
	@Builder.Default
	private boolean columnPillsEnabled = true;
	private List<PageSectionDef> pageSections;
	@Builder.Default
	private int maxColumnsPerPage = DEFAULT_MAX_COLUMNS_PER_PAGE;
	@Builder.Default
	private boolean indentDetailRows = true;
}
