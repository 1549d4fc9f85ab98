/*
 * Builds SQL Server query text for user lookups from an OrganizationFilterRequest and returns it
 * as a StringBuilder for the caller to run. createSqlStatement builds the query in stages: a
 * SELECT list with a total count and organization labels, an optional GSM column and join, and a
 * FROM/WHERE that depends on whether search text is present. It then appends a filter for each
 * populated request field and ends with an ORDER BY. createUserSqlStatementForCallNote returns a
 * fixed three-group union. Both leave named parameters such as :userId, :deptId and :siteId in the
 * text, so the caller must bind them before execution.
 */
package com.evberex.communicationsuite.persistence.statements.settings;

import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;

import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * Holds only static builders with no shared state, so each call starts from a fresh StringBuilder.
 */
public class UserSettingSqlStatements {

    /**
     * Clauses are appended in the order SQL requires: select list, FROM and joins, WHERE with its
     * AND filters, the optional subscriber subquery, then ORDER BY. Every filter starts with "
     * AND", so it depends on the WHERE appended in either branch above it. The text contains
     * :userId only when the subscriber filter is applied.
     */
    public static StringBuilder createSqlStatement(OrganizationFilterRequest organizationFilterRequest) {

        StringBuilder userInfoSql = new StringBuilder();
        // TOP uses this count, so a request without rowCount returns at most 50 rows.
        int rowCount = Objects.nonNull(organizationFilterRequest.getRowCount()) ? organizationFilterRequest.getRowCount() : 50; // Default 50 if not provided

        // Check if GSM is requested
        boolean includeGSM = Objects.nonNull(organizationFilterRequest.getGsm()) &&
                organizationFilterRequest.getGsm().equals("1");

        // Construct GSM select and join parts if requested
        String gsmSelect = "";
        // Both parts stay empty when GSM is not requested, so appending them later adds nothing:
        // there is no GSMNO column and no Telnumbers join.
        String gsmJoin = "";
        if (includeGSM) {
            // For country code 90 only, a number shorter than seven digits is left-padded with
            // zeros to seven, so area code 212 with TELNO 12345 gives 2120012345. Other rows
            // simply join area code and number.
            gsmSelect = ", CASE WHEN LEN(tn.TELNO) < 7 AND tn.COUNTRYCODE = 90 THEN " +
                    "CONCAT(tn.AREACODE, REPLICATE('0', 7 - LEN(tn.TELNO)), tn.TELNO) " +
                    "ELSE CONCAT(tn.AREACODE, tn.TELNO) END AS GSMNO ";

            // The TYPE and TMPTYPE conditions sit in the ON clause rather than WHERE, so the LEFT
            // JOIN keeps users without a matching number in the result.
            gsmJoin = " LEFT JOIN Telnumbers tn ON us.USERID = tn.USERID " +
                    "AND tn.TYPE = 3 AND tn.TMPTYPE = 10 ";
        }

        // Adding the ascending and descending dense ranks of USERID and subtracting one gives the
        // number of distinct matching users, computed before TOP trims the page. With three users,
        // the first has ranks 1 and 3, so 1 + 3 - 1 = 3, and every row carries that same 3. The
        // organization cases take the text after the first ", " (CHARINDEX + 2), so 'X, Sales'
        // yields 'Sales'. NULLIF turns a '-' department into NULL, which CONCAT renders as empty.
        userInfoSql.append("SELECT DISTINCT TOP ").append(rowCount)
                .append(" DENSE_RANK() OVER(ORDER BY us.USERID ASC) + DENSE_RANK() OVER(ORDER BY us.USERID DESC) - 1 AS total_count, ")
                .append("us.STATUS AS status, ")
                .append("us.USERID AS userId, ")
                .append("us.FIRSTNAME AS firstName, ")
                .append("ISNULL(us.LASTNAME,'') AS lastName, ")
                .append("us.STATUS AS status, ")
                .append("us.USERNAME AS userName, ")
                .append("us.EMAIL AS EMAIL, ")
                .append("ISNULL(us.EMPLOYEERECORDNUMBER,'') AS employeerecordnumber, ")
                .append("CASE ")

                // 1. If no site and no dept, or company id 0 → company only
                .append("WHEN ((us.DEFAULTSITEID = 0 OR us.DEFAULTSITEID IS NULL) AND (us.DEFAULTDEPARTMENTID = 0 OR us.DEFAULTDEPARTMENTID IS NULL)) OR C.COMPANYID = 0   THEN ")
                .append("LTRIM(RTRIM(c.COMPANYNAME)) ")

                // 2. If department name contains ',' → include company, site part, and dept part (excluding '-')
                .append("WHEN d.DEPARTMENTNAME LIKE '%,%' THEN ")
                .append("CONCAT(")
                .append("LTRIM(RTRIM(c.COMPANYNAME)), ' / ', ")
                .append(" SUBSTRING(Sİ.SITENAME, CHARINDEX(',', Sİ.SITENAME) + 2, LEN(Sİ.SITENAME)), ' - ',   LTRIM(RTRIM( ")
                .append("NULLIF(SUBSTRING(d.DEPARTMENTNAME, CHARINDEX(',', d.DEPARTMENTNAME) + 2, LEN(d.DEPARTMENTNAME)), '-')")
                .append(")) ) ")

                // 3. Otherwise → full orgPart with '/', strip '-' from dept name
                .append("ELSE CONCAT(")
                .append("    LTRIM(RTRIM(c.COMPANYNAME)), ' / ', ")
                .append("LTRIM(RTRIM(Sİ.SITENAME)), ' - ', ")
                .append("LTRIM(RTRIM(NULLIF(d.DEPARTMENTNAME, '-')))")
                .append(") END AS ORGANIZATION, ")

                // organizationWithoutCompany part
                .append("CASE WHEN ((uS.DEFAULTSITEID = 0 OR uS.DEFAULTSITEID IS NULL) AND (uS.DEFAULTDEPARTMENTID = 0 OR uS.DEFAULTDEPARTMENTID IS NULL)) OR C.COMPANYID = 0 THEN NULL ")

                // Department name contains ',' → include only site and dept (skip '-')
                .append(" WHEN d.DEPARTMENTNAME LIKE '%,%' THEN ")
                .append("CONCAT( ")
                .append("SUBSTRING(Sİ.SITENAME, CHARINDEX(',', Sİ.SITENAME) + 2, LEN(Sİ.SITENAME)),' - ', ")
                .append("LTRIM(RTRIM(NULLIF(SUBSTRING(d.DEPARTMENTNAME, CHARINDEX(',', d.DEPARTMENTNAME) + 2, LEN(d.DEPARTMENTNAME)), '-')))")
                .append(")   ")

                // Default for organizationWithoutCompany
                .append("ELSE CONCAT(")
                .append("SUBSTRING(Sİ.SITENAME, CHARINDEX(',', Sİ.SITENAME) + 2, LEN(Sİ.SITENAME)), ")
                .append("' - ',  d.DEPARTMENTNAME ) END AS organizationWithoutCompany ")

                .append(gsmSelect); // Insert GSM if requested

        if(Objects.nonNull(organizationFilterRequest.getSearchText())){
            // With search text, utype marks UPDATETYPE 0 rows as 0 and all others as 1 so ORDER BY
            // can rank them. Rows of every UPDATETYPE stay eligible here, unlike in the other
            // branch.
            userInfoSql.append(", case when us.UPDATETYPE = 0 then 0 else 1 end as utype ")
                    .append(" FROM users us ")
                    .append(" LEFT JOIN Sites si ON us.DEFAULTSITEID = si.SITEID LEFT JOIN Company C ON C.COMPANYID=Sİ.COMPANYID  LEFT JOIN Department D ON D.DEPARTMENTID = US.DEFAULTDEPARTMENTID " +
                            "LEFT JOIN (select USERID, TYPE from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND Userextension.STATUS = 1 group by USERID, TYPE)" +
                            " as ue ON us.USERID = ue.USERID ");

            // The GSM join must follow the other joins and precede WHERE, because the select list
            // refers to its tn alias.
            userInfoSql.append(gsmJoin); // Insert GSM join if requested

            userInfoSql.append(" WHERE us.USERID!=0 ");

            // Quotes are doubled so the search text stays inside the SQL literal
            userInfoSql.append(" AND (us.SEARCH LIKE '%").append(organizationFilterRequest.getSearchText().replace("'", "''")).append("%' COLLATE Latin1_General_CI_AI ) ");

        }else{
            userInfoSql.append(" FROM users us ");
            userInfoSql.append(" LEFT JOIN Sites si ON us.DEFAULTSITEID = si.SITEID LEFT JOIN Company C ON C.COMPANYID=Sİ.COMPANYID  LEFT JOIN Department D ON D.DEPARTMENTID = US.DEFAULTDEPARTMENTID " +
                    "LEFT JOIN (select USERID, TYPE from Userextension WHERE TYPE < 2 AND Userextension.EXTENSION != '-1' AND Userextension.EXTENSION != '-2' AND " +
                    "Userextension.STATUS = 1 group by USERID, TYPE) as ue ON us.USERID = ue.USERID ");

            userInfoSql.append(gsmJoin); // Insert GSM join if requested


            // Without search text, only users with UPDATETYPE above 0 are listed.
            userInfoSql.append("WHERE us.USERID!=0 AND us.UPDATETYPE > 0 ");



        }

        // Add dynamic filters
        if (!CollectionUtils.isEmpty(organizationFilterRequest.getCompanyIds())) {
            // With search text the company clause opens an extra parenthesis that the string
            // appended later by this block closes, so the opening and closing strings must change
            // together.
            userInfoSql.append(Objects.nonNull(organizationFilterRequest.getSearchText()) ? " AND (si.COMPANYID IN (" : " AND si.COMPANYID IN (");
            for (int i = 0; i < organizationFilterRequest.getCompanyIds().size(); i++) {
                if (i > 0) userInfoSql.append(",");
                // IDs are written as their string form separated by commas. An empty list never
                // reaches this point because CollectionUtils.isEmpty skips the whole clause, which
                // would otherwise leave "IN ()".
                userInfoSql.append(organizationFilterRequest.getCompanyIds().get(i));
            }
            userInfoSql.append(") ");
            if (Objects.nonNull(organizationFilterRequest.getSearchText())) {
                userInfoSql.append(" OR si.COMPANYID IN (");
                for (int i = 0; i < organizationFilterRequest.getCompanyIds().size(); i++) {
                    if (i > 0) userInfoSql.append(",");
                    userInfoSql.append(organizationFilterRequest.getCompanyIds().get(i));
                }
                userInfoSql.append(")) ");
            }
        }

        if (!CollectionUtils.isEmpty(organizationFilterRequest.getSiteIds())) {
            userInfoSql.append(" AND us.DEFAULTSITEID  IN (");
            for (int i = 0; i < organizationFilterRequest.getSiteIds().size(); i++) {
                if (i > 0) userInfoSql.append(",");
                userInfoSql.append(organizationFilterRequest.getSiteIds().get(i));
            }
            userInfoSql.append(") ");
        }

        if (!CollectionUtils.isEmpty(organizationFilterRequest.getDepartmentIds())) {
            userInfoSql.append(" AND us.DEFAULTDEPARTMENTID IN (");
            for (int i = 0; i < organizationFilterRequest.getDepartmentIds().size(); i++) {
                if (i > 0) userInfoSql.append(",");
                userInfoSql.append(organizationFilterRequest.getDepartmentIds().get(i));
            }
            userInfoSql.append(") ");
        }

        if (!CollectionUtils.isEmpty(organizationFilterRequest.getUserIds())) {
            userInfoSql.append(" AND us.USERID IN (");
            for (int i = 0; i < organizationFilterRequest.getUserIds().size(); i++) {
                if (i > 0) userInfoSql.append(",");
                userInfoSql.append(organizationFilterRequest.getUserIds().get(i));
            }
            userInfoSql.append(") ");
        }

        if (Objects.nonNull(organizationFilterRequest.getOnlyUnauthorized()) && organizationFilterRequest.getOnlyUnauthorized()) {
            // Keeps only active users whose UPDATETYPE is non-zero and whose USERNAME is null or
            // blank after trimming.
            userInfoSql.append(" AND (us.UPDATETYPE != 0 AND (us.USERNAME IS NULL OR LTRIM(RTRIM(us.USERNAME))='') AND us.STATUS = 1)");
        }

        userInfoSql.append((organizationFilterRequest.getOnlyUser() != null && organizationFilterRequest.getOnlyUser()) ? " AND UPDATETYPE != 0 AND us.STATUS = 1 " : "");

        // STATUS '1' is added only when onlyUser is not true and hideSelected is true. When
        // onlyUser is true, the previous line has already required STATUS 1.
        userInfoSql.append(((organizationFilterRequest.getOnlyUser() != null && organizationFilterRequest.getOnlyUser()))||!organizationFilterRequest.getHideSelected()?"":" AND us.STATUS = '1' ");

        if(!Objects.isNull(organizationFilterRequest.getListManager()) && organizationFilterRequest.getListManager()==1){
            // ue comes from a LEFT JOIN, so this condition also drops users with no qualifying
            // extension row, because comparing NULL yields unknown.
            userInfoSql.append(" AND ue.TYPE != 0 ");
        }

        if(!Objects.isNull(organizationFilterRequest.getRealUsers()) && organizationFilterRequest.getRealUsers()==1){
            // Null USERTYPE is allowed explicitly because NOT IN on a NULL value is not true and
            // would exclude those users.
            userInfoSql.append(" AND (us.USERTYPE NOT IN (2,3,4) OR us.USERTYPE IS NULL) ");
        }


        if (Objects.nonNull(organizationFilterRequest.getSubscribers()) &&
                organizationFilterRequest.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue())) {

            // Restricts the result to users linked in usersforboss to the boss bound as :userId,
            // found either through Users or through active Userextension rows. UNION removes
            // duplicates between the two sources.
            userInfoSql.append(" AND us.USERID IN (")

                    // First Subquery: From Users
                    .append("SELECT u.USERID FROM Users u WITH (NOLOCK) ")
                    .append("JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = u.USERID ")

                    .append("UNION ")

                    // Second Subquery: From Userextension
                    .append("SELECT ue.USERID FROM Userextension ue WITH (NOLOCK) ")
                    .append("JOIN (SELECT DISTINCT USERID FROM usersforboss WITH (NOLOCK) WHERE BOSSID = :userId) emps ON emps.USERID = ue.USERID ")
                    .append("AND ue.STATUS=1) ");

        }


