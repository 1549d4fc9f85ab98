package com.evberex.communicationsuite.export.pdf.config;

/**
 * Factory presets for the common PDF module configs.
 *
 * These are convenience presets for the most common module-specific values.
 * Modules that need more specialized column/section/pill configuration can
 * still build {@link PdfExportConfig} directly with the builder.
 */
public final class PdfExportConfigPresets {

	/**
	 * Stored as pageBadgeLabel; each preset below uses exactly one of these.
	 */
	public static final String BADGE_BILL = "Pdf_Badge_Bill";
	public static final String BADGE_TRAVEL = "Pdf_Badge_Travel";
	public static final String BADGE_JOB_ORDER = "Pdf_Badge_JobOrder";
	public static final String BADGE_CALL = "Pdf_Badge_Call";
	public static final String BADGE_LOG = "Pdf_Badge_Log";
	public static final String BADGE_SETTINGS = "Pdf_Badge_Settings";

	private PdfExportConfigPresets() {
	}

	/**
	 * Each call builds a new config, so a caller can change the result without affecting other
	 * exports. Only the badge is set: lists stay null, both pill flags and indentation are true,
	 * and maxColumnsPerPage is 10.
	 */
	public static PdfExportConfig forBill() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_BILL)
				.build();
	}

	public static PdfExportConfig forTravel() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_TRAVEL)
				.build();
	}

	public static PdfExportConfig forJobOrder() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_JOB_ORDER)
				.build();
	}

	public static PdfExportConfig forCall() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_CALL)
				.build();
	}

	public static PdfExportConfig forLog() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_LOG)
				.build();
	}

	public static PdfExportConfig forSettings() {
		return PdfExportConfig.builder()
				.pageBadgeLabel(BADGE_SETTINGS)
				.build();
	}
}
