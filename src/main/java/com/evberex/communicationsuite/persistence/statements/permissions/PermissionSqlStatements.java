/*
 * Holds read queries that resolve a user's page rights through Users, Profileright, Rights and
 * Pages, plus a count of the companies the user can reach; each takes :userId and reads WITH
 * (NOLOCK).
 */
package com.evberex.communicationsuite.persistence.statements.permissions;

public class PermissionSqlStatements {

    /**
     * Both UNION halves return the user's rights. Only for page 'report.favourite.sent.server' is
     * a READF below 6 reported as 0, so a READF of 4 becomes 0 while 7 stays 7.
     */
    public static final String ALL_PERMISSIONS = "SELECT p.PAGEID,p.[URL], r.SUPERREADF, (CASE WHEN r.READF<6 THEN 0 ELSE r.READF END) AS READF, r.WRITEF FROM rights r WITH (NOLOCK), profileright pr WITH (NOLOCK), users u WITH (NOLOCK), pages p WITH (NOLOCK) WHERE u.PROFILEID = pr.PROFILEID AND pr.RIGHTID = r.RIGHTID AND p.URLID = r.URLID AND u.USERID = :userId AND p.PAGEID='report.favourite.sent.server' UNION SELECT p.PAGEID, p.[URL], r.SUPERREADF, r.READF, r.WRITEF FROM rights r WITH (NOLOCK), profileright pr WITH (NOLOCK), users u WITH (NOLOCK), pages p WITH (NOLOCK) WHERE u.PROFILEID = pr.PROFILEID AND pr.RIGHTID = r.RIGHTID AND p.URLID = r.URLID AND u.USERID = :userId AND p.PAGEID!='report.favourite.sent.server'";
    public static final String USER_PERMISSION = "SELECT r.READF, r.WRITEF, r.SUPERREADF, p.PAGEID, p.URL FROM Rights AS r WITH (NOLOCK) INNER JOIN Profileright AS pr WITH (NOLOCK) ON r.RIGHTID = pr.RIGHTID INNER JOIN Users AS u WITH (NOLOCK) ON pr.PROFILEID = u.PROFILEID INNER JOIN Pages AS p WITH (NOLOCK) ON r.URLID = p.URLID WHERE u.USERID = :userId AND p.PAGEID = :pageId";
    /**
     * Returns 1 when exactly one company exists, else 2 when the user's profile is 2. Otherwise it
     * returns the number of distinct companies among the user's active extension sites and active
     * default site, so sites in companies 5, 5 and 8 give 2. A site with no Sites row gives a NULL
     * company, which COUNT skips.
     */
    public static final String COMPANY_COUNT = "DECLARE @profileId int =  (SELECT PROFILEID FROM Users WHERE USERID = :userId)" +
            "SELECT CASE WHEN (SELECT COUNT(COMPANYID) FROM Company) = 1 THEN 1 WHEN (SELECT PROFILEID FROM Users WHERE USERID = :userId) = 2 THEN 2 ELSE  (SELECT COUNT(companys) AS companyCount FROM (SELECT DISTINCT(Sites.COMPANYID) AS companys FROM (SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID) tbl2) END AS companyCount";
}
