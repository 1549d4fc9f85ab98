/*
 * Chooses a PDF exporter for a controller class by trying three routes in order.
 * ChartReportNuxtController gets a call-analysis adapter built around a CallAnalysisService bean.
 * Classes in the fixed HTML_PDF_CONTROLLERS set get an HTML-to-PDF adapter, built from a handler
 * bean and a per-class config from PdfExportConfigRegistry. Every other class goes to
 * getLegacyExporter, which builds a fresh PDFBox document and an A4 page whose orientation depends
 * on the size argument, then gives both to an exporter picked by class. The only shared data is
 * the immutable set and the threshold constant, so calls are independent and each one returns a
 * new exporter. Beans are fetched through ApplicationContextHolder when the call is made rather
 * than injected, so the first two routes depend on that holder being able to supply them at that
 * moment.
 */
package com.evberex.communicationsuite.utilities.factory;

import com.evberex.communicationsuite.controllers.dashboard.charts.ChartReportController;
import com.evberex.communicationsuite.controllers.dashboard.charts.ChartReportNuxtController;
import com.evberex.communicationsuite.controllers.joborders.JobOrderController;
import com.evberex.communicationsuite.controllers.joborders.SummaryCompanyJobOrderController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportAllNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportCompanyListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportDepartmentListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportPersonListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportQueueTimeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportServerNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportSiteListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportCompanyStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportDepartmentStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportPersonStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportSiteStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportCompanyTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportPersonTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportSiteTypeNuxtController;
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
import com.evberex.communicationsuite.controllers.reports.grid.causecode.AllCauseCodeReportNuxtController;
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
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleeAllGroupNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberSiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.CompanyPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.DepartmentPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.PersonPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.SitePerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.DetailedGatewayGroupCallController;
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
import com.evberex.communicationsuite.controllers.reports.summary.ExecutiveSummaryController;
import com.evberex.communicationsuite.controllers.reports.travels.TravelsAllController;
import com.evberex.communicationsuite.controllers.settings.PbxDefinitionsNuxtController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsGsmController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsPersonnelNuxtController;
import com.evberex.communicationsuite.export.pdf.CallAnalysisPdfExporterAdapter;
import com.evberex.communicationsuite.export.pdf.CallAnalysisService;
import com.evberex.communicationsuite.export.pdf.HtmlPdfExportHandler;
import com.evberex.communicationsuite.export.pdf.HtmlPdfExporterAdapter;
import com.evberex.communicationsuite.export.pdf.config.PdfExportConfig;
import com.evberex.communicationsuite.export.pdf.config.PdfExportConfigRegistry;
import com.evberex.communicationsuite.utilities.ApplicationContextHolder;
import com.evberex.communicationsuite.utilities.exporters.bases.PdfExporter;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;
import com.evberex.communicationsuite.utilities.exporters.pdf.DashboardChartPdfExporter;
import com.evberex.communicationsuite.utilities.exporters.pdf.ExecutiveReportPdfExporter;
import com.evberex.communicationsuite.utilities.exporters.pdf.GeneralPdfExporter;

import java.io.IOException;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Final with a private constructor, so it is reached only through its static getExporter. A class
 * matched by an earlier route never reaches a later one, which decides the outcome if a controller
 * is ever both the chart class and a member of the HTML set.
 */
public final class PdfExportFactory {

    /**
     * Boundary for the size argument in getLegacyExporter: values below 8 give a portrait A4 page,
     * and values of 8 or more give a landscape one. Zero and negative sizes count as below and
     * stay portrait. Changing this value changes the orientation of every legacy PDF whose size
     * falls between the old and the new value.
     */
    private static final int PORTRAIT_HEADER_THRESHOLD = 8;

