/*
 * Holds fragments of a personnel query over the Users table plus a separate count query. A full
 * query is QUERY_BEGIN, then optionally DETAIL_QUERY_PART, then QUERY_END; the detail part starts
 * with a comma and QUERY_END starts with FROM, so the pieces only fit in that order. Every extra
 * column comes from a correlated subquery keyed on Users.USERID.
 */
package com.evberex.communicationsuite.persistence.statements.settings;

public class PersonnelSqlStatements {
    /**
     * DATASOURCE gives fixed labels for UPDATETYPE 0 and 1. For 2 it gives the updater job's name
     * when a job id is set, a fixed placeholder when the user has more than one update source, and
     * otherwise the single sync source's name; any other UPDATETYPE yields NULL. EXTENSIONS
     * comma-joins the active extensions with TYPE below 2, excluding '-1' and '-2', for example
     * "100,101".
     */
    public static final String QUERY_BEGIN = "SELECT USERID, FIRSTNAME, EMPLOYEERECORDNUMBER, TITLE, EMAIL, " +
            "(SELECT SITENAME FROM Sites WHERE SITEID=Users.DEFAULTSITEID) AS SITE, " +
            "(SELECT DEPARTMENTNAME FROM Department WHERE Department.DEPARTMENTID=Users.DEFAULTDEPARTMENTID) AS DEPARTMENT, " +
            "(SELECT PROFILENAME FROM Profiles WHERE Profiles.PROFILEID=Users.PROFILEID) AS PROFILE, " +
            "CASE WHEN UPDATETYPE = 0 THEN 'Created_By_System' " +
            "WHEN UPDATETYPE = 1 THEN 'Created_By_UI' " +
            "WHEN UPDATETYPE = 2 THEN " +
            "CASE " +
            "WHEN AUTOUPDATERJOBID IS NOT NULL then (SELECT [NAME] FROM AutoUpdaterJobs  WHERE AutoUpdaterJobs.ID=AUTOUPDATERJOBID)  " +
            "else CASE " +
            " WHEN (SELECT COUNT(*) FROM Updatesourcesperson up WHERE up.USERID = Users.USERID) > 1 THEN '?????' " +
            "ELSE (SELECT SYNCSOURCENAME FROM Syncsources WHERE SOURCEID IN(SELECT SOURCEID FROM Updatesourcesperson where Updatesourcesperson.USERID=Users.USERID)) END " +
            "END " +
            "END AS DATASOURCE," +
            "(SELECT string_agg(EXTENSION, ',') FROM Userextension WHERE USERID = Users.USERID AND TYPE < 2 and Userextension.EXTENSION != '-1' and Userextension.EXTENSION != '-2' and  Userextension.STATUS = 1) AS EXTENSIONS";

    /**
     * Each column concatenates the country code, area code and number of each matching row, in
     * TELNUMBERSID order, into one string via FOR XML PATH; two rows give "A,B," with a trailing
     * comma. TMPTYPE chooses the column, and rows with TYPE -1 are excluded.
     */
    public static final String DETAIL_QUERY_PART =
            " ," +
                    "(SELECT CONCAT(COUNTRYCODE,AREACODE,TELNO,',') from Telnumbers WHERE Telnumbers.USERID=Users.USERID AND TMPTYPE = 10 AND TYPE!=-1 ORDER BY TELNUMBERSID FOR XML PATH('')) AS BUSSINESSNUMBERS, " +
                    "(SELECT CONCAT(COUNTRYCODE,AREACODE,TELNO,',') from Telnumbers WHERE Telnumbers.USERID=Users.USERID AND TMPTYPE = 14 AND TYPE!=-1 ORDER BY TELNUMBERSID FOR XML PATH('')) AS PERSONALNUMBERS, " +
                    "(SELECT CONCAT(COUNTRYCODE,AREACODE,TELNO,',') from Telnumbers WHERE Telnumbers.USERID=Users.USERID AND TMPTYPE = 15 AND TYPE!=-1 ORDER BY TELNUMBERSID FOR XML PATH('')) AS DIRECTNUMBERS, " +
                    "(SELECT CONCAT(COUNTRYCODE,AREACODE,TELNO,',') from Telnumbers WHERE Telnumbers.USERID=Users.USERID AND TMPTYPE = 11 AND TYPE!=-1 ORDER BY TELNUMBERSID FOR XML PATH('')) AS HOMENUMBERS, " +
                    "(SELECT CONCAT(COUNTRYCODE,AREACODE,TELNO,',') FROM Telnumbers WHERE Telnumbers.USERID=Users.USERID AND TMPTYPE = 12 AND TYPE!=-1 ORDER BY TELNUMBERSID FOR XML PATH('')) AS OTHERNUMBERS, " +
                    "LOCALE, UPDATEDON,USERTYPE";
    /**
     * Keeps only users with STATUS 1.
     */
    public static final String QUERY_END = " FROM Users WHERE STATUS=1";
    /**
     * Has no STATUS filter, so its count can exceed the number of rows returned by a query ending
     * in QUERY_END.
     */
    public static final String COUNT_QUERY = "SELECT COUNT(*) FROM Users";

}
