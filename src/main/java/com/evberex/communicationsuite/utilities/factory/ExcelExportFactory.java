/*
 * Picks the Excel exporter that builds the spreadsheet for a given controller type. It tests the
 * controller class against fixed groups of controller classes in one if/else chain and returns a
 * new exporter for the first group that matches. Apart from the argument, the only state it reads
 * is the current ContextManager context, and only in the executive summary case, where a request
 * version chooses between two exporters. Every path builds a fresh instance, so each caller owns
 * the exporter it gets and nothing is cached or shared between calls. A controller class named in
 * no group falls through to GeneralExcelExporter, so a controller that needs a specific layout has
 * to be added to one of the groups here.
 */
package com.evberex.communicationsuite.utilities.factory;

import com.evberex.communicationsuite.controllers.dashboard.charts.ChartReportController;
import com.evberex.communicationsuite.controllers.dashboard.charts.ChartReportNuxtController;
import com.evberex.communicationsuite.controllers.joborders.JobOrderController;
import com.evberex.communicationsuite.controllers.joborders.SummaryCompanyJobOrderController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.SentFavouriteReportQueueTimeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.SentFavouriteReportServerController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportAllNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportCompanyListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportCompanyListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportDepartmentListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportDepartmentListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportPersonListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportPersonListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportQueueTimeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportServerNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportSiteListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportSiteListNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportCompanyStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportCompanyStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportDepartmentStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportDepartmentStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportPersonStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportPersonStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportSiteStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportSiteStatusNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportCompanyTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportCompanyTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportPersonTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportPersonTypeNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportSiteTypeController;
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
import com.evberex.communicationsuite.controllers.reports.grid.causecode.CompanyCauseCodeReportController;
import com.evberex.communicationsuite.controllers.reports.grid.causecode.DepartmentCauseCodeReportController;
import com.evberex.communicationsuite.controllers.reports.grid.causecode.PersonCauseCodeReportController;
import com.evberex.communicationsuite.controllers.reports.grid.causecode.SiteCauseCodeReportController;
import com.evberex.communicationsuite.controllers.reports.grid.city.CityCompanyReportController;
import com.evberex.communicationsuite.controllers.reports.grid.city.CityDepartmentReportController;
import com.evberex.communicationsuite.controllers.reports.grid.city.CityPersonReportController;
import com.evberex.communicationsuite.controllers.reports.grid.city.CitySiteReportController;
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
import com.evberex.communicationsuite.controllers.reports.grid.country.CountryCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.country.CountryDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.country.CountryPersonController;
import com.evberex.communicationsuite.controllers.reports.grid.country.CountrySiteController;
import com.evberex.communicationsuite.controllers.reports.grid.date.DateCompanyCallReportController;
import com.evberex.communicationsuite.controllers.reports.grid.date.DateDepartmentCallReportController;
import com.evberex.communicationsuite.controllers.reports.grid.date.DatePersonCallReportController;
import com.evberex.communicationsuite.controllers.reports.grid.date.DateSiteCallReportController;
import com.evberex.communicationsuite.controllers.reports.grid.date.TimeIntervalCompanyCallController;
import com.evberex.communicationsuite.controllers.reports.grid.date.TimeIntervalDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.date.TimeIntervalPersonCallController;
import com.evberex.communicationsuite.controllers.reports.grid.date.TimeIntervalSiteCallController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedNoteCallController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.detailed.DetailedSiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionCompanyNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionDepartmentNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionPersonController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionPersonNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionSiteController;
import com.evberex.communicationsuite.controllers.reports.grid.direction.CallDirectionSiteNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleeAllGroupNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleeCompanyGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleeDepartmentGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleePersonGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group.HuntCalleeSiteGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list.HuntCalleeCompanyListController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list.HuntCalleeDepartmentListController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list.HuntCalleePersonListController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.list.HuntCalleeSiteListController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.external.group.HuntExternalCallerCallTypeGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.external.group.HuntExternalCallerCompanyGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.external.group.HuntExternalCallerContactGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group.HuntInternalCallerCompanyGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group.HuntInternalCallerDepartmentGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group.HuntInternalCallerPersonGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group.HuntInternalCallerSiteGroupController;
import com.evberex.communicationsuite.controllers.reports.grid.meeting.MeetingListReportAllController;
import com.evberex.communicationsuite.controllers.reports.grid.meeting.MeetingListReportCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.meeting.MeetingListReportDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.meeting.MeetingListReportPersonController;
import com.evberex.communicationsuite.controllers.reports.grid.meeting.MeetingListReportSiteController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberAllCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberCompanyCallController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberCompanyCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberDepartmentCallController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberDepartmentCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberPersonCallController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberPersonCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberSiteCallController;
import com.evberex.communicationsuite.controllers.reports.grid.number.NumberSiteCallNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.CompanyPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.DepartmentPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.PersonPerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.performance.SitePerformanceReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.DetailedGatewayGroupCallController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsDirectionController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsPersonController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsPortController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.details.PortGroupsDetailsSiteController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsCompanyController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsDepartmentController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsDirectionController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsPersonController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsPortController;
import com.evberex.communicationsuite.controllers.reports.grid.portGroups.list.PortGroupsSiteController;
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
import com.evberex.communicationsuite.controllers.settings.devices.DeviceController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsGsmController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsPersonnelNuxtController;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.DashboardChartExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.DetailedExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.DevicesExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.ExecutiveReportExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.ExecutiveReportNuxtExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.GeneralExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.GridResponseReportExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.MeetingsExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.SentReportsExcelExporter;

