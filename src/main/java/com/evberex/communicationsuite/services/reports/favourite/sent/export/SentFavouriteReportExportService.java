/*
 * Builds the rows, headers and labels of the sent favourite report exports for the controller
 * classes it recognises. getList turns the calling controller class into a report id, loads rows
 * from the export repository, formats each row as strings in the order of the header list chosen
 * from that id, and fills a ReportResponse with title, data, headers, visibility flags and a
 * localized date range. The report id is the only value passed between the helpers: its last
 * segment picks the header set, and the words queue, list, type and company inside it switch
 * single columns on or off. getExcelColumnFormat stands apart and marks one column as date-time.
 */
package com.evberex.communicationsuite.services.reports.favourite.sent.export;

import com.evberex.communicationsuite.controllers.reports.favourite.sent.SentFavouriteReportServerController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportCompanyListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportDepartmentListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportPersonListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportSiteListController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportCompanyStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportDepartmentStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportPersonStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.status.SentFavouriteReportSiteStatusController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportCompanySubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportDepartmentSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportPersonSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.subject.SentFavouriteReportSiteSubjectController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportCompanyTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportDepartmentTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportPersonTypeController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.type.SentFavouriteReportSiteTypeController;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.SentReportsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class SentFavouriteReportExportService implements ISentFavouriteReportExportService {

    /**
     * Source of the report rows; getList makes one call to it for each export request.
     */
    private ISentFavouriteReportExportRepository sentFavouriteReportExportRepository;

    /**
     * Turns the header constant chosen by getHeader into column names, using the user's bundle and
     * the request's duration type.
     */
    private HeaderUtility headerUtility;

    /**
     * Maps a row's numeric status to a localized status label.
     */
    private SentReportsUtil sentReportsUtil;

    @Override
    public ReportResponse getList(CallListReportRequest request, User user, Class clazz) {
        ReportResponse result = new ReportResponse();
        // Every label in the export (titles, weekday names, schedule words, report types) is read
        // from this bundle in the user's locale, so a missing key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
        // The id decides the column layout below, so columns added to a row must stay in step with
        // the header constant that getHeader picks for the same id.
        String caller = getReportId(clazz);

        // An empty list still produces a response with headers and visibility flags but no data
        // rows.
        List<SentFavouriteReport> sentFavouriteReportList = this.sentFavouriteReportExportRepository.getReport(request);
        ArrayList<String> headers = this.headerUtility.prepareHeaderNames(this.getHeader(caller), bundle, request.getDurationType());
        for (SentFavouriteReport sentFavouriteReport : sentFavouriteReportList) {
            ArrayList<String> entity = new ArrayList<String>();
            // A null schedule time becomes "-", which has no colon and so passes through the
            // trimming below unchanged.
            String scheduleTime = Objects.nonNull(sentFavouriteReport.getScheduleTime()) ? ReportHelper.removeMillis(sentFavouriteReport.getScheduleTime()) : "-";
            String scheduleDateTime;
            // Schedule type 1 renders as the Weekly label, the weekdays in brackets, then the time
            // cut at its last colon; for days "1,3" and time "08:30:00" that is Weekly (Mon,Wed)
            // 08:30, using the bundle's own words.
            if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && (sentFavouriteReport.getScheduleType() == 1)) {
                scheduleDateTime = bundle.getString("Weekly").concat(" (")
                        .concat(getWeekDays(sentFavouriteReport.getScheduleDays(), bundle)).concat(") ")
                        .concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime);
            } else if (Objects.nonNull(sentFavouriteReport.getScheduleType()) && (sentFavouriteReport.getScheduleType() == 2)) {
                // Schedule type 2 uses the day list as stored, so days "1,15" at "09:00:00" give
                // Monthly (1,15) 09:00; any other or null type gives "-".
                scheduleDateTime = bundle.getString("Monthly").concat(" (")
                        .concat(sentFavouriteReport.getScheduleDays()).concat(") ")
                        .concat(scheduleTime.contains(":") ? scheduleTime.substring(0, scheduleTime.lastIndexOf(":")) : scheduleTime);
            } else {
                scheduleDateTime = "-";
            }

            // When the localized form comes back null, the raw queue time string is kept instead.
            String queueTime = ReportHelper.getLocalizedDateTime(ReportHelper.removeMillis(sentFavouriteReport.getQueueTime()), new Locale(user.getLocale()));
            queueTime = Objects.nonNull(queueTime) ? queueTime : sentFavouriteReport.getQueueTime();

            String reportName = Objects.nonNull(sentFavouriteReport.getReportName()) ? sentFavouriteReport.getReportName() : "-";
            // Queue reports append the schedule text after " @ " and all others append the queue
            // time; the ids favourite-sent-list-server and favourite-sent-list-queue both contain
            // "list".
            reportName = reportName.concat(" @ ").concat(caller.contains("queue") ? scheduleDateTime : queueTime);
            // For ids containing "list" the " @ ..." suffix is cut off again at its last " @",
            // leaving only the report name; lastIndexOf always finds it because the line above
            // always appends " @ ".
            reportName = caller.contains("list") ? reportName.substring(0, reportName.lastIndexOf(" @")) : reportName;
            entity.add(reportName);

            // The export type is translated through the bundle, and a null type falls back to the
            // literal e-mail.
            String reportType = Objects.nonNull(sentFavouriteReport.getReportType()) ? bundle.getString(ReportHelper.exportType(sentFavouriteReport.getReportType())) : "e-mail";
            // Type reports drop a trailing bracketed part, so a label of the form "X (Y)" becomes
            // "X"; other reports keep the full label.
            reportType = (caller.contains("type") && (reportType.contains("("))) ? reportType.substring(0, reportType.lastIndexOf(" (")) : reportType;
            entity.add(reportType);

            // Only the queue layout has this extra column, which holds the raw, unlocalized queue
            // time.
            if (caller.contains("queue")) {
                entity.add(sentFavouriteReport.getQueueTime());
            }

            // A null sent time is shown as "-".
            entity.add(Objects.nonNull(sentFavouriteReport.getSentTime()) ? sentFavouriteReport.getSentTime() : "-");
            entity.add(sentFavouriteReport.getUserName());
            // The company column exists only in the company header layout, so it is added only for
            // ids containing "company".
            if (caller.contains("company")) {
                entity.add(sentFavouriteReport.getCompanyName());
            }
            entity.add(sentFavouriteReport.getSiteName());
            entity.add(sentFavouriteReport.getDepartmentName());
            entity.add(sentFavouriteReport.getProfileName());
            entity.add(sentFavouriteReport.getEmail());
            entity.add(this.sentReportsUtil.getStatusName(sentFavouriteReport.getStatus(), bundle));
            // A server name that is exactly " ()" is written as "-".
            entity.add(sentFavouriteReport.getServerName().equals(" ()") ? "-" : sentFavouriteReport.getServerName());
            data.add(entity);
        }

        // One true flag per header, so every column is visible.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for (int i = 0; i < headers.size(); i++) {
            visibility.add(true);
        }

        result.setReportTitle(getReportTitle(clazz, bundle));
        result.setData(data);
        result.setHeaders(headers);
        result.setVisibility(visibility);
        // Same id as caller above, since getReportId depends only on the class.
        result.setReportId(getReportId(clazz));
        // The " | " suffix is added to the start date only, with the end date left bare.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale())) + " | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));

        return result;
    }

    /**
     * Gives the same map for any request: column index 2 is the only entry and is marked as
     * date-time, and no other column gets a format entry.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<Integer, Integer>();
        excelFormat.put(2, ExportCellFormatEnums.DATE_TIME.getValue());
        return excelFormat;
    }

    /**
     * Maps the controller class to a report id by testing each controller in order, first match
     * wins; isAssignableFrom is true when clazz is that controller or one of its supertypes, and
     * any class matching none of them gets the queue id. The last segment of the id feeds
     * getHeader and the middle words steer the column choices in getList.
     */
    private String getReportId(Class<?> clazz) {
        // SUBJECT
        if (clazz.isAssignableFrom(SentFavouriteReportCompanySubjectController.class)) {
            return "favourite-sent-subject-company";
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteSubjectController.class)) {
            return "favourite-sent-subject-site";
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentSubjectController.class)) {
            return "favourite-sent-subject-department";
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonSubjectController.class)) {
            return "favourite-sent-subject-person";
        } else if (clazz.isAssignableFrom(SentFavouriteReportServerController.class)) {
            return "favourite-sent-list-server";
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyStatusController.class)) {
            return "favourite-sent-status-company";
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteStatusController.class)) {
            return "favourite-sent-status-site";
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentStatusController.class)) {
            return "favourite-sent-status-department";
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonStatusController.class)) {
            return "favourite-sent-status-person";
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyListController.class)) {
            return "favourite-sent-list-company";
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteListController.class)) {
            return "favourite-sent-list-site";
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentListController.class)) {
            return "favourite-sent-list-department";
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonListController.class)) {
            return "favourite-sent-list-person";
            // TYPE
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyTypeController.class)) {
            return "favourite-sent-type-company";
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteTypeController.class)) {
            return "favourite-sent-type-site";
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentTypeController.class)) {
            return "favourite-sent-type-department";
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonTypeController.class)) {
            return "favourite-sent-type-person";
        } else {
            return "favourite-sent-list-queue";
        }
    }

    /**
     * Uses the same order of tests as getReportId, so a class gets the title that matches its id;
     * most organisation levels share one title key, while the person status, list and type reports
     * have their own and the fallback uses the person title key.
     */
    private String getReportTitle(Class<?> clazz, ResourceBundle bundle) {
        // SUBJECT
        if (clazz.isAssignableFrom(SentFavouriteReportCompanySubjectController.class)) {
            return bundle.getString("Favourite_sent_company_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteSubjectController.class)) {
            return bundle.getString("Favourite_sent_site_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentSubjectController.class)) {
            return bundle.getString("Favourite_sent_department_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonSubjectController.class)) {
            return bundle.getString("Favourite_sent_person_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportServerController.class)) {
            return bundle.getString("Favourite_sent_server_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyStatusController.class)) {
            return bundle.getString("Favourite_sent_company_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteStatusController.class)) {
            return bundle.getString("Favourite_sent_site_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentStatusController.class)) {
            return bundle.getString("Favourite_sent_department_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonStatusController.class)) {
            return bundle.getString("Favourite_sent_status_person_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyListController.class)) {
            return bundle.getString("Favourite_sent_company_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteListController.class)) {
            return bundle.getString("Favourite_sent_site_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentListController.class)) {
            return bundle.getString("Favourite_sent_department_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonListController.class)) {
            return bundle.getString("Favourite_sent_list_person_title");
            // TYPE
        } else if (clazz.isAssignableFrom(SentFavouriteReportCompanyTypeController.class)) {
            return bundle.getString("Favourite_sent_company_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportSiteTypeController.class)) {
            return bundle.getString("Favourite_sent_site_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportDepartmentTypeController.class)) {
            return bundle.getString("Favourite_sent_department_title");
        } else if (clazz.isAssignableFrom(SentFavouriteReportPersonTypeController.class)) {
            return bundle.getString("Favourite_sent_type_person_title");
        } else {
            return bundle.getString("Favourite_sent_person_title");
        }
    }

    /**
     * Takes the segment after the last hyphen, for example "queue" from favourite-sent-list-queue.
     */
    private ArrayList<String> getHeader(String caller) {
        String org = caller.split("-")[caller.split("-").length - 1];
        // company and queue ids get their own layouts; site, department, person and server ids
        // share the organisation layout.
        switch (org) {
            case "company":
                return Constants.Headers.SENT_FAVOURITE_REPORT_COMPANY_EXPORT;
            case "queue":
                return Constants.Headers.SENT_FAVOURITE_REPORT_QUEUE_TIME_EXPORT;
            default:
                return Constants.Headers.SENT_FAVOURITE_REPORT_ORG_EXPORT;
        }
    }

    /**
     * Converts a comma-separated list of day numbers into localized short day names joined by
     * commas, so "1,3" yields the bundle's Mon and Wed values as "Mon,Wed"; spaces around each
     * number are trimmed.
     */
    private String getWeekDays(String scheduledDays, ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : scheduledDays.split(",")) {
            // Inside the loop i stays below the item count, so the comma goes before every item
            // except the first.
            if ((i != 0) && (i != scheduledDays.split(",").length))
                sb.append(",");

            switch (s.trim()) {
                case "1":
                    sb.append(bundle.getString("Mon"));
                    break;
                case "2":
                    sb.append(bundle.getString("Tue"));
                    break;
                case "3":
                    sb.append(bundle.getString("Wed"));
                    break;
                case "4":
                    sb.append(bundle.getString("Thu"));
                    break;
                case "5":
                    sb.append(bundle.getString("Fri"));
                    break;
                case "6":
                    sb.append(bundle.getString("Sat"));
                    break;
                // 7 and any value outside 1 to 6, including an empty item, all become the Sunday
                // label.
                case "7":
                default:
                    sb.append(bundle.getString("Sun"));
                    break;
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Spring creates the service through this constructor and passes in the repository and the two
     * utilities held in the fields above.
     */
    public SentFavouriteReportExportService(final ISentFavouriteReportExportRepository sentFavouriteReportExportRepository, final HeaderUtility headerUtility, final SentReportsUtil sentReportsUtil) {
        this.sentFavouriteReportExportRepository = sentFavouriteReportExportRepository;
        this.headerUtility = headerUtility;
        this.sentReportsUtil = sentReportsUtil;
    }
}
