/*
 * Holds T-SQL query strings about users, their extensions, telephone numbers and mobile tokens,
 * plus a short-lived record of numbers being dialed. Callers bind the named parameters (:userId,
 * :number, :companyId, :dialDateTime) through a named-parameter template. The class keeps no
 * state. Several queries read WITH (NOLOCK) and use ISNULL so that a missing value comes back as
 * an empty string rather than NULL.
 */
package com.evberex.communicationsuite.persistence.statements.users;

/**
 * class for queries about Users
 */
public class UserSqlStatements {

//    query for user data by id
    public static final String USER_DATA = "SELECT " +
            "Users.USERID, " +
            "Users.NOTES," +
            "Users.USERNAME, " +
            "ISNULL(Users.FIRSTNAME, '') AS FIRSTNAME, " +
            "ISNULL(EMAIL, '') AS EMAIL, " +
            "ISNULL(TITLE, '')TITLE, " +
            "EMPLOYEERECORDNUMBER AS RECORDNUMBER, " +
            "ISNULL(DEPARTMENTNAME, '') AS DEPARTMENTNAME, " +
            "ISNULL(LOCALE, '') AS LOCALE, " +
            "ISNULL(Sites.SITENAME, '') AS SITENAME, " +
            "ISNULL(Sites.COMPANYID, '') AS DEFAULTCOMPANYID," +
            "ISNULL(DEFAULTSITEID, '') AS DEFAULTSITEID, " +
            "ISNULL(DEFAULTDEPARTMENTID, '') AS DEFAULTDEPARTMENTID, " +
            "ISNULL(Users.PROFILEID, '') AS PROFILEID, " +
            "Users.DEFAULTBOSSID, " +
            "Users.UPDATETYPE, " +
            "Users.USERTYPE, " +
            "UT.TYPENAME, " +
            "Users.STATUS, " +
            "(SELECT [NAME] FROM AutoUpdaterJobs WHERE ID = (SELECT AUTOUPDATERJOBID FROM Users WHERE USERID= :userId)) AS JOBNAME, " +
            "CASE WHEN Users.PROFILEID IS NOT NULL AND Users.PROFILEID != 0 THEN Profiles.PROFILENAME ELSE  '' END AS PROFILENAME, " +
            "(SELECT FIRSTNAME FROM Users where USERID IN (SELECT DEFAULTBOSSID FROM Users WHERE USERID =:userId )) AS BOSS, " +
            "Company.PROFILENOTE " +
            "FROM Users " +
            "LEFT JOIN Profiles " +
            "ON (Users.PROFILEID = Profiles.PROFILEID) " +
            "LEFT JOIN Department " +
            "ON (Department.DEPARTMENTID = Users.DEFAULTDEPARTMENTID ) " +
            "LEFT JOIN Sites " +
            "ON (Sites.SITEID = Users.DEFAULTSITEID) " +
            "LEFT JOIN UserTypes UT on (Users.USERTYPE = UT.ID)" +
            "LEFT JOIN Company " +
            "ON (Sites.COMPANYID = Company.COMPANYID) " +
            "WHERE USERID = :userId ";

//    query for the first 4 extensions
    public static final String EXTENSIONS_TOP_4 = "SELECT TOP 4 ue.EXTENSION, d.DEPARTMENTNAME, s.SITENAME, ue.SITEID, ue.DEPARTMENTID, p.NAME, ue.PBXID uePbxId, ps.PBXID psPbxId, p.ID pbxId " +
            "FROM Userextension AS ue WITH (NOLOCK) " +
            "LEFT JOIN Department AS d WITH (NOLOCK) ON d.DEPARTMENTID=ue.DEPARTMENTID " +
            "LEFT JOIN Sites AS s WITH (NOLOCK) ON s.SITEID=ue.SITEID " +
            "LEFT JOIN Pbxsites ps on s.SITEID = ps.SITEID AND ps.PBXID=ue.PBXID " +
            "LEFT JOIN Pbxs p on ps.PBXID = p.ID " +
            "WHERE ue.STATUS = 1 AND ue.USERID = :userId " +
            "AND EXTENSION != '-1' AND EXTENSION != '-2' " +
            "AND ue.TYPE != 2 " + // NOT HUNT MEMBER
            "ORDER BY ue.EXTENSION";

//    query for all extensions
    public static final String EXTENSIONS_ALL = "SELECT ue.EXTENSION, d.DEPARTMENTNAME, s.SITENAME, ue.SITEID, ue.DEPARTMENTID, p.NAME, ue.PBXID uePbxId, ps.PBXID psPbxId, p.ID pbxId " +
            "FROM Userextension AS ue WITH (NOLOCK) " +
            "LEFT JOIN Department AS d WITH (NOLOCK) ON d.DEPARTMENTID=ue.DEPARTMENTID " +
            "LEFT JOIN Sites AS s WITH (NOLOCK) ON s.SITEID=ue.SITEID " +
            "LEFT JOIN Pbxsites ps on s.SITEID = ps.SITEID AND ps.PBXID=ue.PBXID " +
            "LEFT JOIN Pbxs p on ps.PBXID = p.ID " +
            "WHERE ue.STATUS = 1 AND ue.USERID = :userId " +
            "AND EXTENSION != '-1' AND EXTENSION != '-2' " +
            "AND ue.TYPE != 2 " + // NOT HUNT MEMBER
            "ORDER BY ue.EXTENSION";

//    CORPORATE / TEMPORARY TYPE = 3 + MOBIL / FIXED TYPE = 6
    public static final String TEL_NUMBERS = "SELECT COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION] " +
            "FROM Telnumbers WITH (NOLOCK) " +
            "WHERE USERID = :userId " +
            "AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL) " + // CORPORATE AND TEMPORARY
            "OR ([TYPE] = 6 AND TMPTYPE IS NULL))"; // MOBILE AND FIXED

