/*
 * Builds the text of a SQL WHERE clause for the device list report from a DeviceListReportRequest.
 * whereClause calls clauseCreator, which threads one StringBuilder and a boolean through a fixed
 * sequence of clause methods. Each clause method appends its own parenthesised condition when its
 * request field is set, and returns true once anything has been written, so the next method
 * prefixes " AND ". Organization name searches become subqueries over Company, Sites, Department
 * or Users, matched on either the starter or end side of the inte row. Single quotes in request
 * text are doubled before being placed inside SQL literals.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.Objects;

import lombok.Builder;
import org.springframework.util.CollectionUtils;

@Builder
public class DeviceListFilter implements LoggerSupport {

    /**
     * CASE expression giving a per-device user first name: '-' for model 1, the first user's name
     * when LASTID is null, and otherwise the name for ue.USERID. The query that receives it must
     * therefore define a ue alias. clauseDeviceName uses it as the left side of LIKE.
     */
    private static final StringBuilder DESCRIPTION_STRING = new StringBuilder(" CASE WHEN Devices.DEVICEMODELID = 1 THEN '-' WHEN" +
            " Devices.LASTID IS NULL THEN (SELECT FIRSTNAME FROM Users WHERE USERID = Devices.FIRSTUSERID) ELSE (SELECT FIRSTNAME" +
            " FROM" +
            " Users WHERE USERID = ue.USERID) END ");


    /**
     * Returns an empty builder when no filter applies, so a caller can append the result
     * unconditionally; otherwise the conditions follow " WHERE ".
     */
    public static StringBuilder whereClause(DeviceListReportRequest request) {
        StringBuilder whereClause = new StringBuilder();
        StringBuilder tempStr = clauseCreator(request);
        if (tempStr.length() != 0) {
            whereClause.append(" WHERE ");
            whereClause.append(tempStr.toString());
        }
        return whereClause;
    }

    /**
     * The boolean carries state from call to call: false until some method writes a condition,
     * then true, so only the first condition lacks a leading " AND ". Every condition written is
     * ANDed with the others.
     */
    public static StringBuilder clauseCreator(DeviceListReportRequest request) {
        StringBuilder condition = new StringBuilder();

        boolean addFirstAND = false;

        // The single start/end pair is used only when no range list is given. For example, with
        // one entry in T1DateRanges this call is skipped, and clauseCreateDateRange below writes
        // the OR list instead.
        if (CollectionUtils.isEmpty(request.getT1DateRanges()))
            addFirstAND = clauseCreateDateTime(request, condition, addFirstAND);

        if (CollectionUtils.isEmpty(request.getT2DateRanges()))
            addFirstAND = clauseLastSeenDateTime(request, condition, addFirstAND);

        addFirstAND = clauseCreateDateRange(request, condition, addFirstAND);

        addFirstAND = clauseLastSeenDateRange(request, condition, addFirstAND);

        addFirstAND = clauseDeviceName(request, condition, addFirstAND);

        addFirstAND = clauseDeviceCondition(request, condition, addFirstAND);

        addFirstAND = clauseDeviceModels(request, condition, addFirstAND);

        addFirstAND = clauseOrganizationCompany(request, condition, addFirstAND);

        addFirstAND = clauseOrganizationSite(request, condition, addFirstAND);

        addFirstAND = clauseOrganizationDepartment(request, condition, addFirstAND);

        addFirstAND = clauseOrganizationUser(request, condition, addFirstAND);

        addFirstAND = clauseExtension(request, condition, addFirstAND);

        addFirstAND = clauseDeviceModal(request, condition, addFirstAND);

        // Logs the finished clause at trace level before returning it without the WHERE keyword.
        LoggerSupport.getLogger("DeviceListFilter").trace("Device List Clause: " + condition);
        return condition;
    }

    /**
     * Emits two OR groups: device names LIKE each pattern, or the described user name LIKE each
     * pattern. A device matches if either group matches.
     */
    protected static boolean clauseDeviceName(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (request.getDeviceNames() != null) {
            String collateString = " COLLATE SQL_Latin1_General_CP1_CI_AI ";

            condition.append(addFirstAND ? " AND " : "");
            // Marks whether a pattern has been written yet, so " OR " goes only between patterns.
            Boolean addOR = false;
            condition.append("((");
            for (String item : request.getDeviceNames()) {
                // '*' is the caller's wildcard and becomes SQL '%', and quotes are doubled. For
                // example, Desk* becomes Desk% and O'Neil* becomes O''Neil%.
                item = item.replace("*", "%").replace("'", "''");
                if (!addOR)
                    addOR = true;
                else
                    condition.append(" OR ");

                condition.append(" Devices.DEVICENAME LIKE '").append(item).append("'");
            }
            condition.append(collateString).append(" ) OR ( ");
            addOR = false;
            // Second pass over the same list, repeating the same rewriting, against
            // DESCRIPTION_STRING.
            for (String item : request.getDeviceNames()) {
                item = item.replace("*", "%").replace("'", "''");
                if (!addOR)
                    addOR = true;
                else
                    condition.append(" OR ");

                condition.append(DESCRIPTION_STRING).append(" LIKE '").append(item).append("'");
            }
            condition.append(collateString).append(")) ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Handles two independent filters, company IDs and company name patterns; when both are
     * present they are ANDed. The ID filter matches when the device is the starter with its
     * company in the list, or the end device with its company in the list.
     */
    protected static boolean clauseOrganizationCompany(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getCompanies())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERCOMPANYID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getCompanies()) + ")) OR (Devices.DEVICENAME=inte.ENDDEVICE AND" +
                    " ENDCOMPANYID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getCompanies()) + ")))");
            addFirstAND = Boolean.TRUE;
        }
        // Patterns starting with '!' exclude names; all other patterns include them. Includes are
        // joined by OR, excludes by AND, and the two groups are ANDed. For example, ["Acme%",
        // "!Acme Test%"] gives (COMPANYNAME LIKE 'Acme%' ...) AND (COMPANYNAME NOT LIKE 'Acme
        // Test%' ...).
        if (!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(addFirstAND ? " AND " : "");
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT COMPANYID FROM Company WHERE (");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    DeviceListFilter.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", true);
                    continue;
                }
                appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", true);
            }

            // A length over 1 means something was appended after the opening "(" seeded at
            // construction, so that group is non-empty.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }

            // The same subquery text is embedded twice, once for the starter side and once for the
            // end side.
            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERCOMPANYID IN (").append(searchString).append("" +
                    ")))");
            condition.append(" OR (Devices.DEVICENAME=inte.ENDDEVICE AND ENDCOMPANYID IN (").append(searchString).append("))" +
                    "))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Delegates building the pattern list to ReportUtility with the column TRIM(Devices.LASTEXT),
     * and wraps the result in parentheses so it combines cleanly with the surrounding ANDs.
     */
    protected static boolean clauseExtension(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getExtensions())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            condition.append(ReportUtility.separatedCommaValueInListLikeString(request.getExtensions(), " TRIM(Devices.LASTEXT)" +
                    " "));
            condition.append(") ");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure as the company filter, but site patterns are passed with isCompanySrc false.
     * Each pattern therefore gains a "%, " prefix: "North" becomes SITENAME LIKE '%, North', which
     * matches names ending in ", North".
     */
    protected static boolean clauseOrganizationSite(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getSites())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERSITEID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getSites()) + ")) OR (Devices.DEVICENAME=inte.ENDDEVICE AND ENDSITEID " +
                    "IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getSites()) + ")))");
            addFirstAND = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT SITEID FROM Sites WHERE (");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    DeviceListFilter.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", false);
                    continue;
                }
                appendSrcLikeCondition(likeCondition, src, "SITENAME", false);
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }

            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERSITEID IN (").append(searchString).append("" +
                    ")))");
            // Closes the IN list, the end-side group, the OR pair and the outer group opened at
            // the starter side.
            condition.append(" OR (Devices.DEVICENAME=inte.ENDDEVICE AND ENDSITEID IN (").append(searchString).append(")" +
                    "))" +
                    ")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Same structure as the site filter over Department IDs and DEPARTMENTNAME. Patterns also get
     * the "%, " prefix.
     */
    protected static boolean clauseOrganizationDepartment(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDepartments())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERDEPTID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getDepartments()) + ")) OR (Devices.DEVICENAME=inte.ENDDEVICE " +
                    "AND ENDDEPTID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getDepartments()) + ")))");
            addFirstAND = Boolean.TRUE;
        }

        if (!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(addFirstAND ? " AND " : "");
            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT DEPARTMENTID FROM Department WHERE (");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    DeviceListFilter.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", false);
                    continue;
                }
                appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", false);
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }

            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERDEPTID IN (").append(searchString).append("" +
                    ")))");
            condition.append(" OR (Devices.DEVICENAME=inte.ENDDEVICE AND ENDDEPTID IN (").append(searchString).append(")" +
                    "))" +
                    ")");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * User IDs are filtered like the other organization levels. Name patterns are built inline
     * against FIRSTNAME with no "%, " prefix, so a pattern like "Ann%" matches first names
     * starting with Ann.
     */
    protected static boolean clauseOrganizationUser(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getUsers())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERUSERID IN ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getUsers()) + ")) or (Devices.DEVICENAME=inte.ENDDEVICE and " +
                    "ENDUSERID in ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getUsers()) + ")))");
            addFirstAND = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(request.getUserSrc())) {
            condition.append(addFirstAND ? " AND " : "");

            StringBuilder searchString = new StringBuilder();
            searchString.append("SELECT USERID FROM Users WHERE ( ");
            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    // Exclusions are joined by AND so that every one must hold. substring(1) below
                    // strips the '!' before quoting.
                    if (notLikeCondition.length() > 1)
                        notLikeCondition.append(" AND ");
                    notLikeCondition.append("FIRSTNAME NOT LIKE '").append(src.substring(1).replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    continue;
                }
                // Inclusions are joined by OR, so matching any one pattern is enough.
                if (likeCondition.length() > 1)
                    likeCondition.append(" OR ");
                likeCondition.append("FIRSTNAME LIKE '").append(src.replace("'", "''")).append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                searchString.append(likeCondition).append(" AND ").append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                searchString.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                searchString.append(notLikeCondition);
            }

            condition.append("((Devices.DEVICENAME=inte.STARTERDEVICE AND STARTERUSERID IN (").append(searchString).append("" +
                    ")))");
            condition.append(" OR (Devices.DEVICENAME=inte.ENDDEVICE AND ENDUSERID IN (").append(searchString).append("))))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Writes DEVICEMODELID IN with the list formatted by ReportUtility. clauseCreator also calls
     * clauseDeviceModels on the same list, so a non-empty list contributes two ANDed IN
     * conditions.
     */
    protected static boolean clauseDeviceModal(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDeviceModels())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(Devices.DEVICEMODELID in ").append("(" + ReportUtility.separatedCommaValueInListInt(request.getDeviceModels()) + "))");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * The condition value is written via its string form with no quotes around it. It is compared
     * directly to Devices.CONDITION.
     */
    protected static boolean clauseDeviceCondition(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getDeviceCondition())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");
            condition.append("Devices.CONDITION=").append(request.getDeviceCondition()).append(" )");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Joins the model IDs by hand with commas. For example, [3, 7] gives (Devices.DEVICEMODELID IN
     * (3,7)).
     */
    protected static boolean clauseDeviceModels(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getDeviceModels())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(Devices.DEVICEMODELID IN (");

            for (int i = 0; i < request.getDeviceModels().size(); i++) {
                if (i > 0)
                    condition.append(",");
                condition.append(request.getDeviceModels().get(i));
            }

            condition.append(")) ");

            addFirstAND = Boolean.TRUE;

        }
        return addFirstAND;
    }

    /**
     * Both ends must be non-null; if either is missing, nothing is written and the flag is
     * returned unchanged. BETWEEN includes both endpoints.
     */
    protected static boolean clauseCreateDateTime(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT1DateStart()) && Objects.nonNull(request.getT1DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (FIRSTDATETIME BETWEEN '").append(escapeLiteral(request.getT1DateStart())).append("' AND '").append(escapeLiteral(request.getT1DateEnd())).append("')");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * All ranges share one parenthesised group joined by OR. For example, two ranges give
     * ((FIRSTDATETIME BETWEEN 'a' AND 'b') OR (FIRSTDATETIME BETWEEN 'c' AND 'd')).
     */
    protected static boolean clauseCreateDateRange(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT1DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");

            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                if (i > 0) condition.append(" OR ");
                condition.append("(FIRSTDATETIME BETWEEN '")
                        .append(escapeLiteral(request.getT1DateRanges().get(i).getStartDate())).append("' AND '").append(escapeLiteral(request.getT1DateRanges().get(i).getEndDate())).append("')");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;

        }
        return addFirstAND;
    }

    /**
     * Last-seen counterpart of clauseCreateDateTime. clauseCreator calls it only when T2DateRanges
     * is empty.
     */
    protected static boolean clauseLastSeenDateTime(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (Objects.nonNull(request.getT2DateStart()) && Objects.nonNull(request.getT2DateEnd())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append(" (LASTSEENDATETIME BETWEEN '").append(escapeLiteral(request.getT2DateStart())).append("' AND '").append(escapeLiteral(request.getT2DateEnd())).append("')");
            addFirstAND = Boolean.TRUE;
        }
        return addFirstAND;
    }

    /**
     * Last-seen counterpart of clauseCreateDateRange. It ORs each LASTSEENDATETIME range within
     * one group.
     */
    protected static boolean clauseLastSeenDateRange(DeviceListReportRequest request, StringBuilder condition, boolean addFirstAND) {
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            condition.append(addFirstAND ? " AND " : "");
            condition.append("(");

            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) condition.append(" OR ");
                condition.append("(LASTSEENDATETIME BETWEEN '")
                        .append(escapeLiteral(request.getT2DateRanges().get(i).getStartDate())).append("' AND '")
                        .append(escapeLiteral(request.getT2DateRanges().get(i).getEndDate())).append("')");
            }
            condition.append(") ");

            addFirstAND = Boolean.TRUE;

        }
        return addFirstAND;
    }

    /**
     * Renders any value through String.valueOf, so a null becomes the text null, then doubles
     * single quotes for use inside a SQL literal.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Appends one inclusion pattern, using " OR " after the first. When isCompanySrc is false, "%,
     * " is put before the pattern, so it matches only a name ending in ", " followed by the
     * pattern.
     */
    private static void appendSrcLikeCondition(StringBuilder condition, String srcString, String nameColumn,
                                               boolean isCompanySrc) {
        if (condition.length() > 1)
            condition.append(" OR ");
        condition.append(nameColumn).append(" LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' COLLATE " +
                "SQL_Latin1_General_CP1_CI_AI ");
    }

    /**
     * Appends one exclusion pattern, using " AND " after the first, so a row passes only if it
     * matches none of them. The prefix rule is the same as in appendSrcLikeCondition.
     */
    protected static void appendSrcNotLikeCondition(StringBuilder condition, String srcString,
                                                    String nameColumn, boolean isCompanySrc) {
        if (condition.length() > 1)
            condition.append(" AND ");
        // drop the leading "!" negation marker
        srcString = srcString.substring(1);

        // The srcString here already has its '!' removed. Quotes are doubled, and the collation
        // makes the comparison case- and accent-insensitive.
        condition.append(nameColumn).append(" NOT LIKE '").append(isCompanySrc ? "" : "%, ").append(srcString.replace("'", "''")).append("' " +
                "COLLATE SQL_Latin1_General_CP1_CI_AI ");
    }
}