    // Controllers whose PDF export goes through the HTML-to-PDF pipeline.
    private static final Set<Class<?>> HTML_PDF_CONTROLLERS = Set.of(
            BillAllListReportController.class,
            BillCompanyListReportController.class,
            BillDepartmentListReportController.class,
            BillPersonListReportController.class,
            BillSiteListReportController.class,
            BillCompanyReportController.class,
            BillDepartmentReportController.class,
            BillPersonReportController.class,
            BillSiteReportController.class,
            CurrentUsageListCompanyController.class,
            CurrentUsageListReportController.class,
            CurrentUsageReportController.class,
            TravelsAllController.class,
            JobOrderController.class,
            SummaryCompanyJobOrderController.class,
            ConcurrentlyUsageAllNuxtController.class,
            ConcurrentlyUsageCompanyNuxtController.class,
            ConcurrentlyUsageSiteNuxtController.class,
            ConcurrentlyUsageTrunkReportController.class,
            CompanySummaryContactReportNuxtController.class,
            DepartmentSummaryContactReportNuxtController.class,
            PersonSummaryContactReportNuxtController.class,
            SiteSummaryContactReportNuxtController.class,
            CompanyDetailedContactReportNuxtController.class,
            DepartmentDetailedContactReportNuxtController.class,
            PersonDetailedContactReportNuxtController.class,
            SiteDetailedContactReportNuxtController.class,
            DetailedAllCallNuxtController.class,
            DetailedCompanyCallNuxtController.class,
            DetailedDepartmentCallNuxtController.class,
            DetailedPersonCallNuxtController.class,
            DetailedSiteCallNuxtController.class,
            DetailedNoteCallController.class,
            CallDirectionCompanyNuxtController.class,
            CallDirectionDepartmentNuxtController.class,
            CallDirectionPersonNuxtController.class,
            CallDirectionSiteNuxtController.class,
            NumberAllCallNuxtController.class,
            NumberCompanyCallNuxtController.class,
            NumberDepartmentCallNuxtController.class,
            NumberPersonCallNuxtController.class,
            NumberSiteCallNuxtController.class,
            CompanyPerformanceReportNuxtController.class,
            DepartmentPerformanceReportNuxtController.class,
            PersonPerformanceReportNuxtController.class,
            SitePerformanceReportNuxtController.class,
            SummaryAllCallNuxtController.class,
            SummaryCompanyCallNuxtController.class,
            SummaryDepartmentCallNuxtController.class,
            SummaryPersonCallNuxtController.class,
            SummarySiteCallNuxtController.class,
            SummaryCityCallController.class,
            SummaryCountryCallController.class,
            SummaryDateCallController.class,
            SummaryNoteCallController.class,
            AllCauseCodeReportNuxtController.class,
            CallTransferListNuxtController.class,
            CompanyReportLogsNuxtController.class,
            DepartmentReportLogsNuxtController.class,
            PersonReportLogsNuxtController.class,
            ReportLogsNuxtController.class,
            SiteReportLogsNuxtController.class,
            UrlReportLogsNuxtController.class,
            SettingsGsmController.class,
            SettingsPersonnelNuxtController.class,
            PbxDefinitionsNuxtController.class,
            HuntCalleeAllGroupNuxtController.class,
            SentFavouriteReportAllNuxtController.class,
            SentFavouriteReportCompanyListNuxtController.class,
            SentFavouriteReportDepartmentListNuxtController.class,
            SentFavouriteReportPersonListNuxtController.class,
            SentFavouriteReportQueueTimeNuxtController.class,
            SentFavouriteReportServerNuxtController.class,
            SentFavouriteReportSiteListNuxtController.class,
            SentFavouriteReportCompanyStatusNuxtController.class,
            SentFavouriteReportDepartmentStatusNuxtController.class,
            SentFavouriteReportPersonStatusNuxtController.class,
            SentFavouriteReportSiteStatusNuxtController.class,
            SentFavouriteReportCompanySubjectNuxtController.class,
            SentFavouriteReportDepartmentSubjectNuxtController.class,
            SentFavouriteReportPersonSubjectNuxtController.class,
            SentFavouriteReportSiteSubjectNuxtController.class,
            SentFavouriteReportCompanyTypeNuxtController.class,
            SentFavouriteReportDepartmentTypeNuxtController.class,
            SentFavouriteReportPersonTypeNuxtController.class,
            SentFavouriteReportSiteTypeNuxtController.class,
            DetailedGatewayGroupCallController.class
    );

    /**
     * Private so the factory cannot be instantiated.
     */
    private PdfExportFactory() {
    }

