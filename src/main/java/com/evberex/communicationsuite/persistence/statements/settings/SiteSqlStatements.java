/*
 * Builds SQL Server query text for listing the sites a user may see. It holds fixed query strings
 * and two static methods that return a StringBuilder. getSiteByPermissionAndRequest picks one of
 * three query shapes by permission type, then appends optional filters and finally an ORDER BY on
 * site name. getPbxSiteByPermissionAndRequest builds a simpler list of active sites linked to one
 * PBX. Callers must bind the named parameters :userId, :pbxId and :companyId themselves; row
 * counts, excluded PBX ids and company ids are written into the text as literals.
 */
package com.evberex.communicationsuite.persistence.statements.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;

import java.util.Objects;

import org.springframework.util.CollectionUtils;

public class SiteSqlStatements {


    /**
     * Unions the sites of the user's active extension rows with the user's default site. UNION ALL
     * keeps duplicates, but the outer DISTINCT removes them, so a site that is both the default
     * and an extension site comes back once.
     */
    public static final String USER_AUTHORIZED_SITES = "SELECT DISTINCT * FROM ( " +
            "SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 " +
            "UNION ALL " +
            "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl";

    /**
     * Same as USER_AUTHORIZED_SITES, except extension rows whose EXTENSION is '-1' are skipped, so
     * such a site appears only if it is also the user's default site.
     */
    public static final String USER_AUTHORIZED_SITES_DEFAULT = "SELECT DISTINCT * FROM ( " +
            "SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION !='-1' " +
            "UNION ALL " +
            "SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl";

    /**
     * Returns the negated SITEID of every '-1' extension row of the user, whatever its status; for
     * example, site 7 comes back as -7.
     */
    public static final String USER_NEGATIVE_SITES= "SELECT DISTINCT -SITEID AS SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ";


