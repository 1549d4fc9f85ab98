/*
 * Builds the WHERE fragment for listing scheduled reports on alias sr, with alias ss holding the
 * creator's fields. Filter values come from a ScheduledReport used as a template, and the
 * application comes from the login type of the current Context. Every clause begins with AND, so
 * the result is appended after an existing predicate. The application restriction is always
 * written. Name, status, subject, creator first name, report type and schedule type clauses are
 * optional. Day-based schedule clauses read the server clock when called, and the finished text is
 * logged at trace level.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.util.Objects;

public class ScheduledReportFilterSelector implements LoggerSupport {


    /**
     * ContextManager.get() must return a context whose login type is set for the current call.
     */
    public static StringBuilder createWhereClause(ScheduledReport scheduledReport) {
        StringBuilder condition = new StringBuilder();
        Context cxt = ContextManager.get();
        String loginType = cxt.getLoginType();
        // The login type "cc" sees reports of both 'cc' and 'cs'. Any other login type has quotes
        // and hyphens removed and is matched exactly, for example "x-y" becomes 'xy'.
        if (loginType.equals("cc")) {
            condition.append(" AND (sr.APPLICATION = 'cc' OR sr.APPLICATION = 'cs') ");
        } else {
            condition.append(" AND (sr.APPLICATION = '").append(loginType.replace("'", "").replace("-", "")).append("' ) ");
        }

        if (Objects.nonNull(scheduledReport.getName()) && !scheduledReport.getName().isEmpty()) {
            // Case- and accent-insensitive substring match. "*" becomes the % wildcard, "?"
            // becomes the single-character _ wildcard, and quotes are doubled. The whole value is
            // wrapped in %, so "Daily*" matches any name containing "Daily".
            condition.append(" and (LOWER(CAST(sr.NAME as NVarchar(MAX))) like LOWER(CAST('%").append(scheduledReport.getName().replace("*", "%").replace("?", "_").replace("'", "''")).append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }

        if (scheduledReport.getStatus() != null) {
            // Statuses 1 and 0 fall through to the default branch, so every non-null status is
            // matched exactly.
            switch (scheduledReport.getStatus()) {
                case 1:
                case 0:

                default:
                    condition.append(" and sr.STATUS = ").append(scheduledReport.getStatus()).append(" ");
                    break;
            }
        }


        // Uses the same wildcard translation, quote doubling and insensitive collation as the name
        // filter.
        if (scheduledReport.getSubject() != null && !scheduledReport.getSubject().isEmpty()) {
            condition.append(" and (LOWER(CAST(sr.NAME as NVarchar(MAX))) like LOWER(CAST('%")
                    .append(scheduledReport.getSubject()
                            .replace("*", "%")
                            .replace("?", "_")
                            .replace("'", "''"))
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }

        // Matches the creator's first name on alias ss with the same wildcard rules, so the
        // caller's query must join that alias.
        if (scheduledReport.getCreatorFirstName() != null && !scheduledReport.getCreatorFirstName().isEmpty()) {
            condition.append(" and (LOWER(CAST(ss.FIRSTNAME as NVarchar(MAX))) like LOWER(CAST('%")
                    .append(scheduledReport.getCreatorFirstName().replace("*", "%").replace("?", "_").replace("'", "''"))
                    .append("%' as NVarchar(MAX))) COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }

        // Only report types 1 to 29 add a clause, so 0, negatives and 30 or more add nothing.
        // Types 2 and 4 form one group, so asking for either returns both.
        if (scheduledReport.getReportType() != null && scheduledReport.getReportType() < 30 && scheduledReport.getReportType() > 0) {
            switch (scheduledReport.getReportType()) {
                case 2:
                case 4:
                    condition.append(" and (sr.REPORTTYPE = 2 OR sr.REPORTTYPE = 4)");
                    break;
                default:
                    condition.append(" and sr.REPORTTYPE = ").append(scheduledReport.getReportType()).append(" ");
                    break;
            }
        }

        // A schedule type of 0 adds no schedule clause. Values that cast to anything other than 1
        // through 8 also add nothing.
        if (scheduledReport.getScheduleType() != 0L) {
            // The weekday uses the ISO numbering, Monday 1 to Sunday 7. The day of month runs from
            // 1 to 31. Both are read from the server's local clock.
            int day = LocalDateTime.now().getDayOfWeek().getValue();
            int dayOfMonth = LocalDateTime.now().getDayOfMonth();
            switch ((int) scheduledReport.getScheduleType()) {

                case 1:
                    // SCHEDULETYPE 1 and 3 are matched on the weekday number and type 2 on the day
                    // of month, each as a substring of SCHEDULEDAYS.
                    condition.append(" AND ((sr.SCHEDULETYPE = 1 AND sr.SCHEDULEDAYS like '%").append(day).append("%')")
                            .append(" OR (sr.SCHEDULETYPE = 2 AND sr.SCHEDULEDAYS like '%").append(dayOfMonth).append("%')")
                            .append(" OR (sr.SCHEDULETYPE = 3 AND sr.SCHEDULEDAYS like '%").append(day).append("%'))");
                    break;
                case 2:
                    // Same test as case 1, but for the next calendar day. On Sunday the 31st, for
                    // example, this checks weekday 1 and day of month 1.
                    LocalDateTime tomorrow = LocalDateTime.now().plusDays(1);
                    int tomorrowDay = tomorrow.getDayOfWeek().getValue();
                    condition.append(" AND ((sr.SCHEDULETYPE = 1 AND sr.SCHEDULEDAYS like '%").append(tomorrowDay).append("%')")
                            .append(" OR (sr.SCHEDULETYPE = 2 AND sr.SCHEDULEDAYS like '%").append(tomorrow.getDayOfMonth()).append("%')")
                            .append(" OR (sr.SCHEDULETYPE = 3 AND sr.SCHEDULEDAYS like '%").append(tomorrowDay).append("%'))");
                    break;
                case 3:
                    // Keeps type 2 reports whose SCHEDULEDAYS contain any given dayOfDate value,
                    // plus all type 1 and type 3 reports. For example, [5, 20] yields
                    // "sr.SCHEDULEDAYS like '%5%' OR sr.SCHEDULEDAYS like '%20%'".
                    condition.append(" AND (sr.SCHEDULETYPE = 2 AND (");
                    for (int i = 0; i < scheduledReport.getDayOfDate().size(); i++) {
                        if (i > 0) {
                            condition.append(" OR ");
                        }
                        condition.append(" sr.SCHEDULEDAYS like '%")
                                .append(scheduledReport.getDayOfDate().get(i))
                                .append("%' ");
                    }

                    condition.append(") OR sr.SCHEDULETYPE =3 OR sr.SCHEDULETYPE =1) ");

                    break;
                case 4:
                    // STRING_SPLIT counts the comma-separated entries in SCHEDULEDAYS. This case
                    // keeps reports with exactly one entry, and case 7 keeps those with more than
                    // one.
                    condition.append(" AND (select count(*) from STRING_SPLIT(sr.SCHEDULEDAYS, ',')) = 1 ");
                    break;
                case 5:
                    condition.append(" AND sr.SCHEDULETYPE = 1 ");
                    break;
                case 6:
                    condition.append(" AND sr.SCHEDULETYPE = 2 ");
                    break;
                case 7:
                    condition.append(" AND (SELECT COUNT(*) FROM STRING_SPLIT(sr.SCHEDULEDAYS, ',')) > 1 ");
                    break;
                case 8:
                    condition.append(" AND sr.SCHEDULETYPE = 3 ");
                    break;
            }
        }
        LoggerSupport.getLogger("ScheduledReportFilterSelector").trace("WHERE CLAUSE::" + condition);
        return condition;
    }
}
