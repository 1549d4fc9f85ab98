/*
 * Builds SQL Server query text for department lookups, either as fixed strings or as
 * StringBuilders assembled from an OrganizationFilterRequest. The two builders return text that
 * has not been executed, so the caller must still bind the named parameters it contains: :userId
 * in the non-administrator and DEPEND_ME paths, and :pbxId and :companyId in the PBX query.
 * getDepartmentByPermissionAndRequest picks one base query by permission level and then appends
 * optional AND filters for status, companies, sites, search text and subordinates before a final
 * ORDER BY. The fixed strings return the department ids a user is linked to, either through
 * extension rows or through the user's default department.
 */
package com.evberex.communicationsuite.persistence.statements.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;

import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Holds only static members, so nothing here keeps state between calls.
 */
public class DepartmentSqlStatements {

    /**
     * The UNION ALL can yield the same id twice, and the outer DISTINCT collapses it; a user whose
     * active extension department and default department are both 5 gets a single row, 5.
     */
    public static final String USER_AUTHORIZED_DEPARTMENTS = "SELECT DISTINCT * FROM ("
            + " SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
            + "UNION ALL "
            + "SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl";

    /**
     * Matches the query above except that extension rows whose EXTENSION is '-1' are left out;
     * USER_NEGATIVE_DEPARTMENTS returns exactly those rows.
     */
    public static final String USER_AUTHORIZED_DEPARTMENTS_DEFAULT = "SELECT DISTINCT * FROM ("
            + " SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION !='-1' "
            + "UNION ALL "
            + "SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl";

    /**
     * Negates each id, so department 7 comes back as -7 and cannot be confused with the positive
     * ids from the two queries above; unlike those queries, this one has no Status filter.
     */
    public static final String USER_NEGATIVE_DEPARTMENTS = "SELECT DISTINCT -DEPARTMENTID AS DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ";

    // Doubles single quotes so the search text stays inside its SQL string literal
    private static String escapeSearchText(String searchText) {
        // For example, O'Brien becomes O''Brien.
        return searchText.replace("'", "''");
    }