    /**
     * ADMINISTRATOR sees every site except SITEID 0. COMPANY and DEPARTMENT see sites of companies
     * tied to the user's own sites, or their subordinates' sites. Any other permission sees only
     * the user's own default and extension sites. departmentCompany is read only when the request
     * has a department.
     */
    public static StringBuilder getSiteByPermissionAndRequest(PermissionTypeEnums permissionTypeEnums, OrganizationFilterRequest request, Integer departmentCompany) {

        StringBuilder query = new StringBuilder();
        // Defaults to 2000 when the request gives no row count, and is written into TOP (n); for
        // example, 100 gives "TOP (100)". The fallback branch ignores it and always uses TOP 50.
        Integer rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 2000;
        if (permissionTypeEnums.equals(PermissionTypeEnums.ADMINISTRATOR)) {
            query.
                    append("SELECT DISTINCT TOP (").
                    append(rowCount).
                    append(") Sites.SITENAME, Sites.SITEID, Sites.SITECODE, ").
                    append("Sites.STATUS, CONVERT(varchar(50), Sites.DESCRIPTION) DESCRIPTION ");

            // The LEFT JOIN keeps sites with no PBX link. The NOT IN subquery is still needed
            // because a site linked to both PBX 1 and PBX 2 would pass the join test on its PBX 1
            // row when PBX 2 is excluded; NOT IN drops that site altogether.
            if(request.getExcludedPbxId() != null){

             query.append("FROM Sites WITH (NOLOCK) LEFT JOIN Pbxsites ps ON ps.SITEID = Sites.SITEID WHERE Sites.SITEID!=0 AND (ps.PBXID IS NULL OR ps.PBXID != ")
                    .append(request.getExcludedPbxId())
                    .append(")  AND Sites.SITEID NOT IN (SELECT SITEID FROM Pbxsites where PBXID = ")
                    .append(request.getExcludedPbxId())
                    .append(") ");
            }else {
                // Either form opens the WHERE clause here, so every later filter can start with
                // AND.
                query.append("FROM Sites WITH (NOLOCK) WHERE Sites.SITEID!=0 ");
            }
                // When hideSelected is set, only sites with STATUS '1' are kept.
                if (request.getHideSelected())
                    query.append(" AND Sites.STATUS = '1' ");
            // Company rules: with no companyIds, only the department's company is used, and only
            // when a department is given. With companyIds, the department's company is used if the
            // list contains it; all listed ids are used if there is no department. If a department
            // is given but its company is not in the list, no company filter is added.
            if (CollectionUtils.isEmpty(request.getCompanyIds())) {

                if (Objects.nonNull(request.getDepartment())) {
                    query.append(" AND ").
                            append("(").
                            append("Sites.COMPANYID IN (");
                    query.append(departmentCompany);
                    query.append(")) ");
                }

            } else {
                if (Objects.nonNull(request.getDepartment()) && request.getCompanyIds().contains(departmentCompany)){
                    query.append("AND ").
                            append("(").
                            append("Sites.COMPANYID IN (");
                    query.append(departmentCompany);
                    query.append(")) ");
                }else
                    if (Objects.isNull(request.getDepartment())){

                        query.append("AND ").
                                append("(").
                                append("Sites.COMPANYID IN (");
                        // Joins the ids with commas; for example, [3, 8] becomes "Sites.COMPANYID
                        // IN (3,8)".
                        for (int i = 0; i < request.getCompanyIds().size(); i++) {
                            if (i > 0)
                                query.append(",");
                            query.append(request.getCompanyIds().get(i));
                        }
                        query.append(")) ");
                    }

            }

            // Splits the search text on single spaces, and every word must occur in Sites.SEARCH,
            // since the LIKE tests are joined by AND. The collation makes the match case- and
            // accent-insensitive. Quotes are doubled so a word stays inside its literal: "north
            // o'hare" gives LIKE ('%north%') AND LIKE ('%o''hare%'). Two spaces in a row give an
            // empty word, and its '%%' pattern matches any non-null SEARCH.
            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                String[] searchTexts = request.getSearchText().split(" ");
                query.append(" AND (");
                for (int i = 0; i < searchTexts.length; i++) {
                    query.append("Sites.SEARCH LIKE ('%").append(searchTexts[i].replace("'", "''"))
                            .append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    if (i != searchTexts.length - 1)
                        query.append(" AND ");
                }
                query.append(")");
            }
            // only sites of the user's subordinates
            if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue()))
                query.append(" AND Sites.SITEID IN (SELECT DEFAULTSITEID AS SITEID " +
                        " FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 " +
                        " UNION " +
                        " SELECT SITEID " +
                        " FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
            // Comes after the optional subordinate filter, which limits results to the default
            // sites and active extension sites of active users whose BOSSID is :userId. The ORDER
            // BY must stay the final clause.
            query.append("ORDER BY Sites.SITENAME ASC");
        } else if (permissionTypeEnums.equals(PermissionTypeEnums.COMPANY) || permissionTypeEnums.equals(PermissionTypeEnums.DEPARTMENT)) {
            // Joins Company to return COMPANYNAME. The column order differs from the administrator
            // branch, with SITEID first.
            query.append("SELECT DISTINCT TOP (").append(rowCount).append(") ").
                    append("Sites.SITEID, Sites.SITENAME, Sites.SITECODE, Sites.STATUS, Company.COMPANYNAME, CONVERT(varchar(50), Sites.DESCRIPTION) DESCRIPTION ");

            // Uses the same PBX exclusion as the administrator branch, but here it opens the WHERE
            // clause without the SITEID != 0 test.
            if(request.getExcludedPbxId() != null) {

                query.append("FROM Sites WITH (NOLOCK) JOIN Company ON Sites.COMPANYID = Company.COMPANYID LEFT JOIN Pbxsites ps ON ps.SITEID = Sites.SITEID")
                        .append(" WHERE (ps.PBXID IS NULL OR ps.PBXID != ")
                        .append(request.getExcludedPbxId())
                        .append(")  AND Sites.SITEID NOT IN (SELECT SITEID FROM Pbxsites where PBXID = ")
                        .append(request.getExcludedPbxId())
                        .append(") ");
                // only sites of the user's subordinates
                if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                    // When DEPEND_ME is requested, the subordinate filter replaces the company
                    // scoping instead of being added to it.
                    query.append(" AND Sites.SITEID IN (SELECT DEFAULTSITEID AS SITEID " +
                            " FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 " +
                            " UNION " +
                            " SELECT SITEID " +
                            " FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
                } else {
                    // Scopes sites to companies that own a site where the user has an active
                    // extension, excluding site 0, unioned with the company of the user's default
                    // site. hideSelected is applied inside both halves, so only active sites count
                    // when the company set is worked out.
                    query.append(" AND (Sites.COMPANYID IN (SELECT DISTINCT Company.COMPANYID ").
                            append("FROM Userextension INNER JOIN Sites ON Userextension.SITEID = Sites.SITEID ")
                            .append("JOIN Company ON Company.COMPANYID = Sites.COMPANYID ")
                            .append("WHERE Userextension.USERID = (:userId) AND Userextension.[Status] = 1  AND Sites.SITEID!=0 ");
                    if (request.getHideSelected())
                        query.append("AND" + " Sites.STATUS = '1' ");
                    query.append("UNION ")
                            .append("SELECT DISTINCT Company.COMPANYID FROM Users WITH (NOLOCK) INNER JOIN Sites ON Users.DEFAULTSITEID = Sites.SITEID ")
                            .append("JOIN Company ON Company.COMPANYID = Sites.COMPANYID ")
                            .append("WHERE Users.USERID = (:userId) ");
                    if (request.getHideSelected())
                        query.append("AND" + " Sites.STATUS = '1' ");
                    query.append(" )) ");
                }

            }
            else {

                // Without an exclusion, this branch opens WHERE with either the subordinate scope
                // or the company scope, so the filters that follow can start with AND.
                query.append("FROM Sites WITH (NOLOCK) JOIN Company ON Sites.COMPANYID = Company.COMPANYID ");
                // only sites of the user's subordinates
                if (Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                    query.append(" WHERE Sites.SITEID IN (SELECT DEFAULTSITEID AS SITEID " +
                            " FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 " +
                            " UNION " +
                            " SELECT SITEID " +
                            " FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");
                } else {
                    // Same company scoping as the exclusion path, but here it is the first WHERE
                    // condition.
                    query.append(" WHERE (Sites.COMPANYID IN (SELECT DISTINCT Company.COMPANYID ").
                            append("FROM Userextension INNER JOIN Sites ON Userextension.SITEID = Sites.SITEID ")
                            .append("JOIN Company ON Company.COMPANYID = Sites.COMPANYID ")
                            .append("WHERE Userextension.USERID = (:userId) AND Userextension.[Status] = 1  AND Sites.SITEID!=0 ");
                    if (request.getHideSelected())
                        query.append("AND" + " Sites.STATUS = '1' ");
                    query.append("UNION ")
                            .append("SELECT DISTINCT Company.COMPANYID FROM Users WITH (NOLOCK) INNER JOIN Sites ON Users.DEFAULTSITEID = Sites.SITEID ")
                            .append("JOIN Company ON Company.COMPANYID = Sites.COMPANYID ")
                            .append("WHERE Users.USERID = (:userId) ");
                    if (request.getHideSelected())
                        query.append("AND" + " Sites.STATUS = '1' ");
                    query.append(" )) ");
                }
                }


            // Unlike the administrator branch, an empty companyIds list adds nothing here, because
            // the company scope above already limits the rows.
            if (!CollectionUtils.isEmpty(request.getCompanyIds())) {
                if (Objects.nonNull(request.getDepartment()) && request.getCompanyIds().contains(departmentCompany)){

                    query.append("AND (Sites.COMPANYID IN (");
                    query.append(departmentCompany);
                    query.append(")) ");
                }else
                if (Objects.isNull(request.getDepartment())){

                    query.append("AND (Sites.COMPANYID IN (");
                    for (int i = 0; i < request.getCompanyIds().size(); i++) {
                        if (i > 0)
                            query.append(",");
                        query.append(request.getCompanyIds().get(i));
                    }
                    query.append(")) ");
                }

            }

            // Adds the same per-word, quote-doubled LIKE filter as the administrator branch.
            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                String[] searchTexts = request.getSearchText().split(" ");
                query.append(" AND (");
                for (int i = 0; i < searchTexts.length; i++) {
                    query.append("Sites.SEARCH LIKE ('%").append(searchTexts[i].replace("'", "''"))
                            .append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    if (i != searchTexts.length - 1)
                        query.append(" AND ");
                }
                query.append(")");
            }

            // Also filters the outer Sites rows by status; the inner STATUS tests only decided
            // which companies qualify.
            if (request.getHideSelected())
                query.append("AND (Sites.STATUS = '1') ");

            // Ordering is appended last, after all optional filters.
            query.append(" ORDER BY Sites.SITENAME ASC");

        } else {

            // The fallback always returns at most 50 rows and ignores rowCount. It does not join
            // Company.
            query.append("SELECT DISTINCT TOP 50 Sites.SITENAME, Sites.SITEID, Sites.SITECODE, Sites.STATUS, CONVERT(varchar(50), Sites.DESCRIPTION) DESCRIPTION ").
            append(" FROM Sites WITH (NOLOCK) ");
            // Unless DEPEND_ME is requested, scopes the query to the user's own sites.
            if (Objects.isNull(request.getSubscribers()) || !request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {
                if(request.getExcludedPbxId() != null) {
                    query.append(" LEFT JOIN Pbxsites ps ON ps.SITEID = Sites.SITEID WHERE (ps.PBXID IS NULL OR ps.PBXID != ")
                            .append(request.getExcludedPbxId())
                            .append(")  AND Sites.SITEID NOT IN (SELECT SITEID FROM Pbxsites where PBXID = ")
                            .append(request.getExcludedPbxId())
                            .append(") ")
                            .append(" AND (Sites.SITEID IN (SELECT DEFAULTSITEID FROM ");
                }
               else {
                    // Opens the same site-scope fragment as the exclusion path, without the
                    // exclusion conditions.
                    query.append("  WHERE (SITEID IN (SELECT DEFAULTSITEID FROM ");
                }
                // Keeps the user's default site or any site of an active extension row. The OR is
                // parenthesised so the later AND filters apply to both sides. The default-site
                // lookup does not check the user's status.
                query.append("Users WHERE USERID = (:userId) ) OR Sites.SITEID IN (SELECT DISTINCT SITEID FROM Userextension WHERE USERID =(:userId) AND Userextension.[Status] = 1)) ");
            } else
                query.append(" WHERE Sites.SITEID IN (SELECT DEFAULTSITEID AS SITEID " +
                        " FROM Users u WITH (NOLOCK) JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID AND u.STATUS=1 " +
                        " UNION " +
                        " SELECT SITEID " +
                        " FROM Userextension ue WITH (NOLOCK) JOIN (SELECT DISTINCT u.USERID FROM usersforboss ub WITH (NOLOCK) JOIN Users u ON u.USERID = ub.USERID AND u.STATUS=1 WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID AND ue.STATUS=1) ");

            // Appended after every WHERE form above, so site 0 is dropped in all fallback cases.
            query.append(" AND Sites.SITEID != 0 ");

            if (request.getHideSelected())
                query.append(" AND Sites.STATUS = '1' ");

            if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
                String[] searchTexts = request.getSearchText().split(" ");
                query.append(" AND (");
                for (int i = 0; i < searchTexts.length; i++) {
                    query.append("Sites.SEARCH LIKE ('%").append(searchTexts[i].replace("'", "''"))
                            .append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    if (i != searchTexts.length - 1)
                        query.append(" AND ");
                }
                query.append(")");
            }

            // Applies the same department and company-list rules as the COMPANY and DEPARTMENT
            // branch.
            if (!CollectionUtils.isEmpty(request.getCompanyIds())) {

                if (Objects.nonNull(request.getDepartment()) && request.getCompanyIds().contains(departmentCompany)){

                    query.append("AND (Sites.COMPANYID IN (");
                    query.append(departmentCompany);
                    query.append(")) ");
                }else
                if (Objects.isNull(request.getDepartment())){

                    query.append("AND (Sites.COMPANYID IN (");
                    for (int i = 0; i < request.getCompanyIds().size(); i++) {
                        if (i > 0)
                            query.append(",");
                        query.append(request.getCompanyIds().get(i));
                    }
                    query.append(")) ");
                }


            }

            // Ordering is appended last, after the company filter.
            query.append(" ORDER BY Sites.SITENAME ASC");

        }

        return query;
    }

    /**
     * Lists active sites linked to the PBX bound as :pbxId, up to rowCount rows, default 50, with
     * an optional search filter and an optional company filter.
     */
    public static final StringBuilder getPbxSiteByPermissionAndRequest(OrganizationFilterRequest request) {
        StringBuilder query = new StringBuilder();
        Integer rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 50;
        query.
        append("SELECT DISTINCT TOP (").
                append(rowCount).
                append(") Sites.SITENAME, Sites.SITEID, Sites.SITECODE, ").
                append("Sites.STATUS, CONVERT(varchar(50), Sites.DESCRIPTION) DESCRIPTION, Sites.COMPANYID ").
                append("FROM Pbxsites pbxs WITH (NOLOCK) INNER JOIN Sites ON pbxs.SITEID = Sites.SITEID  ").
                append("WHERE Sites.STATUS = '1' AND  pbxs.PBXID = ").
                append(":pbxId ");
        // Uses the same word-by-word LIKE search as getSiteByPermissionAndRequest.
        if (Objects.nonNull(request.getSearchText()) && !request.getSearchText().equals("")) {
            String[] searchTexts = request.getSearchText().split(" ");
            query.append(" AND (");
            for (int i = 0; i < searchTexts.length; i++) {
                query.append("Sites.SEARCH LIKE ('%").append(searchTexts[i].replace("'", "''"))
                        .append("%') COLLATE SQL_Latin1_General_CP1_CI_AI ");
                if (i != searchTexts.length - 1)
                    query.append(" AND ");
            }
            query.append(")");
        }
        // Filters by company only when the request has a companyId, which the caller must bind as
        // :companyId.
        if (Objects.nonNull(request.getCompanyId())) {
            query.append(" AND (Sites.COMPANYID = ").
                    append(":companyId )");
        }
        // Ordering by site name is appended last, after the optional filters.
        query.append(" ORDER BY Sites.SITENAME ASC ");
        return query;
    }
}
