/*
 * Looks up the PDF export settings for a report by the class of the controller that serves it. A
 * static initializer pairs each controller class with one of six shared suppliers, each a method
 * reference to a PdfExportConfigPresets factory, and freezes the pairs into a read-only map when
 * the registry class is first initialized. resolve is the only public entry point: it reads that
 * map by exact class and calls the matching supplier, or builds a default PdfExportConfig when the
 * class is null or unlisted. Nothing is written after initialization, so concurrent calls to
 * resolve share only the frozen map.
 */
package com.evberex.communicationsuite.export.pdf.config;

import com.evberex.communicationsuite.controllers.joborders.JobOrderController;
import com.evberex.communicationsuite.controllers.joborders.SummaryCompanyJobOrderController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.currentUsage.CurrentUsageListCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.currentUsage.CurrentUsageListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.currentUsage.CurrentUsageReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.detail.BillCompanyReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.detail.BillDepartmentReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.detail.BillPersonReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.detail.BillSiteReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.list.BillAllListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.list.BillCompanyListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.list.BillDepartmentListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.list.BillPersonListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.bill.list.BillSiteListReportController;
import com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage.ConcurrentlyUsageAllNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage.ConcurrentlyUsageCompanyNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage.ConcurrentlyUsageSiteNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage.ConcurrentlyUsageTrunkReportController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.detailed.CompanyDetailedContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.detailed.DepartmentDetailedContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.detailed.PersonDetailedContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.detailed.SiteDetailedContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.summary.CompanySummaryContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.summary.DepartmentSummaryContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.summary.PersonSummaryContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.contact.summary.SiteSummaryContactReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedNoteCallController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedSiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionCompanyNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionDepartmentNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionPersonNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionSiteNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberSiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.CompanyPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.DepartmentPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.PersonPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.SitePerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryCityCallController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryCountryCallController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryDateCallController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryNoteCallController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummarySiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.transfer.CallTransferListNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.CompanyReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.DepartmentReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.PersonReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.ReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.SiteReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.log.UrlReportLogsNuxtController;
import com.evberex.communicationsuite.controllers.reports.travels.TravelsAllController;
import com.evberex.communicationsuite.controllers.settings.PbxDefinitionsNuxtController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsGsmController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsPersonnelNuxtController;

/**
 * Maps controller/report classes to {@link PdfExportConfig} definitions.
 *
 * <h3>How to register a new report</h3>
 * <ol>
 *   <li>Create the controller/service class.</li>
 *   <li>Choose the appropriate {@link PdfExportConfigPresets} factory method
 *       (or build your own config inline).</li>
 *   <li>Add one entry to the {@link #SUPPLIERS} initializer below.</li>
 * </ol>
 *
 * <p>If a class is NOT registered, an empty {@link PdfExportConfig} is returned.</p>
 */
public final class PdfExportConfigRegistry {

    // ─── Shared config suppliers (reused across multiple controllers) ─────────

    /**
     * Shared config for BILL reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> BILL =
            PdfExportConfigPresets::forBill;

    /**
     * Shared config for CALL reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> CALL =
            PdfExportConfigPresets::forCall;

    /**
     * Shared config for TRAVELS reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> TRAVEL =
            PdfExportConfigPresets::forTravel;

    /**
     * Shared config for JOB_ORDER reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> JOB =
            PdfExportConfigPresets::forJobOrder;

    /**
     * Shared config for LOG reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> LOG =
            PdfExportConfigPresets::forLog;

    /**
     * Shared config for SETTINGS reports.
     */
    private static final java.util.function.Supplier<PdfExportConfig> SETTINGS =
            PdfExportConfigPresets::forSettings;

    // ─── The mapping ──────────────────────────────────────────────────────────

    /**
     * Primary registry map: controller/report class → {@link PdfExportConfig} supplier.
     *
     * <p>Populated from grouped entries in the static initializer below.
     * To register a new report, add one entry to the appropriate group block.</p>
     */
    private static final java.util.Map<Class<?>, java.util.function.Supplier<PdfExportConfig>> SUPPLIERS;