    /**
     * Keeps only the type 3 branch of TEL_NUMBERS (TMPTYPE not null) and drops the type 6 rows
     * where TMPTYPE is null.
     */
    public static final String TEL_NUMBERS_PERSONAL = "SELECT COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION] " +
            "FROM Telnumbers WITH (NOLOCK) " +
            "WHERE USERID = :userId " +
            "AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL))"; // CORPORATE AND TEMPORARY

    /**
     * Builds a GSM number key for each row. When TELNO has fewer than 7 characters and COUNTRYCODE
     * is '90', TELNO is left-padded with zeros to 7 digits first. For example, AREACODE '212' and
     * TELNO '12345' give '0000000'+'12345', whose right 7 characters are '0012345', so the key is
     * '2120012345'. Otherwise the key is AREACODE followed by TELNO. Lines contributes only the
     * row with the latest BILLDATE for that key and user. AllGSMLines supplies the limits.
     * LINETYPE values 1-5 become labels; any other value gives 'No_Bill' when TMPTYPE is 10 and
     * NULL otherwise.
     */
    public static final String TEL_NUMBERS_PERSONAL_BILL = "SELECT distinct Telnumbers.USERID, COUNTRYCODE, AREACODE, TELNO, [TYPE], TMPTYPE, [DESCRIPTION], " +
            "CASE WHEN Lines.LINETYPE = 1 THEN 'Voice' WHEN Lines.LINETYPE = 2 THEN 'Data_Line' WHEN Lines.LINETYPE = 3 THEN 'M2M' WHEN Lines.LINETYPE = 4 THEN 'Pos_Line'  WHEN Lines.LINETYPE = 5 THEN 'FCT_Line' ELSE CASE WHEN TMPTYPE = 10 THEN 'No_Bill' ELSE NULL END END AS LINETYPE, " +
            "BILLDATE, MINDATA, MAXDATA, a.DATALIMIT, a.VOICELIMIT, a.DOMESTICCOSTLIMIT, TRIM(',' FROM PERMINENTTARIFFS) TARIFFID, TariffAgg.TARIFFNAMES, a.NOTES " +
            "FROM Telnumbers WITH (NOLOCK) LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) " +
            "LEFT JOIN AllGSMLines a ON a.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = a.USERID " +
            "OUTER APPLY (SELECT STRING_AGG(T.NAME, ',') AS TARIFFNAMES FROM STRING_SPLIT(TRIM(',' FROM PERMINENTTARIFFS), ',') AS ss " +
            "         LEFT JOIN Tariffs T ON CAST(T.ID AS NVARCHAR(100)) = ss.value) AS TariffAgg " +
            "WHERE Telnumbers.USERID = :userId " +
            "AND (([TYPE] = 3 AND TMPTYPE IS NOT NULL))"; // CORPORATE AND TEMPORARY

    /**
     * Returns only the PASSWORD column of the one user.
     */
    public static final String USER_PASSWORD = "SELECT PASSWORD FROM Users WITH (NOLOCK) WHERE USERID = :userId";

    /**
     * Yields 0 when the user has no active token. Rows with an empty TOKEN do not count.
     */
    public static final String MOBILE_TOKEN = "SELECT COUNT (*) FROM MobileToken WHERE STATUS = 1 AND TOKEN != '' AND USERID = :userId";

    /**
     * The insert runs only if no other user has a row for the same number within the window. Rows
     * from the same user never block it. DATEDIFF(MINUTE, ...) counts minute boundaries crossed,
     * not elapsed time, so the window is at most five clock-minute boundaries rather than exactly
     * 300 seconds.
     */
    public static final String INSERT_NOW_DIALING = "IF NOT EXISTS ( " +
            "SELECT * FROM NowDialing WHERE NUMBER = :number AND USERID <> :userId " +
            "AND DATEDIFF(MINUTE, DIALDATETIME ,GETDATE()) < 5 " +
            ") INSERT INTO NowDialing (NUMBER, USERID, COMPANYID, DIALDATETIME ) VALUES ( :number, :userId, :companyId, :dialDateTime) ";
    /**
     * Uses the same five-minute, other-user test as INSERT_NOW_DIALING, so a caller can see the
     * newest row that would block an insert.
     */
    public static final String NOW_DIALING = "SELECT top 1 * FROM NowDialing WHERE NUMBER = :number AND USERID <> :userId " +
            "AND DATEDIFF(MINUTE, DIALDATETIME ,GETDATE()) < 5 ORDER BY DIALDATETIME DESC";
}