    /**
     * Selects one of three query shapes from the permission level, appends each filter the request
     * supplies, and returns the builder. Each shape opens WHERE exactly once, so every later
     * filter begins with AND.
     */
    public static final StringBuilder getDepartmentByPermissionAndRequest(PermissionTypeEnums permissionTypeEnums, OrganizationFilterRequest request, Integer siteCompany) {
        StringBuilder query = new StringBuilder();
        // A null row count defaults to 2000 here, but the fallback branch ignores this value and
        // always uses TOP 50.
        Integer rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 2000;
        // Administrators get every department except id 0, with no scoping by user.
        if (permissionTypeEnums.equals(PermissionTypeEnums.ADMINISTRATOR)) {
            query.append("SELECT DISTINCT TOP (").append(rowCount).append(") " +
                    "Department.DEPARTMENTNAME, Department.DEPARTMENTID, Department.DEPARTMENTCODE, " +
                    "Department.STATUS, CONVERT(varchar(50), Department.DESCRIPTION) DESCRIPTION " +
                    "FROM Department WITH (NOLOCK) WHERE Department.DEPARTMENTID!=0 ");
            if (request.getHideSelected()) {
                query.append("AND Department.STATUS = '1' ");
            }
            // When a site is given, only siteCompany is used, and only if the requested company
            // list contains it; if the list lacks it, no company clause is added at all.
            if (!CollectionUtils.isEmpty(request.getCompanyIds())) {
                if (Objects.nonNull(request.getSite()) && request.getCompanyIds().contains(siteCompany)) {
                    query.append(" AND ");
                    query.append("(").append("Department.COMPANYID IN (");
                    query.append(siteCompany);
                    query.append(")) ");
                } else if (Objects.isNull(request.getSite())) {
                    query.append("AND ");
                    query.append("(").append("Department.COMPANYID IN (");
                    // Joins the ids with commas, so [3, 8] becomes IN (3,8).
                    for (int i = 0; i < request.getCompanyIds().size(); i++) {
                        if (i > 0) {
                            query.append(",");
                        }
                        query.append(request.getCompanyIds().get(i));
                    }
                    query.append(")) ");
                }
            } else if (Objects.nonNull(request.getSite())) {
                query.append(" AND ");
                query.append("(").append("Department.COMPANYID IN (");
                query.append(siteCompany);
                query.append(")) ");
            }
            // Limits results to companies that own the listed sites; because this is ANDed with
            // the company filter, a department must pass both.
            if (!CollectionUtils.isEmpty(request.getSiteIds())) {
                query.append("AND ");
                query.append("(Department.COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID IN (");
                for (int i = 0; i < request.getSiteIds().size(); i++) {
                    if (i > 0) {
                        query.append(",");
                    }
                    query.append(request.getSiteIds().get(i));
                }
                query.append(") )) ");
            }
            // Matches the text as a substring of the code, description or name; the collation
            // makes the match ignore case and accents, so "muhendis" also finds "Mühendis".
            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                query.append(" AND ");
                query.append("(Department.DEPARTMENTCODE LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DESCRIPTION LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DEPARTMENTNAME LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            }
            // DEPEND_ME keeps only departments of active users whose boss is :userId, covering
            // both their default department and their active extension departments; UNION removes
            // duplicates between the two.
            if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                query.append(" AND Department.DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID AS DEPARTMENTID FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 UNION SELECT DEPARTMENTID FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
            }

            // Appended last so that every filter lands before the ORDER BY.
            query.append("ORDER BY Department.DEPARTMENTNAME ASC");
        } else if (permissionTypeEnums.equals(PermissionTypeEnums.COMPANY) || permissionTypeEnums.equals(PermissionTypeEnums.SITE)) {
            query.append("SELECT TOP (").append(rowCount).append(") ")
                    .append("Department.DEPARTMENTID, Department.DEPARTMENTNAME, Department.DEPARTMENTCODE, Department.STATUS, Company.COMPANYNAME, CONVERT(varchar(50), Department.DESCRIPTION) DESCRIPTION ")
                    .append("FROM Department WITH (NOLOCK) JOIN Company ON Department.COMPANYID = Company.COMPANYID ");
            // DEPEND_ME replaces the company scoping, so subordinates' departments are returned
            // even if they belong to companies the user has no department in.
            if (!Objects.isNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                query.append(" WHERE Department.DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID AS DEPARTMENTID FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 UNION SELECT DEPARTMENTID FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
            } else {
                // Otherwise limits results to companies that own any department the user is linked
                // to, through an active extension or through the default department.
                query.append(" WHERE (Department.COMPANYID IN (SELECT DISTINCT Company.COMPANYID ")
                        .append("FROM Userextension INNER JOIN Department ON Userextension.DEPARTMENTID = Department.DEPARTMENTID ")
                        .append("JOIN Company ON Company.COMPANYID = Department.COMPANYID ")
                        .append("WHERE Userextension.USERID = (:userId) AND Userextension.[Status] = 1 AND Department.DEPARTMENTID!=0");
                // Inside the subquery, this keeps inactive departments from counting when the
                // user's companies are derived.
                if (request.getHideSelected()) {
                    query.append("AND Department.STATUS = '1' ");
                }
                query.append("UNION SELECT DISTINCT Company.COMPANYID FROM Users WITH (NOLOCK) INNER JOIN Department ON Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID ")
                        .append("JOIN Company ON Company.COMPANYID = Department.COMPANYID ")
                        .append("WHERE Users.USERID = (:userId) ");
                if (request.getHideSelected()) {
                    query.append("AND Department.STATUS = '1' ");
                }
                query.append(" )) ");
            }
            // Uses the same company rules as the administrator branch, but adds no siteCompany
            // restriction when the company list is empty.
            if (!CollectionUtils.isEmpty(request.getCompanyIds())) {
                if (Objects.nonNull(request.getSite()) && request.getCompanyIds().contains(siteCompany)) {
                    query.append("AND (Department.COMPANYID IN (");
                    query.append(siteCompany);
                    query.append(")) ");
                } else if (Objects.isNull(request.getSite())) {
                    query.append("AND (Department.COMPANYID IN (");
                    for (int i = 0; i < request.getCompanyIds().size(); i++) {
                        if (i > 0) {
                            query.append(",");
                        }
                        query.append(request.getCompanyIds().get(i));
                    }
                    query.append(")) ");
                }
            }
            if (!CollectionUtils.isEmpty(request.getSiteIds())) {
                query.append("AND ");
                query.append("(Department.COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID IN (");
                for (int i = 0; i < request.getSiteIds().size(); i++) {
                    if (i > 0) {
                        query.append(",");
                    }
                    query.append(request.getSiteIds().get(i));
                }
                query.append(") )) ");
            }
            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                query.append("AND (Department.DEPARTMENTCODE LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DESCRIPTION LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DEPARTMENTNAME LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            }
            // Filters the outer rows by status; the earlier checks only affected which companies
            // the subquery returned.
            if (request.getHideSelected()) {
                query.append("AND (Department.STATUS = '1') ");
            }
            query.append(" ORDER BY Department.DEPARTMENTNAME ASC");
        } else {
            // Used for any other permission value: at most 50 rows, with DISTINCT and without a
            // company name.
            query.append("SELECT DISTINCT TOP 50 Department.DEPARTMENTNAME, Department.DEPARTMENTID, Department.DEPARTMENTCODE, Department.STATUS, CONVERT(varchar(50),")
                    .append("Department.DESCRIPTION) DESCRIPTION FROM Department WITH (NOLOCK) ");
            if (!Objects.isNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                query.append(" WHERE Department.DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID AS DEPARTMENTID FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 UNION SELECT DEPARTMENTID FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
            } else {
                // Limits results to the user's default department and their active extension
                // departments.
                query.append(" WHERE (DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM ")
                        .append("Users WHERE USERID= (:userId) ) OR DEPARTMENTID IN (SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE USERID =(:userId) AND Userextension.[Status] = 1)) ");
            }
            // Excludes id 0 whichever WHERE variant was written above.
            query.append(" AND Department.DEPARTMENTID!=0 ");
            if (request.getHideSelected()) {
                query.append("AND Department.STATUS = '1' ");
            }
            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                query.append("AND (Department.DEPARTMENTCODE LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DESCRIPTION LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                        .append("OR Department.DEPARTMENTNAME LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI) ");
            }
            // Applies the same company rules as the other branches; since all filters are ANDed,
            // their order does not change which rows match.
            if (!CollectionUtils.isEmpty(request.getCompanyIds())) {
                if (Objects.nonNull(request.getSite()) && request.getCompanyIds().contains(siteCompany)) {
                    query.append("AND (Department.COMPANYID IN (");
                    query.append(siteCompany);
                    query.append(")) ");
                } else if (Objects.isNull(request.getSite())) {
                    query.append("AND (Department.COMPANYID IN (");
                    for (int i = 0; i < request.getCompanyIds().size(); i++) {
                        if (i > 0) {
                            query.append(",");
                        }
                        query.append(request.getCompanyIds().get(i));
                    }
                    query.append(")) ");
                }
            }
            // Limits results to companies that own the listed sites, as in the other branches.
            if (!CollectionUtils.isEmpty(request.getSiteIds())) {
                query.append("AND ");
                query.append("(Department.COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID IN (");
                for (int i = 0; i < request.getSiteIds().size(); i++) {
                    if (i > 0) {
                        query.append(",");
                    }
                    query.append(request.getSiteIds().get(i));
                }
                query.append(") )) ");
            }
            query.append(" ORDER BY Department.DEPARTMENTNAME ASC");
        }
        return query;
    }

    /**
     * Returns active departments belonging to companies that have a site linked to :pbxId,
     * defaulting to 50 rows; the caller binds :pbxId, and also :companyId when the request has
     * one.
     */
    public static final StringBuilder getPbxDepartmentByPermissionAndRequest(OrganizationFilterRequest request) {
        StringBuilder query = new StringBuilder();
        Integer rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50;
        query.append("SELECT DISTINCT TOP (").append(rowCount).append(") " +
                "Department.DEPARTMENTNAME, Department.DEPARTMENTID, Department.DEPARTMENTCODE, " +
                "Department.STATUS, CONVERT(varchar(50), Department.DESCRIPTION) DESCRIPTION, Department.COMPANYID " +
                "FROM Department WITH (NOLOCK) WHERE Department.STATUS = '1' " +
                "AND (Department.COMPANYID IN ( ")
                .append(" SELECT si.COMPANYID as COMPANYID FROM Pbxsites pbxs INNER JOIN Sites si on pbxs.SITEID = si.SITEID where pbxs.PBXID = " + ":pbxId" + " GROUP BY si.COMPANYID)) ");
        if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
            query.append(" AND (Department.DEPARTMENTCODE LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append("OR Department.DESCRIPTION LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append("OR Department.DEPARTMENTNAME LIKE ('%").append(escapeSearchText(request.getSearchText())).append("%') COLLATE SQL_Latin1_General_CP1_CI_AI) ");
        }
        // The request's company id only decides whether this clause is added; its value is bound
        // later through :companyId rather than written into the text.
        if (Objects.nonNull(request.getCompanyId())) {
            query.append(" AND (Department.COMPANYID = ").append(":companyId ").append(")");
        }
        query.append(" ORDER BY Department.DEPARTMENTNAME ASC ");

        return query;
    }
}