    static {
        // Entries are gathered in an array first so each report group stays one readable block.
        // Java forbids creating an array of a generic type, so a raw Map.Entry array is assigned
        // to the typed variable as an unchecked conversion. Map.entry throws NullPointerException
        // on a null key or value, so a null supplier here makes class initialization fail at once
        // instead of surfacing later in resolve. The shared suppliers are declared above this
        // block on purpose: reading them by simple name from an earlier textual position would be
        // an illegal forward reference.
        final java.util.Map.Entry<Class<?>, java.util.function.Supplier<PdfExportConfig>>[] entries = new java.util.Map.Entry[]{

                // ── BILL reports ──────────────────────────────────────────────
                java.util.Map.entry(BillAllListReportController.class,    BILL),
                java.util.Map.entry(BillCompanyListReportController.class, BILL),
                java.util.Map.entry(BillDepartmentListReportController.class, BILL),
                java.util.Map.entry(BillPersonListReportController.class,  BILL),
                java.util.Map.entry(BillSiteListReportController.class,     BILL),
                java.util.Map.entry(BillCompanyReportController.class,      BILL),
                java.util.Map.entry(BillDepartmentReportController.class,  BILL),
                java.util.Map.entry(BillPersonReportController.class,       BILL),
                java.util.Map.entry(BillSiteReportController.class,         BILL),
                java.util.Map.entry(CurrentUsageListCompanyController.class, BILL),
                java.util.Map.entry(CurrentUsageListReportController.class,   BILL),
                java.util.Map.entry(CurrentUsageReportController.class,       BILL),

                // ── TRAVELS reports ───────────────────────────────────────────
                java.util.Map.entry(TravelsAllController.class,              TRAVEL),

                // ── JOB_ORDER reports ─────────────────────────────────────────
                java.util.Map.entry(JobOrderController.class,                 JOB),
                java.util.Map.entry(SummaryCompanyJobOrderController.class,   JOB),

                // ── CALL reports ──────────────────────────────────────────────
                java.util.Map.entry(ConcurrentlyUsageAllNuxtController.class,  CALL),
                java.util.Map.entry(ConcurrentlyUsageCompanyNuxtController.class, CALL),
                java.util.Map.entry(ConcurrentlyUsageSiteNuxtController.class,     CALL),
                java.util.Map.entry(ConcurrentlyUsageTrunkReportController.class, CALL),
                java.util.Map.entry(CompanySummaryContactReportNuxtController.class, CALL),
                java.util.Map.entry(DepartmentSummaryContactReportNuxtController.class, CALL),
                java.util.Map.entry(PersonSummaryContactReportNuxtController.class, CALL),
                java.util.Map.entry(SiteSummaryContactReportNuxtController.class,   CALL),
                java.util.Map.entry(CompanyDetailedContactReportNuxtController.class,   CALL),
                java.util.Map.entry(DepartmentDetailedContactReportNuxtController.class, CALL),
                java.util.Map.entry(PersonDetailedContactReportNuxtController.class, CALL),
                java.util.Map.entry(SiteDetailedContactReportNuxtController.class,   CALL),
                java.util.Map.entry(DetailedAllCallNuxtController.class,        CALL),
                java.util.Map.entry(DetailedCompanyCallNuxtController.class,    CALL),
                java.util.Map.entry(DetailedDepartmentCallNuxtController.class, CALL),
                java.util.Map.entry(DetailedPersonCallNuxtController.class,    CALL),
                java.util.Map.entry(DetailedSiteCallNuxtController.class,         CALL),
                java.util.Map.entry(DetailedNoteCallController.class,            CALL),
                java.util.Map.entry(CallDirectionCompanyNuxtController.class,    CALL),
                java.util.Map.entry(CallDirectionDepartmentNuxtController.class, CALL),
                java.util.Map.entry(CallDirectionPersonNuxtController.class,      CALL),
                java.util.Map.entry(CallDirectionSiteNuxtController.class,        CALL),
                java.util.Map.entry(NumberAllCallNuxtController.class,          CALL),
                java.util.Map.entry(NumberCompanyCallNuxtController.class,      CALL),
                java.util.Map.entry(NumberDepartmentCallNuxtController.class,   CALL),
                java.util.Map.entry(NumberPersonCallNuxtController.class,       CALL),
                java.util.Map.entry(NumberSiteCallNuxtController.class,           CALL),
                java.util.Map.entry(CompanyPerformanceReportNuxtController.class,  CALL),
                java.util.Map.entry(DepartmentPerformanceReportNuxtController.class, CALL),
                java.util.Map.entry(PersonPerformanceReportNuxtController.class,   CALL),
                java.util.Map.entry(SitePerformanceReportNuxtController.class,       CALL),
                java.util.Map.entry(SummaryAllCallNuxtController.class,          CALL),
                java.util.Map.entry(SummaryCompanyCallNuxtController.class,      CALL),
                java.util.Map.entry(SummaryDepartmentCallNuxtController.class,   CALL),
                java.util.Map.entry(SummaryPersonCallNuxtController.class,       CALL),
                java.util.Map.entry(SummarySiteCallNuxtController.class,             CALL),
                java.util.Map.entry(SummaryCityCallController.class,        CALL),
                java.util.Map.entry(SummaryCountryCallController.class,      CALL),
                java.util.Map.entry(SummaryDateCallController.class,         CALL),
                java.util.Map.entry(SummaryNoteCallController.class,         CALL),
                java.util.Map.entry(CallTransferListNuxtController.class,     CALL),

                // ── LOG reports ───────────────────────────────────────────────
                java.util.Map.entry(CompanyReportLogsNuxtController.class,   LOG),
                java.util.Map.entry(DepartmentReportLogsNuxtController.class, LOG),
                java.util.Map.entry(PersonReportLogsNuxtController.class,      LOG),
                java.util.Map.entry(ReportLogsNuxtController.class,            LOG),
                java.util.Map.entry(SiteReportLogsNuxtController.class,        LOG),
                java.util.Map.entry(UrlReportLogsNuxtController.class,          LOG),

                // ── SETTINGS reports ──────────────────────────────────────────
                java.util.Map.entry(SettingsGsmController.class,              SETTINGS),
                java.util.Map.entry(SettingsPersonnelNuxtController.class,    SETTINGS),
                java.util.Map.entry(PbxDefinitionsNuxtController.class,       SETTINGS),
        };
        // A LinkedHashMap keeps the pairs in the order listed above. Lookups by key do not depend
        // on this order; it only fixes the iteration order to the listed sequence.
        final java.util.Map<Class<?>, java.util.function.Supplier<PdfExportConfig>> tmp = new java.util.LinkedHashMap<>();
        // If the same class were listed twice, put would replace the earlier supplier with the
        // later one while the key keeps its first position, so the last listing wins without any
        // error. For example, listing a controller under BILL and again under CALL would make it
        // resolve to the CALL preset.
        for (final java.util.Map.Entry<Class<?>, java.util.function.Supplier<PdfExportConfig>> e : entries) {
            // Several controllers share one supplier object; every BILL entry holds the same BILL
            // reference. Changing the preset behind BILL therefore changes every bill and
            // current-usage report at once, so giving one controller a different layout means
            // mapping it to its own supplier rather than editing the shared preset.
            tmp.put(e.getKey(), e.getValue());
        }
        // Wraps the local map in a read-only view. Because tmp goes out of scope here, the view is
        // the only remaining reference, so the mapping cannot change after initialization and any
        // put on SUPPLIERS throws UnsupportedOperationException.
        SUPPLIERS = java.util.Collections.unmodifiableMap(tmp);
    }