        if(Objects.nonNull(organizationFilterRequest.getSearchText())){
            // Sorting by utype descending puts users with non-zero UPDATETYPE first, then orders
            // by first name.
            userInfoSql.append(" ORDER BY utype desc,us.FIRSTNAME ASC ");
        }else{
            userInfoSql.append(" ORDER BY us.FIRSTNAME ASC ");
        }

        return userInfoSql;
    }


    /**
     * Returns colleagues of the user bound as :userId in three groups. A is the same department
     * and site, excluding that user; B is the same site in another department; C is another site
     * and department. TOP applies after the union, and ordering by GROUPNAME then firstName lists
     * A before B before C, so the closest colleagues fill the row limit first. Callers must bind
     * :userId, :deptId and :siteId.
     */
    public static StringBuilder createUserSqlStatementForCallNote(OrganizationFilterRequest organizationFilterRequest) {
        StringBuilder userInfoSql = new StringBuilder();
        int rowCount = Objects.nonNull(organizationFilterRequest.getRowCount()) ? organizationFilterRequest.getRowCount() : 50;

        // ue.EXTENSION != '-2' sits in WHERE, so users whose LEFT JOIN found no extension are
        // discarded, because NULL fails the comparison.
        return userInfoSql.append("SELECT DISTINCT TOP ").append(rowCount)
                .append(" * FROM ")
                .append(" (SELECT DISTINCT  us.USERID AS userId, us.FIRSTNAME            AS firstName, 'A' AS GROUPNAME FROM users us LEFT JOIN (userextension ue LEFT JOIN sites si ON ue.SITEID = si.SITEID) ON ue.USERID = us.USERID ")
                .append("WHERE us.USERID != 0 ")
                .append("AND us.USERID != :userId   ")
                .append("AND ue.EXTENSION != '-2'   ")
                .append("AND us.STATUS = '1'   ")
                .append("AND us.UPDATETYPE != 0   ")
                .append("AND us.DEFAULTDEPARTMENTID = :deptId   ")
                .append("AND us.DEFAULTSITEID = :siteId ")
                .append("UNION ")
                .append("SELECT DISTINCT us.USERID               AS userId, us.FIRSTNAME            AS firstName, 'B' AS GROUPNAME FROM users us LEFT JOIN (userextension ue LEFT JOIN sites si ON ue.SITEID = si.SITEID) ON ue.USERID = us.USERID ")
                .append("WHERE us.USERID != 0   ")
                .append("AND ue.EXTENSION != '-2'   ")
                .append("AND us.STATUS = '1'   ")
                .append("AND us.UPDATETYPE != 0   ")
                .append("AND us.DEFAULTDEPARTMENTID != :deptId   ")
                .append("AND us.DEFAULTSITEID = :siteId ")
                .append("UNION ")
                .append("SELECT DISTINCT  us.USERID               AS userId,  us.FIRSTNAME            AS firstName,  'C' AS GROUPNAME FROM users us LEFT JOIN (userextension ue LEFT JOIN sites si ON ue.SITEID = si.SITEID) ON ue.USERID = us.USERID ")
                .append("WHERE us.USERID != 0   ")
                .append("AND ue.EXTENSION != '-2'   ")
                .append("AND us.STATUS = '1'   ")
                .append("AND us.UPDATETYPE != 0   ")
                .append("AND us.DEFAULTDEPARTMENTID != :deptId   ")
                .append("AND us.DEFAULTSITEID != :siteId) A ORDER BY GROUPNAME, firstName");

    }




}