import java.util.Objects;

/**
 * The class holds no fields and has one static method, so there is nothing to construct or
 * configure before calling getExporter, and calls do not affect one another.
 */
public class ExcelExportFactory {
    /**
     * Every test has the form controllerClass.isAssignableFrom(X.class). It is true when the
     * argument is X itself, or a class or interface that X extends or implements. A subclass of X
     * passed in does not match X. Branches are tried from top to bottom and the first match wins.
     * A type shared by controllers in several groups therefore gets the exporter of the earliest
     * such group. A null argument throws NullPointerException at the first test, because
     * isAssignableFrom is called on it. The wildcard return type leaves the exporter's element
     * type to the caller.
     */
    public static ExcelExporter<?> getExporter(Class<?> controllerClass) {
        // MeetingListReportAllController alone maps to the meetings exporter. The company,
        // department, person and site meeting controllers are tested further down and get
        // DetailedExcelExporter instead. This is the first test, so any type that
        // MeetingListReportAllController extends or implements also matches here. For example,
        // passing Object.class yields a MeetingsExcelExporter, because
        // Object.class.isAssignableFrom is true for every class.
        if (controllerClass.isAssignableFrom(MeetingListReportAllController.class)) {
            // A new exporter is created on each call, so any state the exporter builds while
            // writing one workbook is never seen by another request.
            return new MeetingsExcelExporter();
        } else if (controllerClass.isAssignableFrom(ExecutiveSummaryController.class)) {
            // A request version in the current context selects the Nuxt exporter
            if (Objects.nonNull(ContextManager.get())  && Objects.nonNull(ContextManager.get().getRequestVersion())) {
           // ContextManager.get() is called twice, once for the null check and once to read the
           // version. Checking the context first keeps getRequestVersion from being called on a
           // null context. Both calls must return a non-null context, and the version must be
           // non-null, for this exporter to be chosen.
           return new ExecutiveReportNuxtExcelExporter();
           }else{
           // Reached when ContextManager.get() returns null, or returns a context whose
           // getRequestVersion() is null. In either case the same ExecutiveSummaryController class
           // gets ExecutiveReportExcelExporter, so the exporter depends on the calling context as
           // well as the argument.
           return new ExecutiveReportExcelExporter();
           }
        } else if (controllerClass.isAssignableFrom(DeviceController.class)) {
            // DeviceController is the only controller mapped to DevicesExcelExporter. Other
            // settings controllers, such as SettingsGsmController and
            // SettingsPersonnelNuxtController, are listed in the grid-response group further down.
            return new DevicesExcelExporter();
        }
         else if (controllerClass.isAssignableFrom(SentFavouriteReportCompanySubjectController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteSubjectController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentSubjectController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonSubjectController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportServerController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportQueueTimeController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonStatusController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentStatusController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteStatusController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyStatusController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonListController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentListController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteListController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyListController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonTypeController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentTypeController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteTypeController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyTypeController.class)) {
            // This branch covers the eighteen sent-favourite controllers without Nuxt in their
            // names: subject, status, list and type for company, department, person and site, plus
            // server and queue time. Their Nuxt-named counterparts are not tested here. They
            // appear in the GridResponseReportExcelExporter group, so the same report family
            // exports through different exporters depending on which controller served it.
            return new SentReportsExcelExporter();
        } else if (controllerClass.isAssignableFrom(ChartReportController.class)
                        || controllerClass.isAssignableFrom(ChartReportNuxtController.class)) {
            // The chart controller and its Nuxt-named counterpart share
            // DashboardChartExcelExporter. Most other families here split their plain and
            // Nuxt-named controllers between different exporters.
            return new DashboardChartExcelExporter();
        } else if (controllerClass.isAssignableFrom(CallDirectionPersonController.class)
                || controllerClass.isAssignableFrom(CallDirectionCompanyController.class)
                || controllerClass.isAssignableFrom(CallDirectionDepartmentController.class)
                || controllerClass.isAssignableFrom(CallDirectionSiteController.class)) {
            // The four call-direction controllers without Nuxt in their names get
            // DetailedExcelExporter from a branch of their own, ahead of the larger group below
            // that returns the same exporter. Their Nuxt-named counterparts are listed in the
            // grid-response group. Merging this branch into the later detailed group gives the
            // same result only while no branch between them matches these classes first.
            return new DetailedExcelExporter();
        } else if (controllerClass.isAssignableFrom(TimeIntervalPersonCallController.class)
                || controllerClass.isAssignableFrom(TimeIntervalCompanyCallController.class)
                || controllerClass.isAssignableFrom(TimeIntervalDepartmentController.class)
                || controllerClass.isAssignableFrom(TimeIntervalSiteCallController.class)
                || controllerClass.isAssignableFrom(CompanyCauseCodeReportController.class)
                || controllerClass.isAssignableFrom(DepartmentCauseCodeReportController.class)
                || controllerClass.isAssignableFrom(SiteCauseCodeReportController.class)
                || controllerClass.isAssignableFrom(PersonCauseCodeReportController.class)
                || controllerClass.isAssignableFrom(CityDepartmentReportController.class)
                || controllerClass.isAssignableFrom(CitySiteReportController.class)
                || controllerClass.isAssignableFrom(CityCompanyReportController.class)
                || controllerClass.isAssignableFrom(CityPersonReportController.class)
                || controllerClass.isAssignableFrom(CountryDepartmentController.class)
                || controllerClass.isAssignableFrom(CountrySiteController.class)
                || controllerClass.isAssignableFrom(CountryCompanyController.class)
                || controllerClass.isAssignableFrom(CountryPersonController.class)
                || controllerClass.isAssignableFrom(NumberDepartmentCallController.class)
                || controllerClass.isAssignableFrom(NumberSiteCallController.class)
                || controllerClass.isAssignableFrom(NumberCompanyCallController.class)
                || controllerClass.isAssignableFrom(NumberPersonCallController.class)
                || controllerClass.isAssignableFrom(DateDepartmentCallReportController.class)
                || controllerClass.isAssignableFrom(DateSiteCallReportController.class)
                || controllerClass.isAssignableFrom(DateCompanyCallReportController.class)
                || controllerClass.isAssignableFrom(DatePersonCallReportController.class)
                || controllerClass.isAssignableFrom(MeetingListReportPersonController.class)
                || controllerClass.isAssignableFrom(MeetingListReportCompanyController.class)
                || controllerClass.isAssignableFrom(MeetingListReportDepartmentController.class)
                || controllerClass.isAssignableFrom(MeetingListReportSiteController.class)

                || controllerClass.isAssignableFrom(HuntCalleeCompanyGroupController.class)
                || controllerClass.isAssignableFrom(HuntCalleeSiteGroupController.class)
                || controllerClass.isAssignableFrom(HuntCalleeDepartmentGroupController.class)
                || controllerClass.isAssignableFrom(HuntCalleePersonGroupController.class)
                || controllerClass.isAssignableFrom(HuntCalleeCompanyListController.class)
                || controllerClass.isAssignableFrom(HuntCalleeSiteListController.class)
                || controllerClass.isAssignableFrom(HuntCalleeDepartmentListController.class)
                || controllerClass.isAssignableFrom(HuntCalleePersonListController.class)

                || controllerClass.isAssignableFrom(HuntExternalCallerCallTypeGroupController.class)
                || controllerClass.isAssignableFrom(HuntExternalCallerCompanyGroupController.class)
                || controllerClass.isAssignableFrom(HuntExternalCallerContactGroupController.class)
                || controllerClass.isAssignableFrom(HuntInternalCallerCompanyGroupController.class)
                || controllerClass.isAssignableFrom(HuntInternalCallerSiteGroupController.class)
                || controllerClass.isAssignableFrom(HuntInternalCallerDepartmentGroupController.class)
                || controllerClass.isAssignableFrom(HuntInternalCallerPersonGroupController.class)
                || controllerClass.isAssignableFrom(PortGroupsCompanyController.class)
                || controllerClass.isAssignableFrom(PortGroupsSiteController.class)
                || controllerClass.isAssignableFrom(PortGroupsDepartmentController.class)
                || controllerClass.isAssignableFrom(PortGroupsPersonController.class)
                || controllerClass.isAssignableFrom(PortGroupsDirectionController.class)
                || controllerClass.isAssignableFrom(PortGroupsPortController.class)

                || controllerClass.isAssignableFrom(PortGroupsDetailsCompanyController.class)
                || controllerClass.isAssignableFrom(PortGroupsDetailsSiteController.class)
                || controllerClass.isAssignableFrom(PortGroupsDetailsDepartmentController.class)
                || controllerClass.isAssignableFrom(PortGroupsDetailsPersonController.class)
                || controllerClass.isAssignableFrom(PortGroupsDetailsDirectionController.class)
                || controllerClass.isAssignableFrom(PortGroupsDetailsPortController.class)) {
            // This group holds fifty-five controllers. The time-interval, cause-code, city,
            // country, number, date and meeting controllers each come in company, department,
            // person and site forms. It also holds the hunt callee group and list controllers, the
            // hunt external and internal caller group controllers, and the port-group list and
            // details controllers. Several related controllers are absent here and reach the next
            // group instead, including AllCauseCodeReportNuxtController,
            // HuntCalleeAllGroupNuxtController, DetailedGatewayGroupCallController and the number
            // controllers with Nuxt in their names. For example, NumberPersonCallController
            // returns DetailedExcelExporter from this branch, while NumberPersonCallNuxtController
            // skips it and returns GridResponseReportExcelExporter.
            return new DetailedExcelExporter();
        } else if (controllerClass.isAssignableFrom(BillPersonListReportController.class)
                || controllerClass.isAssignableFrom(BillCompanyListReportController.class)
                || controllerClass.isAssignableFrom(BillSiteListReportController.class)
                || controllerClass.isAssignableFrom(BillDepartmentListReportController.class)
                || controllerClass.isAssignableFrom(BillAllListReportController.class)

                || controllerClass.isAssignableFrom(BillPersonReportController.class)
                || controllerClass.isAssignableFrom(BillCompanyReportController.class)
                || controllerClass.isAssignableFrom(BillSiteReportController.class)
                || controllerClass.isAssignableFrom(BillDepartmentReportController.class)
                || controllerClass.isAssignableFrom(NumberCompanyCallNuxtController.class)
                || controllerClass.isAssignableFrom(NumberDepartmentCallNuxtController.class)
                || controllerClass.isAssignableFrom(NumberSiteCallNuxtController.class)
                || controllerClass.isAssignableFrom(NumberPersonCallNuxtController.class)
                || controllerClass.isAssignableFrom(NumberAllCallNuxtController.class)
                || controllerClass.isAssignableFrom(CompanyReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(SiteReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(DepartmentReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(PersonReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(UrlReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(ReportLogsNuxtController.class)
                || controllerClass.isAssignableFrom(CallDirectionCompanyNuxtController.class)
                || controllerClass.isAssignableFrom(CallDirectionSiteNuxtController.class)
                || controllerClass.isAssignableFrom(CallDirectionDepartmentNuxtController.class)
                || controllerClass.isAssignableFrom(CallDirectionPersonNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedCompanyCallNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedSiteCallNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedDepartmentCallNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedPersonCallNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedAllCallNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedNoteCallController.class)
                || controllerClass.isAssignableFrom(ConcurrentlyUsageAllNuxtController.class)
                || controllerClass.isAssignableFrom(ConcurrentlyUsageCompanyNuxtController.class)
                || controllerClass.isAssignableFrom(ConcurrentlyUsageSiteNuxtController.class)
                || controllerClass.isAssignableFrom(AllCauseCodeReportNuxtController.class)
                || controllerClass.isAssignableFrom(DetailedGatewayGroupCallController.class)
                || controllerClass.isAssignableFrom(ConcurrentlyUsageTrunkReportController.class)
                || controllerClass.isAssignableFrom(CallTransferListNuxtController.class)
                || controllerClass.isAssignableFrom(SummaryCompanyCallNuxtController.class)
                || controllerClass.isAssignableFrom(SummarySiteCallNuxtController.class)
                || controllerClass.isAssignableFrom(SummaryDepartmentCallNuxtController.class)
                || controllerClass.isAssignableFrom(SummaryPersonCallNuxtController.class)
                || controllerClass.isAssignableFrom(SummaryAllCallNuxtController.class)
                || controllerClass.isAssignableFrom(SummaryCityCallController.class)
                || controllerClass.isAssignableFrom(SummaryCountryCallController.class)
                || controllerClass.isAssignableFrom(SummaryDateCallController.class)
                || controllerClass.isAssignableFrom(SummaryNoteCallController.class)
                || controllerClass.isAssignableFrom(SettingsPersonnelNuxtController.class)
                || controllerClass.isAssignableFrom(HuntCalleeAllGroupNuxtController.class)

                || controllerClass.isAssignableFrom(TravelsAllController.class)
                || controllerClass.isAssignableFrom(CurrentUsageReportController.class)
                || controllerClass.isAssignableFrom(CurrentUsageListReportController.class)
                || controllerClass.isAssignableFrom(SettingsGsmController.class)
                || controllerClass.isAssignableFrom(JobOrderController.class)
                || controllerClass.isAssignableFrom(SummaryCompanyJobOrderController.class)
                || controllerClass.isAssignableFrom(CurrentUsageListCompanyController.class)
                || controllerClass.isAssignableFrom(PersonPerformanceReportNuxtController.class)
                || controllerClass.isAssignableFrom(DepartmentPerformanceReportNuxtController.class)
                || controllerClass.isAssignableFrom(SitePerformanceReportNuxtController.class)
                || controllerClass.isAssignableFrom(CompanyPerformanceReportNuxtController.class)
                || controllerClass.isAssignableFrom(CompanySummaryContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(SiteSummaryContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(DepartmentSummaryContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(PersonSummaryContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(CompanyDetailedContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(SiteDetailedContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(DepartmentDetailedContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportAllNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyListNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentListNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonListNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportQueueTimeNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportServerNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteListNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyStatusNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentStatusNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonStatusNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteStatusNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanySubjectNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentSubjectNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonSubjectNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteSubjectNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportCompanyTypeNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportDepartmentTypeNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportPersonTypeNuxtController.class)
                || controllerClass.isAssignableFrom(SentFavouriteReportSiteTypeNuxtController.class)
                || controllerClass.isAssignableFrom(PersonDetailedContactReportNuxtController.class)
                || controllerClass.isAssignableFrom(PbxDefinitionsNuxtController.class)

        ) {
            // This is the last group with a specific exporter. It is mostly controllers with Nuxt
            // in their names. It also takes the bill list and bill detail controllers, the city,
            // country, date and note summary controllers, DetailedNoteCallController, the travels,
            // current-usage and job-order controllers, and several settings controllers. A class
            // listed here gets this exporter only after missing every earlier group.
            return new GridResponseReportExcelExporter();
        } else {
            // Fallback for any argument that matched none of the listed classes or their
            // supertypes. An unknown controller never raises an error here; it gets the general
            // exporter. A new controller therefore exports through GeneralExcelExporter until it
            // is added to one of the groups above.
            return new GeneralExcelExporter();
        }
    }
}