    /**
     * The class is final, has only static members and a private constructor, so it is never
     * instantiated; callers use resolve directly.
     */
    private PdfExportConfigRegistry() {}

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Resolves the {@link PdfExportConfig} for the given controller/service class.
     *
     * <p>If the class is {@code null} or no mapping exists in the registry, an empty
     * {@link PdfExportConfig} is returned.</p>
     *
     * @param controllerClass the {@link Class} of the calling controller; may be {@code null}
     * @return a {@link PdfExportConfig} instance; never {@code null}
     */
    public static PdfExportConfig resolve(final Class<?> controllerClass) {
        // A null class is handled up front and gets the same result as an unregistered one, a
        // default-constructed config. The map lookup would also return null for a null key,
        // because Map.entry already rejected null keys, so no entry can have one.
        if (controllerClass == null) {
            // Each call builds its own instance here rather than handing out one shared default.
            return new PdfExportConfig();
        }
        // Lookup uses the exact Class object, since Class keeps identity equality. A subclass of a
        // registered controller, or any class not listed above, finds no supplier and falls
        // through to the default config. A new report must therefore be registered under the
        // precise class that callers pass in here.
        final java.util.function.Supplier<PdfExportConfig> supplier = SUPPLIERS.get(controllerClass);
        // The preset factory runs on every call, not once at load time:
        // resolve(BillSiteReportController.class) invokes PdfExportConfigPresets.forBill again
        // each time, and whether that yields a fresh object is decided by the factory. An
        // unregistered class, such as the registry itself, gets a default PdfExportConfig whose
        // contents come from that class's no-argument constructor.
        return supplier != null ? supplier.get() : new PdfExportConfig();
    }
}