    /**
     * Returns a new exporter on each call. cls decides the route, and size matters only on the
     * legacy path, where it sets page orientation. For example, ChartReportNuxtController with any
     * size yields the call-analysis adapter, and BillSiteReportController yields the HTML adapter.
     * A controller outside both with size 10 yields a PDFBox exporter on a landscape page.
     */
    public static Exporter<?> getExporter(Class<?> cls, int size) throws IOException {
        // Identity comparison matches only this exact class, not its subclasses. The similarly
        // named ChartReportController is not caught here; it goes to the legacy path and gets
        // DashboardChartPdfExporter.
        if (cls == ChartReportNuxtController.class) {
            // The service is fetched from the application context on every call instead of being
            // kept in a static field. The factory therefore needs no wiring of its own and uses
            // whatever bean the context holds at call time.
            CallAnalysisService callAnalysisService = ApplicationContextHolder.getBean(CallAnalysisService.class);
            // The adapter is returned as an Exporter, so callers handle the chart export like any
            // other route.
            return new CallAnalysisPdfExporterAdapter(callAnalysisService);
        }

        // Membership is by Class equality, so a subclass of a listed controller is not matched and
        // falls through to the legacy path. Set.of rejects duplicate elements, so listing a class
        // twice makes class initialisation fail with IllegalArgumentException. To move a
        // controller to HTML export, add it to the set exactly once.
        if (HTML_PDF_CONTROLLERS.contains(cls)) {
            // The handler comes from the application context on each call, like the chart service
            // above. Only the config on the next line varies with cls.
            HtmlPdfExportHandler handler = ApplicationContextHolder.getBean(HtmlPdfExportHandler.class);
            // Looks up the PDF settings registered for this controller class and passes them to
            // the adapter as its default configuration.
            PdfExportConfig defaultConfig = PdfExportConfigRegistry.resolve(cls);
            // size is not used on this route, so the portrait and landscape threshold has no
            // effect on HTML-based exports.
            return new HtmlPdfExporterAdapter(handler, defaultConfig);
        }

        // All other controllers use the PDFBox-based exporters.
        return getLegacyExporter(cls, size);
    }

    /**
     * Builds the PDFBox objects first and only then picks the exporter class, so every legacy
     * exporter receives a page sized by the same rule. Each call creates its own PDDocument, which
     * is passed to the returned exporter together with the page.
     */
    private static PdfExporter<?> getLegacyExporter(Class<?> cls, int size) throws IOException {
        // New on each call, so two exports never write into the same document.
        PDDocument document = new PDDocument();
        // The no-argument page starts with PDFBox's default media box, which both branches of the
        // check below replace.
        PDPage page = new PDPage();

        // Example: size 5 is below 8, so the page is A4 portrait, about 595 by 842 points. Size 12
        // takes the else branch.
        if (size < PORTRAIT_HEADER_THRESHOLD) {
            // Width and height in A4's own order give a portrait page.
            page.setMediaBox(new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight()));
        } else {
            // Swapping width and height turns A4 into landscape, about 842 by 595 points, which
            // gives a wider page when size is 8 or more.
            page.setMediaBox(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
        }

        // isAssignableFrom is called on cls, so this is true when cls is
        // ExecutiveSummaryController itself or one of its supertypes, not when cls is a subclass
        // of it. This check runs before the chart check, so a cls that is a supertype of both
        // controllers gets the executive exporter.
        if (cls.isAssignableFrom(ExecutiveSummaryController.class)) {
            // Receives the document and page prepared above, so the orientation chosen from size
            // applies here too.
            return new ExecutiveReportPdfExporter(document, page);
        } else if (cls.isAssignableFrom(ChartReportController.class)) {
            // Same supertype rule as above, applied to ChartReportController.
            // ChartReportNuxtController never gets here, because getExporter returns for it before
            // calling this method.
            return new DashboardChartPdfExporter(document, page);
        }

        // Fallback for every other class, including unrecognised ones, so an unknown controller
        // still gets a PDFBox exporter rather than an error.
        return new GeneralPdfExporter(document, page);
    }
}
