/*
 * Supplies the T-SQL that checks one staged personnel import (the TemporaryPersonnel rows sharing
 * an IMPORTID) against Users, Sites, Department, Company, Telnumbers and Userextension. It labels
 * each row through IMPORTSTATUS and RESULT, and stages extension and phone changes in
 * TemporaryExtension and TemporaryTelnumbers. SET_VARIABLES declares the batch variables, and
 * SET_ORGANIZATIONS, which reads them, resolves company, site and department ids. VALIDATE then
 * runs the main classification and leaves named slots for the cursor and check fragments below,
 * which read the variables and the @deletedPersonels table that VALIDATE declares. Many steps
 * touch only rows whose IMPORTSTATUS is still NULL, so statement order decides which label a row
 * keeps; GET_CONTROL_RESULT_STRING declares its own @IMPORTID and counts the labels afterwards.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.personnel;

/**
 * Holds constants only: every member is a public static final String of SQL text, so the class
 * keeps no state. The order of use is set by the variables each batch declares or expects to find
 * already declared.
 */
public class ImportControlPersonnelSqlStatements
{
    public static final String SET_VARIABLES =
            " DECLARE @process_type bigint, " +
            "@IMPORTID bigint, " +
            "@JOBID bigint, " +
            "@HEADERHASUSERNAME INT = 0, " +
            "@HEADERHASPROFILENAME INT = 0, " +
            "@COMPANYNAMEREFINED NVARCHAR(MAX), " +
            "  @SITEID BIGINT, " +
            "@DEPARTMENTID BIGINT, " +
            "@COMPANYID BIGINT " +
            "  " +
            "set @process_type = :processType " +
            "set @IMPORTID = :importId " +
            "set @JOBID = :jobid ";

    /**
     * Fills COMPANYNAMEREFINED and COMPANYID for the import's rows, then SITEID and DEPARTMENTID,
     * and finally writes the distinct company ids to ImportHistory.COMPANIES. Names are compared
     * under SQL_Latin1_General_CP1_CI_AI, so case and accents are ignored. Only companies, sites
     * and departments with STATUS 1 take part. Within each group the statements run in order and a
     * later match overwrites an earlier one, so the last rule that matches decides, and a row no
     * rule matches keeps its previous values.
     */
    public static final String SET_ORGANIZATIONS =
            " UPDATE d  " +
            "  SET COMPANYNAMEREFINED = E.COMPANYNAME, COMPANYID = E.REALCOMPANYID  " +
            "  FROM TemporaryPersonnel d  " +
            "  JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.COMPANYNAME) " +
            " WHERE c.STATUS = 1 AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " " +
            "UPDATE d  " +
            "  SET COMPANYNAMEREFINED = SUBSTRING (E.SITENAME ,0,Charindex(',', E.SITENAME )), COMPANYID = E.REALCOMPANYID  " +
            "  FROM TemporaryPersonnel d  " +
            "  JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = SUBSTRING (TP.SITENAME ,0,Charindex(',', TP.SITENAME ))) " +
            " WHERE c.STATUS = 1 " +
            " AND tp.SITENAME IS NOT NULL AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            "UPDATE d  " +
            "  SET COMPANYNAMEREFINED = SUBSTRING (E.DEPARTMENTNAME ,0,Charindex(',', E.DEPARTMENTNAME )), COMPANYID = E.REALCOMPANYID  " +
            "  FROM TemporaryPersonnel d  " +
            "  JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = SUBSTRING (TP.DEPARTMENTNAME ,0,Charindex(',', TP.DEPARTMENTNAME ))) " +
            " WHERE c.STATUS = 1 " +
            " AND tp.DEPARTMENTNAME IS NOT NULL AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d  " +
            "  SET SITEID = E.SITEID  " +
            "  FROM TemporaryPersonnel d  " +
            "  JOIN ( SELECT A.IMPORTROWID,s.SITEID, A.COMPANYNAME FROM (SELECT  * " +
            " from TemporaryPersonnel tp WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  JOIN Sites  s WITH (NOLOCK) " +
            "ON (s.SITECODE  Collate SQL_Latin1_General_CP1_CI_AI = A.SITENAME ) " +
            "JOIN Company c ON (c.COMPANYID = s.COMPANYID)  WHERE s.STATUS = 1  AND s.SITECODE IS NOT NULL AND " +
            "A.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = c.COMPANYNAME and c.STATUS = 1" +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " " +
            " UPDATE d " +
            " SET SITEID = E.SITEID " +
            " FROM TemporaryPersonnel d " +
            " JOIN ( SELECT A.IMPORTROWID,s.SITEID FROM (SELECT CONCAT(COMPANYNAME,', ', SITENAME) as asa ,*" +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  JOIN Sites  s WITH (NOLOCK) " +
            "ON (s.SITENAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) WHERE s.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d SET SITEID = E.SITEID FROM " +
            "TemporaryPersonnel d " +
            " JOIN (SELECT A.IMPORTROWID,s.SITEID FROM ( SELECT SITENAME as asa ,* " +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Sites  s WITH (NOLOCK) ON (s.SITENAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) WHERE s.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d  " +
            "  SET DEPARTMENTID = E.DEPARTMENTID " +
            " FROM TemporaryPersonnel d " +
            " JOIN ( SELECT A.IMPORTROWID,d.DEPARTMENTID, A.COMPANYNAME FROM ( SELECT  * " +
            " from TemporaryPersonnel tp WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A " +
            " JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTCODE  Collate SQL_Latin1_General_CP1_CI_AI = A.DEPARTMENTNAME ) " +
            "JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = d.COMPANYID)  WHERE d.STATUS = 1 " +
            " AND d.DEPARTMENTCODE IS NOT NULL AND A.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = c.COMPANYNAME and c.STATUS = 1" +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d   " +
            " SET DEPARTMENTID = E.DEPARTMENTID  " +
            " FROM TemporaryPersonnel d   " +
            " JOIN ( SELECT A.IMPORTROWID , d.DEPARTMENTID FROM ( SELECT CONCAT(COMPANYNAME,', ', DEPARTMENTNAME) as asa ,*" +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTNAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) " +
            "WHERE d.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " " +
            " UPDATE d  " +
            " SET DEPARTMENTID = E.DEPARTMENTID  " +
            " FROM TemporaryPersonnel d  " +
            " JOIN ( SELECT A.IMPORTROWID , d.DEPARTMENTID FROM ( SELECT DEPARTMENTNAME as asa ,*" +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTNAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) " +
            "WHERE d.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            "" +
            " UPDATE ImportHistory SET COMPANIES = ( SELECT " +
            " STRING_AGG(COMPANYID,',') as STRINGAGG FROM (SELECT DISTINCT COMPANYID from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)A ) " +
            " WHERE IMPORTID = @IMPORTID ";

    public static final String VALIDATE =
            " DECLARE @process_type bigint, " +
            "@IMPORTID bigint, " +
            "@JOBID bigint, " +
            "@HEADERHASUSERNAME INT = 0, " +
            "@HEADERUSERTYPE INT = 0, " +
            "@HEADERHASPROFILENAME INT = 0, " +
            "@COMPANYNAMEREFINED NVARCHAR(MAX), " +
            "  @SITEID BIGINT, " +
            "@DEPARTMENTID BIGINT, " +
            "@COMPANYID BIGINT " +
            "  " +
            "set @process_type = :processType " +
            "set @IMPORTID = :importId " +
            "set @JOBID = :jobid " +
            " DECLARE @deletedPersonels TABLE " +
            "  (      DELETEDPERSONELID BIGINT   ) " +
            "IF (@process_type = 3) BEGIN " +
            " INSERT INTO @deletedPersonels (DELETEDPERSONELID) " +
            " (SELECT U.USERID FROM Users U WITH (NOLOCK) JOIN Sites s WITH (NOLOCK) ON s.SITEID = u.DEFAULTSITEID JOIN " +
            "  (SELECT value FROM   STRING_SPLIT((SELECT COMPANIES  FROM  ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID) , ','))A ON A.value = s.COMPANYID " +
            " WHERE  ( ( @JOBID IS NULL AND UPDATETYPE = 1 ) OR ( @JOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID ) ) AND u.STATUS != 0 " +
            " UNION " +
            " SELECT USERID FROM Users WITH (NOLOCK) WHERE @JOBID IS NOT NULL AND AUTOUPDATERJOBID = @JOBID AND STATUS = 1 " +
            "   AND DEFAULTSITEID NOT IN (SELECT SITEID FROM Sites WITH (NOLOCK) WHERE COMPANYID in (SELECT DISTINCT COMPANYID FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)) " +
            " EXCEPT " +
            " SELECT * FROM( " +
            " SELECT u.USERID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON (tp.EMAIL COLLATE Latin1_General_CI_AI = U.EMAIL COLLATE Latin1_General_CI_AI) " +
            "         JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID) JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID) WHERE tp.EMAIL IS NOT NULL " +
            "  AND u.EMAIL IS NOT NULL AND u.STATUS = 1  AND IMPORTID = @IMPORTID  AND ((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID)) " +
            " UNION ALL " +
            " SELECT u.USERID FROM   TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK)  ON ( tp.EMPLOYEERECORDNUMBER COLLATE  Latin1_General_CI_AI = U.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI ) " +
            "                JOIN Sites s WITH (NOLOCK) ON ( s.SITEID = u.DEFAULTSITEID ) JOIN Company c WITH (NOLOCK) ON ( c.COMPANYID = S.COMPANYID ) WHERE  tp.EMPLOYEERECORDNUMBER IS NOT NULL " +
            "                          AND ( c.COMPANYNAME COLLATE Latin1_General_CI_AI = tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI ) " +
            "                          AND u.EMPLOYEERECORDNUMBER IS NOT NULL AND u.STATUS = 1 AND IMPORTID = @IMPORTID AND ( ( @JOBID IS NULL AND UPDATETYPE = 1 ) " +
            "                                 OR ( @JOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID ) ) " +
            "  UNION ALL " +
            " SELECT u.USERID  FROM   TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON ( tp.FIRSTNAME COLLATE Latin1_General_CI_AI = U.FIRSTNAME COLLATE Latin1_General_CI_AI ) " +
            "                          JOIN Sites s WITH (NOLOCK)  ON ( s.SITEID = u.DEFAULTSITEID ) JOIN Company c WITH (NOLOCK) ON ( c.COMPANYID = S.COMPANYID ) " +
            "                   WHERE  tp.EMPLOYEERECORDNUMBER IS NULL AND tp.FIRSTNAME IS NOT NULL AND ( c.COMPANYNAME COLLATE Latin1_General_CI_AI = tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI) " +
            "                          AND u.STATUS = 1 AND IMPORTID = @IMPORTID AND ( ( @JOBID IS NULL AND UPDATETYPE = 1 ) OR ( @JOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID ) ) " +
            "                            UNION ALL " +
            " SELECT u.USERID  FROM   TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON ( tp.USERNAME COLLATE Latin1_General_CI_AI = U.USERNAME COLLATE Latin1_General_CI_AI ) " +
            "                 JOIN Sites s WITH (NOLOCK) ON ( s.SITEID = u.DEFAULTSITEID ) JOIN Company c WITH (NOLOCK) ON ( c.COMPANYID = S.COMPANYID ) " +
            "                   WHERE  tp.EMPLOYEERECORDNUMBER IS NULL AND tp.FIRSTNAME IS NULL AND tp.USERNAME IS NOT NULL AND ( c.COMPANYNAME COLLATE Latin1_General_CI_AI = tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI) " +
            "                          AND u.EMPLOYEERECORDNUMBER IS NOT NULL AND u.STATUS = 1 " +
            "                          AND ( ( @JOBID IS NULL AND UPDATETYPE = 1 ) OR ( @JOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID ) ) AND IMPORTID = @IMPORTID " +
            "   )A) " +
            "  INSERT INTO TemporaryExtension (EXTENSION, USERID, STATUS, IMPORTID) " +
            " (SELECT UE.EXTENSION,ue.USERID,1,@IMPORTID FROM Userextension  ue WITH (NOLOCK) JOIN @deletedPersonels dp  ON dp.DELETEDPERSONELID = ue.USERID WHERE STATUS !=0) " +
            "  INSERT INTO TemporaryTelnumbers (TELNUMBERSID,STATUS,USERID,IMPORTID) " +
            " (SELECT tn.TELNUMBERSID, 1, tn.USERID, @IMPORTID FROM Telnumbers tn WITH (NOLOCK) " +
            "  JOIN @deletedPersonels dp  ON dp.DELETEDPERSONELID = tn.USERID " +
            " WHERE tn.TYPE != -1 ) END " +
            "IF CHARINDEX('\"PROFILENAME\"',(SELECT HEADERS FROM ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID ) ) > 0 " +
            " SET @HEADERHASPROFILENAME = 1 " +
            "IF CHARINDEX('\"USERNAME\"',(SELECT HEADERS FROM ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID ) ) > 0 " +
            " SET @HEADERHASUSERNAME = 1 " +
            " IF CHARINDEX('\"USERTYPE\"',(SELECT HEADERS FROM ImportHistory WITH (NOLOCK) WHERE IMPORTID = @IMPORTID ) ) > 0 " +
            " SET @HEADERUSERTYPE = 1 " +
            "  " +
            "UPDATE d " +
            " SET IMPORTSTATUS = 3,  " +
            "RESULT = 'redundant personnel in the file',  " +
            "USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN ( " +
            " SELECT * FROM ( " +
            " SELECT *,DENSE_RANK() OVER (PARTITION BY FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,PROFILENAME,EXTENSIONNAMES,HOMEPHONEWITHFORMAT,MOBILEPHONEWITHFORMAT," +
            "OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT,DIRECTPHONEWITHFORMAT,BOSSNAME " +
            " ORDER BY IMPORTROWID)  " +
            " AS SAMECOUNTER FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL " +
            " )A WHERE SAMECOUNTER > 1 " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " " +
            "UPDATE d " +
            "SET DEPENDENTIMPORTROWID = c.MINIMPORTROW, IMPORTSTATUS = 5" +
            "FROM TemporaryPersonnel d " +
            " JOIN " +
            " ( " +
            " SELECT * FROM ( SELECT *,DENSE_RANK()OVER(PARTITION BY FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,PROFILENAME,BOSSNAME,NOTES ORDER BY IMPORTROWID) AS DENSEROW , " +
            " MIN(IMPORTROWID) OVER(PARTITION BY FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,PROFILENAME,BOSSNAME,NOTES ORDER BY IMPORTROWID) AS MINIMPORTROW " +
            " FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL )A WHERE DENSEROW > 1 " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " " +
            " UPDATE d SET IMPORTSTATUS = 3,  " +
            "RESULT = 'duplicate telnumbers in the file' FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * " +
            " FROM (SELECT *, count(*) over ( partition by value ) as Count " +
            " FROM (SELECT *  FROM TemporaryPersonnel WITH (NOLOCK)  " +
            "CROSS APPLY STRING_SPLIT(HOMEPHONEWITHFORMAT, ',') A " +
            " WHERE IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL" +
            " UNION ALL " +
            " SELECT * " +
            " FROM TemporaryPersonnel WITH (NOLOCK) " +
            " CROSS APPLY STRING_SPLIT(OFFICEPHONEWITHFORMAT, ',') A " +
            " WHERE IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL" +
            " UNION ALL" +
            " SELECT * " +
            " FROM TemporaryPersonnel WITH (NOLOCK) " +
            " CROSS APPLY STRING_SPLIT(OTHERPHONEWITHFORMAT, ',') A " +
            " WHERE IMPORTID = @IMPORTID" +
            " AND IMPORTSTATUS IS NULL " +
            " UNION ALL" +
            " SELECT * " +
            " FROM TemporaryPersonnel WITH (NOLOCK) " +
            " CROSS APPLY STRING_SPLIT(MOBILEPHONEWITHFORMAT, ',') A " +
            " WHERE IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL) B)" +
            " C" +
            "  WHERE Count > 1) " +
            "E ON E.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d SET IMPORTSTATUS = 3, " +
            " RESULT = 'unknown profile name'" +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " LEFT JOIN Profiles p WITH (NOLOCK) " +
            "ON (p.PROFILENAME = tp.PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI) " +
            " WHERE p.PROFILENAME IS " +
            " NULL AND " +
            " tp.PROFILENAME IS " +
            " NOT NULL " +
            " AND IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate employee number record same company in the file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM (SELECT *, COUNT(*) OVER (PARTITION BY EMPLOYEERECORDNUMBER,COMPANYNAMEREFINED) as rowcounter " +
            "FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND EMPLOYEERECORDNUMBER IS NOT NULL AND " +
            "IMPORTSTATUS IS NULL AND DEPENDENTIMPORTROWID IS NULL ) A where rowcounter > 1) " +
            "C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate first name same company in the file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM " +
            "(SELECT *, COUNT(*) OVER (PARTITION BY FIRSTNAME,COMPANYNAMEREFINED ) as rowcounter " +
            "FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND EMPLOYEERECORDNUMBER IS NULL AND " +
            "IMPORTSTATUS IS NULL AND FIRSTNAME IS NOT NULL AND DEPENDENTIMPORTROWID IS NULl) A where rowcounter > 1) " +
            "C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate user name in the file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM " +
            "(SELECT *, COUNT(*) OVER (PARTITION BY USERNAME) as rowcounter " +
            "FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND " +
            "IMPORTSTATUS IS NULL AND USERNAME IS NOT NULL AND DEPENDENTIMPORTROWID IS NULl ) A where rowcounter > 1) " +
            "C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate email in the file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM " +
            "(SELECT *, COUNT(*) OVER (PARTITION BY EMAIL) as rowcounter " +
            "FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND " +
            "IMPORTSTATUS IS NULL AND EMAIL IS NOT NULL AND DEPENDENTIMPORTROWID IS NULl ) A where rowcounter > 1) " +
            "C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'incorrect locale' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " ( SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE LOCALE IS NOT NULL AND " +
            "( REPLACE(LOCALE,' ','') != 'TR' AND REPLACE(LOCALE,' ','') != 'EN') AND IMPORTSTATUS IS NULL AND IMPORTID = @IMPORTID " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " IF (@process_type = 1) " +
            " BEGIN " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'empty department in file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND " +
            "DEPARTMENTNAME IS NULL AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'empty site in file' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND " +
            "SITENAME IS NULL AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d " +
            " SET IMPORTSTATUS = 4, " +
            " RESULT = 'this record already exists on database' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) " +
            "ON (u.USERNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.USERNAME Collate SQL_Latin1_General_CP1_CI_AI AND u.STATUS = 1)  " +
            "OR  " +
            "(u.FIRSTNAME IS NOT NULL AND u.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI AND u.STATUS = 1) " +
            "  OR (u.EMPLOYEERECORDNUMBER IS NOT NULL " +
            "AND u.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI = tp.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI AND u.STATUS = 1)" +
            " WHERE IMPORTID = @IMPORTID " +
            " " +
            " AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate employee number in db' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "  JOIN Users u WITH (NOLOCK) ON (tp.EMPLOYEERECORDNUMBER COLLATE " +
            "Latin1_General_CI_AI =  U.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI)  " +
            " " +
            "  JOIN Sites s WITH (NOLOCK) ON u.DEFAULTSITEID = s.SITEID " +
            " JOIN Company c WITH (NOLOCK) ON tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI = C.COMPANYNAME AND c.STATUS = 1" +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NOT NULL " +
            " AND u.EMPLOYEERECORDNUMBER IS NOT NULL " +
            " AND s.COMPANYID = C.COMPANYID " +
            " AND u.STATUS = 1 " +
            " AND IMPORTID = @IMPORTID " +
            "  AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'empty first name' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND " +
            "FIRSTNAME IS NULL AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate first name in db' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.FIRSTNAME COLLATE Latin1_General_CI_AI = U.FIRSTNAME COLLATE Latin1_General_CI_AI) " +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NULL " +
            " AND u.EMPLOYEERECORDNUMBER IS NULL " +
            " AND u.STATUS = 1 " +
            " AND IMPORTID = @IMPORTID " +
            "  AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'empty user name and profile name' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE ((USERNAME IS NULL AND PROFILENAME IS NOT NULL) " +
            " OR (USERNAME IS NOT NULL AND PROFILENAME IS NULL) ) " +
            " AND IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate user name in db' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.USERNAME COLLATE Latin1_General_CI_AI = U.USERNAME COLLATE Latin1_General_CI_AI) " +
            " WHERE tp.USERNAME IS NOT NULL " +
            " AND u.USERNAME IS NOT NULL " +
            " AND u.STATUS = 1 " +
            " AND IMPORTID = @IMPORTID " +
            "  AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'duplicate email in db' " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            "(SELECT tp.* " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.EMAIL COLLATE Latin1_General_CI_AI = U.EMAIL COLLATE Latin1_General_CI_AI) " +
            " WHERE tp.EMAIL IS NOT NULL " +
            " AND u.EMAIL IS NOT NULL " +
            " AND u.STATUS = 1 " +
            " AND IMPORTID = @IMPORTID " +
            "  AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " END " +
            "IF (@process_type >= 2) " +
            " BEGIN" +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 3, " +
            " RESULT = 'too much exist first name in db', " +
            " USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " ( " +
            " SELECT * FROM ( " +
            " SELECT tp.*,COUNT(*) OVER (PARTITION BY tp.FIRSTNAME, tp.COMPANYNAMEREFINED) AS ROWCOUNTER " +
            "FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.FIRSTNAME COLLATE Latin1_General_CI_AI = U.FIRSTNAME COLLATE Latin1_General_CI_AI) " +
            " WHERE u.STATUS = 1 " +
            " AND tp.EMPLOYEERECORDNUMBER IS NULL " +
            " AND IMPORTSTATUS IS NULL AND IMPORTID = @IMPORTID " +
            " )A WHERE ROWCOUNTER > 1 " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d SET IMPORTSTATUS = 3, RESULT = 'duplicate email in db' FROM TemporaryPersonnel d " +
            "JOIN (SELECT tp.* FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON " +
            "(tp.EMAIL COLLATE Latin1_General_CI_AI = U.EMAIL COLLATE Latin1_General_CI_AI) " +
            " WHERE tp.EMAIL IS NOT NULL AND u.EMAIL IS NOT NULL AND u.USERID " +
            "NOT IN (SELECT DELETEDPERSONELID FROM @deletedPersonels) " +
            " AND NOT ((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND (AUTOUPDATERJOBID IS NOT NULL AND " +
            "@JOBID = AUTOUPDATERJOBID))) AND u.STATUS = 1 AND " +
            "IMPORTID = @IMPORTID AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "UPDATE d SET IMPORTSTATUS = 1, RESULT       = 'eligible to update.', USERID       = C.USERID " +
            "FROM TemporaryPersonnel d JOIN (SELECT u.*, tp.IMPORTROWID FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "JOIN Users u WITH (NOLOCK) ON (tp.EMAIL COLLATE Latin1_General_CI_AI = U.EMAIL COLLATE " +
            "Latin1_General_CI_AI) JOIN Sites s ON (s.SITEID = u.DEFAULTSITEID) JOIN Company c WITH (NOLOCK) ON " +
            "(c.COMPANYID = S.COMPANYID) WHERE tp.EMAIL IS NOT NULL AND u.EMAIL IS NOT NULL AND u.STATUS = 1 AND " +
            "IMPORTID = @IMPORTID AND ((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID)) " +
            "AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID" +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 1, " +
            " RESULT = 'eligible to update.', " +
            " USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " (   " +
            " SELECT u.*,tp.IMPORTROWID " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI = " +
            "U.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI) " +
            " JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            " JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)" +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NOT NULL" +
            " AND (c.COMPANYNAME COLLATE Latin1_General_CI_AI = tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI )" +
            " AND u.EMPLOYEERECORDNUMBER IS NOT NULL " +
            " AND u.STATUS = 1" +
            " AND IMPORTID = @IMPORTID " +
            " AND ((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID))" +
            " AND tp.IMPORTSTATUS IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d  " +
            "SET IMPORTSTATUS = 1,  " +
            "RESULT = 'eligible to update.',  " +
            "USERID = C.USERID " +
            "FROM TemporaryPersonnel d " +
            " JOIN" +
            " (   " +
            " SELECT u.*,tp.IMPORTROWID " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.FIRSTNAME COLLATE Latin1_General_CI_AI = U.FIRSTNAME COLLATE Latin1_General_CI_AI) " +
            " JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            " JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)" +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NULL" +
            " AND tp.FIRSTNAME IS NOT NULL" +
            " AND (c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI )" +
            " AND u.STATUS = 1" +
            " AND IMPORTID = @IMPORTID" +
            " AND ((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID))" +
            " AND tp.IMPORTSTATUS IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            " UPDATE d " +
            "SET IMPORTSTATUS = 1, " +
            "RESULT = 'eligible to update.', " +
            "USERID = C.USERID " +
            "FROM TemporaryPersonnel d  " +
            "JOIN " +
            "( " +
            "SELECT u.*,tp.IMPORTROWID " +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "JOIN Users u WITH (NOLOCK) ON (tp.USERNAME COLLATE Latin1_General_CI_AI = U.USERNAME COLLATE Latin1_General_CI_AI) " +
            "JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID) " +
            "JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID) " +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NULL AND tp.FIRSTNAME IS NULL AND tp.USERNAME " +
            "IS NOT NULL AND (c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI ) " +
            "AND u.EMPLOYEERECORDNUMBER IS NOT NULL AND u.STATUS = 1 AND " +
            "((@JOBID IS NULL AND UPDATETYPE = 1) OR (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID)) AND IMPORTID = @IMPORTID" +
            " AND tp.IMPORTSTATUS IS NULL " +
            ") C ON C.IMPORTROWID = d.IMPORTROWID " +
            "UPDATE d SET IMPORTSTATUS = 1, RESULT       = 'eligible to recover.', USERID       = C.USERID  " +
            "FROM TemporaryPersonnel d JOIN" +
            " (SELECT u.*, tp.IMPORTROWID, DENSE_RANK() over " +
            "(PARTITION BY u.EMAIL ORDER BY UPDATEDON DESC) ROWNO " +
            "FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "JOIN Users u WITH (NOLOCK) ON " +
            "(tp.EMAIL COLLATE Latin1_General_CI_AI = U.EMAIL COLLATE Latin1_General_CI_AI) " +
            "JOIN Sites s " +
            "ON (s.SITEID = u.DEFAULTSITEID) " +
            "JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID) " +
            "WHERE tp.EMAIL IS NOT NULL AND u.EMAIL IS NOT NULL " +
            "AND IMPORTID = @IMPORTID AND " +
            "u.STATUS = 0 AND u.UPDATEDON > DATEADD(WEEK, -1, " +
            "DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101'))" +
            " AND tp.IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID AND ROWNO = 1" +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 1, " +
            " RESULT = 'eligible to recover.', " +
            " USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " (   " +
            " SELECT u.*,tp.IMPORTROWID, DENSE_RANK() over " +
            "(PARTITION BY u.EMPLOYEERECORDNUMBER ORDER BY UPDATEDON DESC) ROWNO" +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON " +
            "(tp.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI = " +
            "U.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI)" +
            " JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            " JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)" +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NOT NULL" +
            " AND (c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI )" +
            " AND u.EMPLOYEERECORDNUMBER IS NOT NULL " +
            " AND IMPORTID = @IMPORTID " +
            " AND u.STATUS = 0 AND u.UPDATEDON > DATEADD(WEEK, -1, DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101'))" +
            " AND tp.IMPORTSTATUS IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID AND ROWNO = 1" +
            " UPDATE d " +
            " SET IMPORTSTATUS = 1, " +
            " RESULT = 'eligible to recover.', " +
            " USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " (   " +
            " SELECT u.*,tp.IMPORTROWID, DENSE_RANK() over " +
            "(PARTITION BY u.FIRSTNAME ORDER BY UPDATEDON DESC) ROWNO" +
            " FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            " JOIN Users u WITH (NOLOCK) ON (tp.FIRSTNAME COLLATE Latin1_General_CI_AI = U.FIRSTNAME COLLATE Latin1_General_CI_AI) " +
            " JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            " JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)" +
            " WHERE tp.EMPLOYEERECORDNUMBER IS NULL" +
            " AND tp.FIRSTNAME IS NOT NULL" +
            " AND (c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI )" +
            " AND IMPORTID = @IMPORTID " +
            " AND u.STATUS = 0 AND u.UPDATEDON > DATEADD(WEEK, -1, DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101'))" +
            " AND tp.IMPORTSTATUS IS NULL " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID AND ROWNO = 1" +
            " " +
            " /*" +
            " NOT UPDATES DUE TO DIFF UPDATETYPE OR DIFF JOBID */" +
            "UPDATE d " +
            "       SET IMPORTSTATUS = 3, " +
            "           RESULT       = CASE " +
            "                              WHEN @JOBID IS NULL THEN 'must not update due to manuel import' " +
            "                              ELSE 'must not update due to different job id' END, " +
            "           USERID       = C.USERID " +
            "       FROM TemporaryPersonnel d " +
            "                JOIN (SELECT u.*, tp.IMPORTROWID " +
            "                      FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "                               JOIN Users u WITH (NOLOCK) ON (tp.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI = u.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI) " +
            "                               JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID) " +
            "                               JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID) " +
            "                      WHERE (tp.EMPLOYEERECORDNUMBER IS NOT NULL AND tp.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI = u.EMPLOYEERECORDNUMBER COLLATE Latin1_General_CI_AI) " +
            "                        AND c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "                            tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI " +
            "                        AND u.STATUS = 1 " +
            "                        AND NOT ((@JOBID IS NULL AND UPDATETYPE = 1) OR " +
            "                                 (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID)) " +
            "                        AND IMPORTID = @IMPORTID " +
            "                        AND (tp.IMPORTSTATUS != 3 OR IMPORTSTATUS IS NULL)) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d SET IMPORTSTATUS = 3,     RESULT       = CASE                        WHEN @JOBID IS NULL THEN 'must" +
            " not update due to manuel import'                        ELSE 'must not update due to different job id' END," +
            "     USERID       = C.USERID FROM TemporaryPersonnel d          JOIN (SELECT u.*, tp.IMPORTROWID " +
            "               FROM TemporaryPersonnel tp WITH (NOLOCK)                         JOIN Users u WITH (NOLOCK)" +
            " ON (tp.FIRSTNAME COLLATE Latin1_General_CI_AI = u.FIRSTNAME COLLATE Latin1_General_CI_AI)" +
            "                         JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            "                         JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)                " +
            "WHERE (tp.EMPLOYEERECORDNUMBER IS NULL AND                       (tp.FIRSTNAME IS NOT NULL AND " +
            "tp.FIRSTNAME COLLATE Latin1_General_CI_AI = u.FIRSTNAME COLLATE Latin1_General_CI_AI))                  AND " +
            "c.COMPANYNAME COLLATE Latin1_General_CI_AI = " +
            "                      tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI  " +
            "                AND u.STATUS = 1  " +
            "                AND NOT ((@JOBID IS NULL AND UPDATETYPE = 1) OR       " +
            "                    (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID))      " +
            "            AND IMPORTID = @IMPORTID " +
            "                AND (tp.IMPORTSTATUS != 3 OR IMPORTSTATUS IS NULL)) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d SET IMPORTSTATUS = 3,     RESULT       = CASE                        WHEN @JOBID IS NULL THEN 'must" +
            " not update due to manuel import'                        ELSE 'must not update due to different job id' END," +
            "     USERID       = C.USERID FROM TemporaryPersonnel d          JOIN (SELECT u.*, tp.IMPORTROWID " +
            "               FROM TemporaryPersonnel tp WITH (NOLOCK)                         JOIN Users u WITH (NOLOCK)" +
            " ON (tp.USERNAME COLLATE Latin1_General_CI_AI = u.USERNAME COLLATE Latin1_General_CI_AI)" +
            "                         JOIN Sites s WITH (NOLOCK) ON (s.SITEID = u.DEFAULTSITEID)" +
            "                         JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = S.COMPANYID)                " +
            "WHERE (tp.EMPLOYEERECORDNUMBER IS NULL AND tp.FIRSTNAME IS NULL AND                       " +
            "(tp.USERNAME IS NOT NULL AND tp.USERNAME COLLATE Latin1_General_CI_AI = u.USERNAME COLLATE Latin1_General_CI_AI))   " +
            "               AND c.COMPANYNAME COLLATE Latin1_General_CI_AI =   " +
            "                   tp.COMPANYNAMEREFINED COLLATE Latin1_General_CI_AI  " +
            "                AND u.STATUS = 1  " +
            "                AND NOT ((@JOBID IS NULL AND UPDATETYPE = 1) OR      " +
            "                     (@JOBID IS NOT NULL AND AUTOUPDATERJOBID IS NOT NULL AND @JOBID = AUTOUPDATERJOBID))      " +
            "           AND IMPORTID = @IMPORTID " +
            "                AND (tp.IMPORTSTATUS != 3 OR IMPORTSTATUS IS NULL)) C ON C.IMPORTROWID = d.IMPORTROWID" +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 2, " +
            " RESULT = 'not eligible to update.', " +
            " USERID = C.USERID " +
            " FROM TemporaryPersonnel d " +
            " JOIN" +
            " (   " +
            " SELECT u.*,tp.IMPORTROWID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON u.USERID = tp.USERID " +
            " WHERE IMPORTID = @IMPORTID AND u.STATUS = 1 AND (tp.IMPORTSTATUS != 3 OR IMPORTSTATUS IS NULL)" +
            " :notReadyToUpdateFilter " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " END " +
            " IF (@process_type < 4) BEGIN   " +
            " UPDATE " +
            "   d " +
            " SET " +
            "   IMPORTSTATUS = 3, " +
            "   RESULT = 'empty department in file' " +
            " FROM " +
            "   TemporaryPersonnel d " +
            "   JOIN ( " +
            "    SELECT " +
            "       * " +
            "     FROM " +
            "       TemporaryPersonnel WITH (NOLOCK) " +
            "     where " +
            "       IMPORTID = @IMPORTID " +
            "       AND DEPARTMENTNAME IS NULL " +
            "       AND IMPORTSTATUS IS NULL " +
            "  ) C ON C.IMPORTROWID = d.IMPORTROWID  " +
            "  " +
            " UPDATE " +
            "   d " +
            " SET " +
            "   IMPORTSTATUS = 3, " +
            "   RESULT = 'empty site in file' " +
            " FROM " +
            "   TemporaryPersonnel d " +
            "   JOIN ( " +
            "    SELECT " +
            "       * " +
            "     FROM " +
            "       TemporaryPersonnel WITH (NOLOCK) " +
            "     where " +
            "       IMPORTID = @IMPORTID " +
            "       AND SITENAME IS NULL " +
            "       AND IMPORTSTATUS IS NULL " +
            "  ) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " " +
            "  UPDATE d " +
            "  SET IMPORTSTATUS = 1, " +
            "  RESULT = 'eligible to insert.', " +
            "  USERID = C.USERID " +
            "  FROM TemporaryPersonnel d " +
            "  JOIN ( " +
            "  SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTID = @IMPORTID " +
            " AND IMPORTSTATUS IS NULL " +
            "  ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  END " +
            " UPDATE d SET SITENAME = C.SITENAME FROM TemporaryPersonnel d    JOIN ( SELECT s.SITENAME, IMPORTROWID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) ON tp.USERID = u.USERID JOIN Sites s ON s.SITEID = u.DEFAULTSITEID" +
            "  WHERE tp.USERID IS NOT NULL AND tp.SITENAME IS NULL AND u.STATUS = 1 AND IMPORTID = @IMPORTID ) C ON C.IMPORTROWID = d.IMPORTROWID " +
            "  " +
            "  UPDATE d  " +
            "   SET COMPANYNAMEREFINED = E.COMPANYNAME, COMPANYID = E.REALCOMPANYID  " +
            "   FROM TemporaryPersonnel d  " +
            "   JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.COMPANYNAME) " +
            " WHERE c.STATUS = 1 " +
            "AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            "  " +
            " UPDATE d  " +
            "   SET COMPANYNAMEREFINED = SUBSTRING (E.SITENAME ,0,Charindex(',', E.SITENAME )), COMPANYID = E.REALCOMPANYID  " +
            "   FROM TemporaryPersonnel d  " +
            "   JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = SUBSTRING (TP.SITENAME ,0,Charindex(',', TP.SITENAME ))) " +
            " WHERE c.STATUS = 1 " +
            " AND tp.SITENAME IS NOT NULL AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d  " +
            "   SET COMPANYNAMEREFINED = SUBSTRING (E.DEPARTMENTNAME ,0,Charindex(',', E.DEPARTMENTNAME )), COMPANYID = E.REALCOMPANYID  " +
            "   FROM TemporaryPersonnel d  " +
            "   JOIN ( SELECT tp.*,c.COMPANYID AS REALCOMPANYID FROM TemporaryPersonnel tp WITH (NOLOCK) JOIN Company c WITH (NOLOCK) " +
            "ON (c.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = SUBSTRING (TP.DEPARTMENTNAME ,0,Charindex(',', TP.DEPARTMENTNAME ))) " +
            " WHERE c.STATUS = 1 " +
            " AND tp.DEPARTMENTNAME IS NOT NULL AND tp.IMPORTID = @IMPORTID ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            "  " +
            "   UPDATE d  " +
            "   SET SITEID = E.SITEID  " +
            "   FROM TemporaryPersonnel d  " +
            "   JOIN ( SELECT A.IMPORTROWID,s.SITEID, A.COMPANYNAME FROM (SELECT  * " +
            " from TemporaryPersonnel tp WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  JOIN Sites  s WITH (NOLOCK) " +
            "ON (s.SITECODE  Collate SQL_Latin1_General_CP1_CI_AI = A.SITENAME ) " +
            "JOIN Company c ON (c.COMPANYID = s.COMPANYID)  WHERE s.STATUS = 1  AND s.SITECODE IS NOT NULL AND " +
            "A.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = c.COMPANYNAME and c.STATUS = 1" +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            "  " +
            "  UPDATE d  " +
            " SET SITEID = E.SITEID  " +
            " FROM TemporaryPersonnel d  " +
            " JOIN ( SELECT A.IMPORTROWID,s.SITEID FROM (SELECT CONCAT(COMPANYNAME,', ', SITENAME) as asa ,*" +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  JOIN Sites  s WITH (NOLOCK) " +
            "ON (s.SITENAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) WHERE s.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            " UPDATE d SET SITEID = E.SITEID FROM " +
            "TemporaryPersonnel d " +
            " JOIN (SELECT A.IMPORTROWID,s.SITEID FROM ( SELECT SITENAME as asa ,* " +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Sites  s WITH (NOLOCK) ON (s.SITENAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) WHERE s.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " " +
            "  UPDATE d   " +
            "   SET DEPARTMENTID = E.DEPARTMENTID  " +
            "  FROM TemporaryPersonnel d  " +
            "  JOIN ( SELECT A.IMPORTROWID,d.DEPARTMENTID, A.COMPANYNAME FROM ( SELECT  * " +
            " from TemporaryPersonnel tp WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A " +
            " JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTCODE  Collate SQL_Latin1_General_CP1_CI_AI = A.DEPARTMENTNAME ) " +
            "JOIN Company c WITH (NOLOCK) ON (c.COMPANYID = d.COMPANYID)  WHERE d.STATUS = 1 " +
            " AND d.DEPARTMENTCODE IS NOT NULL AND A.COMPANYNAME Collate SQL_Latin1_General_CP1_CI_AI = c.COMPANYNAME and c.STATUS = 1" +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            "  " +
            "  UPDATE d   " +
            "    SET DEPARTMENTID = E.DEPARTMENTID   " +
            "    FROM TemporaryPersonnel d   " +
            "    JOIN ( SELECT A.IMPORTROWID , d.DEPARTMENTID FROM ( SELECT CONCAT(COMPANYNAME,', ', DEPARTMENTNAME) as asa ,* " +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTNAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) " +
            "WHERE d.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID" +
            "  " +
            "  UPDATE d " +
            "   SET DEPARTMENTID = E.DEPARTMENTID  " +
            "   FROM TemporaryPersonnel d  " +
            "   JOIN ( SELECT A.IMPORTROWID , d.DEPARTMENTID FROM ( SELECT DEPARTMENTNAME as asa ,*" +
            " from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID )A  " +
            "JOIN Department  d WITH (NOLOCK) ON (d.DEPARTMENTNAME  Collate SQL_Latin1_General_CP1_CI_AI = A.asa ) " +
            "WHERE d.STATUS = 1 " +
            " ) E ON E.IMPORTROWID = d.IMPORTROWID " +
            " " +
            " UPDATE ImportHistory SET COMPANIES = ( SELECT " +
            "STRING_AGG(COMPANYID,',') as STRINGAGG FROM (SELECT DISTINCT COMPANYID from TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)A ) " +
            "WHERE IMPORTID = @IMPORTID " +
            " " +
            "UPDATE TemporaryPersonnel SET RESULT = 'unregistered site', IMPORTSTATUS = 3 " +
            "WHERE  RESULT ='eligible to insert.' AND SITEID IS NULL AND IMPORTID = @IMPORTID " +
            " " +
            "UPDATE TemporaryPersonnel SET RESULT = 'unregistered department', IMPORTSTATUS = 3 " +
            "WHERE  RESULT ='eligible to insert.' AND DEPARTMENTID IS NULL AND IMPORTID = @IMPORTID " +
            " " +
            " " +
            "  UPDATE d " +
            " SET IMPORTSTATUS = 3,  " +
            " RESULT = 'conflict extension in the file'  " +
            " FROM TemporaryPersonnel d " +
            " JOIN ( SELECT tp1.* FROM TemporaryPersonnel tp1 WITH (NOLOCK) " +
            "JOIN Sites s WITH (NOLOCK) ON (s.SITENAME = tp1.SITENAME ) JOIN Pbxsites ps ON ps.SITEID = s.SITEID " +
            "JOIN TemporaryPersonnel tp2 WITH (NOLOCK) ON tp1.IMPORTROWID != tp2.IMPORTROWID " +
            "JOIN Sites s2 WITH (NOLOCK) ON (s2.SITENAME = tp2.SITENAME ) " +
            "JOIN Pbxsites ps2 WITH (NOLOCK) ON ps2.SITEID = s2.SITEID " +
            "WHERE tp1.IMPORTID = @IMPORTID " +
            "  AND (tp1.IMPORTSTATUS != 3 OR tp1.IMPORTSTATUS IS  NULL ) " +
            "  AND (tp2.IMPORTSTATUS != 3 OR tp2.IMPORTSTATUS IS  NULL ) " +
            "  AND tp2.IMPORTID = @IMPORTID " +
            "  AND ps2.PBXID = ps.PBXID " +
            "  AND EXISTS((SELECT value FROM STRING_SPLIT(tp1.EXTENSIONNAMESWITHFORMAT, ',') " +
            "   WHERE value in ((SELECT value FROM STRING_SPLIT(tp2.EXTENSIONNAMESWITHFORMAT, ','))))) " +
            "  AND ( tp1.DEPENDENTIMPORTROWID IS NULL OR tp1.DEPENDENTIMPORTROWID != tp2.IMPORTROWID ) " +
            "    AND (tp2.DEPENDENTIMPORTROWID IS NULL OR tp2.DEPENDENTIMPORTROWID != tp1.IMPORTROWID) " +
            " ) C ON C.IMPORTROWID = d.IMPORTROWID" +
            " :checkManager " +
            "IF (@process_type = 4) BEGIN" +
            " UPDATE d SET IMPORTSTATUS = 3,     RESULT       = 'not find any update record' " +
            "FROM TemporaryPersonnel d          JOIN (SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL) C ON C.IMPORTROWID = d.IMPORTROWID END " +
            "UPDATE d SET IMPORTSTATUS = 3,     RESULT       = 'empty user name and profile name' FROM TemporaryPersonnel d " +
            "         JOIN (     SELECT tp.*     FROM TemporaryPersonnel tp WITH (NOLOCK)              JOIN Users u WITH (NOLOCK) ON (u.USERID = tp.USERID)     WHERE (tp.RESULT = 'eligible to update.' OR tp.RESULT = 'eligible to recover.')" +
            "       AND IMPORTID = @IMPORTID" +
            "       AND ((@HEADERHASUSERNAME = 1 AND @HEADERHASPROFILENAME = 1 AND ((tp.USERNAME IS NULL AND tP.PROFILENAME IS NOT NULL) OR (tp.USERNAME IS NOT NULL AND tP.PROFILENAME IS NULL)))" +
            "         OR (@HEADERHASUSERNAME = 1 AND @HEADERHASPROFILENAME = 0 AND ((tp.USERNAME IS NULL AND u.PROFILEID IS NOT NULL) OR (tp.USERNAME IS NOT NULL AND U.PROFILEID IS NULL)))" +
            "         OR (@HEADERHASUSERNAME = 0 AND @HEADERHASPROFILENAME = 1 AND ((U.USERNAME IS NULL AND tP.PROFILENAME IS NOT NULL) OR (U.USERNAME IS NOT NULL AND tP.PROFILENAME IS NULL)))" +
            "         )) E ON E.IMPORTROWID = d.IMPORTROWID" +
            "" +
            " DECLARE @IMPORTROWID BIGINT," +
            "@USERID BIGINT ," +
            "@SITENAME NVARCHAR(MAX)," +
            "@EXTENSIONNAMESWITHFORMAT NVARCHAR(MAX)," +
            "@IMPORTSTATUS BIGINT ," +
            "@RESULT NVARCHAR(MAX), " +
            "@HOMEPHONEWITHFORMAT NVARCHAR(MAX), " +
            "@MOBILEPHONEWITHFORMAT NVARCHAR(MAX) ," +
            "@OFFICEPHONEWITHFORMAT NVARCHAR(MAX) , " +
            "@OTHERPHONEWITHFORMAT NVARCHAR(MAX) ," +
            "@DIRECTPHONEWITHFORMAT NVARCHAR(MAX) , " +
            "@DEPENDENTIMPORTROWID BIGINT," +
            "@HUNTGROUPWITHFORMAT NVARCHAR(MAX) " +
            " :extensionValidator " +
            " " +
            " " +
            " IF (@process_type = 3) BEGIN  " +
            "  INSERT INTO TemporaryPersonnel (USERID,FIRSTNAME,LASTNAME,EMAIL,TITLE,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,COMPANYNAMEREFINED,PROFILENAME,RESULT,IMPORTSTATUS,IMPORTID,FORMATTEDUPDATEDDATE) " +
            " (SELECT u.USERID,u.FIRSTNAME,u.LASTNAME,u.EMAIL,u.TITLE,u.LOCALE,u.EMPLOYEERECORDNUMBER , " +
            "s.SITENAME,d.DEPARTMENTNAME, c.COMPANYNAME,c.COMPANYNAME,p.PROFILENAME,'eligible to delete.',1,@IMPORTID , " +
            "DATEADD( day, " +
            " DATEDIFF( " +
            " day, '19000101', " +
            "GETDATE() " +
            "), " +
            " '19000101' " +
            ") " +
            " FROM @deletedPersonels " +
            " dp LEFT JOIN Users u WITH (NOLOCK) ON dp.DELETEDPERSONELID = u.USERID LEFT JOIN Sites s WITH (NOLOCK) ON u.DEFAULTSITEID = s.SITEID LEFT JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = " +
            "D.DEPARTMENTID  " +
            " LEFT JOIN Company c WITH (NOLOCK) ON s.COMPANYID = c.COMPANYID " +
            " LEFT " +
            "JOIN Profiles p WITH (NOLOCK) ON p.PROFILEID = u.PROFILEID) END       " +
            " " +
            " UPDATE d" +
            "      SET    IMPORTSTATUS = 1," +
            "             RESULT = 'eligible to update.'" +
            "      FROM   TemporaryPersonnel d" +
            "             JOIN (  SELECT tp.* FROM TemporaryPersonnel tp WITH (NOLOCK) " +
            "JOIN Users u WITH (NOLOCK) ON tp.USERID =u.USERID JOIN Sites s WITH (NOLOCK) ON u.DEFAULTSITEID = s.SITEID " +
            " WHERE tp.RESULT = 'not eligible to update.' AND IMPORTID = @IMPORTID  AND DEPENDENTIMPORTROWID IS NULL AND tp.SITENAME IS NOT NULL " +
            " AND s.SITEID != tp.SITEID   " +
            " )E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " OR E.IMPORTROWID = d.DEPENDENTIMPORTROWID " +
            " " +
            "UPDATE   " +
            " d " +
            " SET " +
            "   IMPORTSTATUS =1, " +
            "   RESULT = 'eligible to update.' " +
            " FROM " +
            "   TemporaryPersonnel d " +
            "   JOIN ( " +
            "    SELECT " +
            "       tp.* " +
            "     FROM " +
            "       TemporaryPersonnel tp WITH (NOLOCK) " +
            "       JOIN Users u WITH (NOLOCK) ON tp.USERID = u.USERID " +
            "       JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID " +
            "     WHERE " +
            "       tp.RESULT = 'not eligible to update.' " +
            "       AND IMPORTID = @IMPORTID " +
            "       AND DEPENDENTIMPORTROWID IS NULL " +
            "       AND tp.DEPARTMENTNAME IS NOT NULL  " +
            " AND tp.DEPARTMENTID != d.DEPARTMENTID  " +
            "  ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " OR E.IMPORTROWID = d.DEPENDENTIMPORTROWID" +
            "  " +
            " " +
            "UPDATE TemporaryPersonnel SET RESULT = 'unregistered site', IMPORTSTATUS = 3 " +
            "WHERE  (RESULT ='eligible to update.' OR RESULT ='eligible to recover.' OR  RESULT ='not " +
            "eligible to update.') AND SITENAME IS NOT NULL " +
            " AND SITEID IS NULL AND IMPORTID = @IMPORTID " +
            " " +
            "UPDATE TemporaryPersonnel SET RESULT = 'unregistered department', IMPORTSTATUS = 3 " +
            "WHERE  (RESULT ='eligible to update.' OR RESULT ='eligible to recover.' OR  RESULT ='not eligible to update.')" +
            " AND DEPARTMENTNAME IS NOT NULL AND DEPARTMENTID IS NULL AND IMPORTID = @IMPORTID " +
            " " +
            " :checkNotes " +
            "" +
            " " +
            " INSERT INTO TemporaryExtension (EXTENSION, USERID, STATUS,IMPORTID) SELECT ue.EXTENSION," +
            " tp.USERID, 3, @IMPORTID FROM   TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) " +
            " ON tp.USERID = u.USERID    JOIN Userextension ue WITH (NOLOCK) ON ue.USERID = u.USERID  JOIN Sites s WITH (NOLOCK) ON u.DEFAULTSITEID = s.SITEID " +
            "      WHERE (tp.RESULT = 'eligible to update.' OR tp.RESULT = 'eligible to recover.') " +
            "AND ue.SITEID = u.DEFAULTSITEID " +
            "AND ue.STATUS = '1' AND IMPORTID = @IMPORTID " +
            " AND DEPENDENTIMPORTROWID IS NULL AND tp.SITENAME IS NOT NULL " +
            "       AND  tp.SITEID != s.SITEID " +
            " AND NOT EXISTS(SELECT * FROM TemporaryExtension te2 WITH (NOLOCK) WHERE te2.IMPORTID=@IMPORTID AND te2.USERID= " +
            "tp.USERID AND te2.EXTENSION = ue.EXTENSION )  " +
            " " +
            "  INSERT INTO TemporaryExtension (EXTENSION, USERID, STATUS,IMPORTID) SELECT ue.EXTENSION," +
            " tp.USERID, 3, @IMPORTID FROM   TemporaryPersonnel tp WITH (NOLOCK) JOIN Users u WITH (NOLOCK) " +
            " ON tp.USERID = u.USERID    JOIN Userextension ue WITH (NOLOCK) ON ue.USERID = u.USERID  JOIN Department d WITH (NOLOCK) ON u.DEFAULTDEPARTMENTID = d.DEPARTMENTID " +
            "      WHERE (tp.RESULT = 'eligible to update.' OR tp.RESULT = 'eligible to recover.') " +
            "AND ue.DEPARTMENTID = u.DEFAULTDEPARTMENTID " +
            "AND ue.STATUS = '1' AND IMPORTID = @IMPORTID " +
            " AND DEPENDENTIMPORTROWID IS NULL AND tp.SITENAME IS NOT NULL " +
            " AND tp.DEPARTMENTID != d.DEPARTMENTID " +
            " AND NOT EXISTS(SELECT * FROM TemporaryExtension te2 WITH (NOLOCK) WHERE te2.IMPORTID = @IMPORTID AND te2.USERID= " +
            "tp.USERID AND te2.EXTENSION = ue.EXTENSION )" +
            " " +
            " UPDATE ImportHistory SET  INSERTEDROWCOUNT = (SELECT  COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE " +
            "IMPORTID = @IMPORTID AND RESULT = 'eligible to insert.'), UPDATEDROWCOUNT =(SELECT " +
            " COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTID = @IMPORTID AND " +
            "(RESULT = 'eligible to update.' OR RESULT = 'eligible to recover.')), DELETEDROWCOUNT =(SELECT  COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTID = @IMPORTID AND RESULT = 'eligible to delete.')," +
            " EXISTINGROWCOUNT =(SELECT COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 )), " +
            " INVALIDROWCOUNT =(SELECT  COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 )," +
            " INCOMINGROWCOUNT =(SELECT  COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' )" +
            " WHERE IMPORTID = @IMPORTID ";
    public static final String INSERT_TEMP_TEL =
            "INSERT INTO TemporaryTelnumbers (TELNUMBERSID, STATUS, USERID,IMPORTID) " +
            "SELECT t.TELNUMBERSID,1,@USERID,@IMPORTID FROM ( SELECT t.AREACODE,t.COUNTRYCODE,t.TELNO,t.TMPTYPE" +
            " FROM Telnumbers t WITH (NOLOCK) WHERE USERID = @USERID AND t.TMPTYPE = :tmpType AND t.TYPE = 3 " +
            " EXCEPT" +
            " SELECT area,country,telno,telType FROM (" +
            " SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country," +
            " Reverse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area," +
            " Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno, " +
            ":tmpType as telType" +
            " FROM  " +
            " (SELECT value  FROM   STRING_SPLIT((SELECT TOP 1 " +
            " abc = Stuff((SELECT ',' + :telWithFormat FROM   TemporaryPersonnel WITH (NOLOCK)  " +
            " WHERE  ( IMPORTROWID =  @IMPORTROWID " +
            "OR DEPENDENTIMPORTROWID = @IMPORTROWID ) AND IMPORTSTATUS != 3 FOR XML PATH ('')), " +
            "1, 1, '') FROM   TemporaryPersonnel WITH (NOLOCK)), ',' )) A )B  " +
            " )C  JOIN Telnumbers t WITH (NOLOCK) ON  C.COUNTRYCODE = t.COUNTRYCODE " +
            "AND C.AREACODE = t.AREACODE " +
            " AND C.TELNO = t.TELNO " +
            " AND C.TMPTYPE = t.TMPTYPE AND t.USERID = @USERID ";

    /**
     * Walks the import's rows whose IMPORTSTATUS is not 3 with a cursor; a NULL status also fails
     * that test. For rows labelled update, recover or not eligible, it runs the five phone slots,
     * which sit in statement position and take SQL text per phone type. If a 'not eligible to
     * update.' row now has a TemporaryTelnumbers entry for its user in this import, the row and
     * its dependents at status 2 or 5 become IMPORTSTATUS 1, 'eligible to update.'. It needs the
     * variables VALIDATE declares.
     */
    public static final String INSERT_TO_TEMP_TELNUMBER =
            " DECLARE INSERTTELCURSOR CURSOR FOR SELECT IMPORTROWID, USERID, RESULT," +
            "HOMEPHONEWITHFORMAT, MOBILEPHONEWITHFORMAT,OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT, DIRECTPHONEWITHFORMAT " +
            " FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTID = @IMPORTID AND ( IMPORTSTATUS != 3) " +
            " OPEN INSERTTELCURSOR " +
            "FETCH NEXT FROM INSERTTELCURSOR INTO @IMPORTROWID, @USERID, @RESULT," +
            " @HOMEPHONEWITHFORMAT,@MOBILEPHONEWITHFORMAT, @OFFICEPHONEWITHFORMAT, " +
            "@OTHERPHONEWITHFORMAT,@DIRECTPHONEWITHFORMAT " +
            "WHILE @@FETCH_STATUS = 0   " +
            "BEGIN       " +
            "IF (@RESULT = 'eligible to update.' OR @RESULT = 'eligible to recover.' OR @RESULT = 'not eligible to update.')         " +
            "BEGIN" +
            " :insertHomeTel" +
            " :insertOfficeTel" +
            " :insertMobileTel" +
            " :insertDirectTel" +
            " :insertOtherTel" +
            " " +
            " IF (@RESULT = 'not eligible to update.' AND  " +
            " EXISTS (SELECT * FROM TemporaryTelnumbers tt WITH (NOLOCK) " +
            "JOIN Telnumbers t WITH (NOLOCK) ON tt.TELNUMBERSID = t.TELNUMBERSID  WHERE  tt.USERID = @USERID AND tt.IMPORTID = @IMPORTID))" +
            "               BEGIN" +
            "                   UPDATE TemporaryPersonnel SET IMPORTSTATUS = 1, RESULT = 'eligible to update.'" +
            "                   WHERE  ( IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID ) AND (IMPORTSTATUS = 2 OR IMPORTSTATUS = 5)" +
            "               END" +
            "         END" +
            "       FETCH NEXT FROM INSERTTELCURSOR INTO @IMPORTROWID, @USERID, @RESULT," +
            "       @HOMEPHONEWITHFORMAT,@MOBILEPHONEWITHFORMAT, @OFFICEPHONEWITHFORMAT," +
            "       @OTHERPHONEWITHFORMAT,@DIRECTPHONEWITHFORMAT" +
            "   END " +
            "CLOSE INSERTTELCURSOR" +
            " DEALLOCATE INSERTTELCURSOR ";

    /**
     * Cursor over the import's rows not at status 3 that stages extension changes in
     * TemporaryExtension. For update, recover and not-eligible rows, the user's extensions with
     * STATUS 1, TYPE other than 2 and a value other than '-2' that are absent from the merged
     * EXTENSIONNAMESWITHFORMAT list of the row and its dependents are staged with STATUS 1; EXCEPT
     * also drops duplicates. Stored 101 and 102 with file '102' stage 101. A not-eligible row with
     * anything staged for its user is then raised, with its status 2 or 5 dependents, to 'eligible
     * to update.'.
     */
    public static final String INSERT_TO_TEMP_EXTENSION =
            "DECLARE INSERTEXTENSIONCURSOR CURSOR FOR " +
            "  SELECT IMPORTROWID,USERID,RESULT,IMPORTSTATUS,COMPANYNAMEREFINED,SITEID" +
            "  FROM   TemporaryPersonnel WITH (NOLOCK)" +
            "  WHERE  IMPORTID = @IMPORTID" +
            "         AND ( IMPORTSTATUS != 3 ) " +
            " OPEN INSERTEXTENSIONCURSOR  " +
            "FETCH NEXT FROM INSERTEXTENSIONCURSOR INTO @IMPORTROWID,@USERID,@RESULT,@IMPORTSTATUS,@COMPANYNAMEREFINED,@SITEID" +
            " WHILE @@FETCH_STATUS = 0" +
            "  BEGIN" +
            " IF (@RESULT = 'eligible to update.' OR @RESULT = 'eligible to recover.' OR @RESULT = 'not eligible to update.' ) " +
            " BEGIN" +
            " INSERT INTO TemporaryExtension (EXTENSION,USERID,STATUS,IMPORTID) " +
            " SELECT *,@USERID,1,@IMPORTID FROM ( " +
            " SELECT EXTENSION FROM Userextension WITH (NOLOCK) WHERE USERID = @USERID AND STATUS = 1 AND TYPE !=2 " +
            " AND EXTENSION !='-2' EXCEPT" +
            " SELECT DISTINCT * FROM (" +
            "  SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF(" +
            "   (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE (IMPORTROWID = @IMPORTROWID  OR DEPENDENTIMPORTROWID = @IMPORTROWID ) AND IMPORTSTATUS != 3 FOR XML PATH ('')), 1, 1, '')  " +
            "FROM TemporaryPersonnel WITH (NOLOCK)), ','))A " +
            " )B" +
            " IF (@RESULT = 'not eligible to update.' AND EXISTS (SELECT * FROM TemporaryExtension WITH (NOLOCK) WHERE USERID = @USERID AND IMPORTID = @IMPORTID))  " +
            " BEGIN" +
            " UPDATE TemporaryPersonnel SET    IMPORTSTATUS = 1, RESULT = 'eligible to update.' " +
            " WHERE  (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) " +
            " AND (IMPORTSTATUS = 2 OR IMPORTSTATUS = 5)" +
            " END" +
            " END " +
            "  " +
            " IF (@RESULT = 'eligible to insert.' OR @RESULT = 'this record already exists on database' ) " +
            " BEGIN" +
            " INSERT INTO TemporaryExtension (EXTENSION,USERID,STATUS,IMPORTID) " +
            " SELECT *,@USERID,2,@IMPORTID FROM ( " +
            " SELECT DISTINCT * FROM (" +
            "  SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF(" +
            "   (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE (IMPORTROWID = @IMPORTROWID  OR DEPENDENTIMPORTROWID = @IMPORTROWID ) AND IMPORTSTATUS != 3 FOR XML PATH ('')), 1, 1, '')  " +
            "FROM TemporaryPersonnel WITH (NOLOCK)), ','))A" +
            " )B" +
            " INSERT INTO TemporaryExtension " +
            " (EXTENSION," +
            " USERID," +
            " STATUS, IMPORTID) SELECT ue.EXTENSION, ue.USERID,1,@IMPORTID FROM Userextension ue WITH (NOLOCK) JOIN " +
            " ( SELECT DISTINCT value FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + " +
            "           EXTENSIONNAMESWITHFORMAT  FROM   TemporaryPersonnel WITH (NOLOCK) WHERE  ( IMPORTROWID = @IMPORTROWID OR " +
            "                     DEPENDENTIMPORTROWID =  @IMPORTROWID ) AND IMPORTSTATUS  != 3 FOR XML PATH ('')), 1, 1, " +
            "                            '') FROM   TemporaryPersonnel WITH (NOLOCK)), ',' ) A)B ON B.value = ue.EXTENSION" +
            " WHERE TYPE=0 AND STATUS = 1 AND ue.EXTENSION != '-2' AND ue.SITEID = @SITEID" +
            " IF (@RESULT = 'not eligible to update.' AND EXISTS (SELECT * FROM TemporaryExtension WITH (NOLOCK) WHERE USERID = @USERID AND IMPORTID = @IMPORTID))  " +
            " BEGIN" +
            " UPDATE TemporaryPersonnel SET    IMPORTSTATUS = 1, RESULT = 'eligible to update.' " +
            " WHERE  (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) " +
            " AND (IMPORTSTATUS = 2 OR IMPORTSTATUS = 5)" +
            " END" +
            " END " +
            "FETCH NEXT FROM INSERTEXTENSIONCURSOR INTO @IMPORTROWID,@USERID,@RESULT,@IMPORTSTATUS,@COMPANYNAMEREFINED,@SITEID" +
            " END " +
            "CLOSE INSERTEXTENSIONCURSOR" +
            " DEALLOCATE INSERTEXTENSIONCURSOR ";

    public static final String GET_EXTENSION_CONTROL =
            " DECLARE SAVECURSOR CURSOR FOR SELECT " +
            "IMPORTROWID,USERID,SITENAME,EXTENSIONNAMESWITHFORMAT,IMPORTSTATUS,RESULT,HOMEPHONEWITHFORMAT, " +
            " MOBILEPHONEWITHFORMAT ,OFFICEPHONEWITHFORMAT ,OTHERPHONEWITHFORMAT ,DIRECTPHONEWITHFORMAT ," +
            "DEPENDENTIMPORTROWID ,SITEID FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS != 3) OPEN SAVECURSOR" +
            " FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@USERID,@SITENAME,@EXTENSIONNAMESWITHFORMAT,@IMPORTSTATUS,@RESULT,@HOMEPHONEWITHFORMAT, " +
            " @MOBILEPHONEWITHFORMAT ,@OFFICEPHONEWITHFORMAT ,@OTHERPHONEWITHFORMAT ,@DIRECTPHONEWITHFORMAT ,@DEPENDENTIMPORTROWID,@SITEID " +
            " WHILE @@FETCH_STATUS = 0" +
            " BEGIN " +
            " DECLARE  @SELECTPBXID BIGINT,@EXTENSIONCHANGE BIGINT" +
            " SET @SELECTPBXID = NULL" +
            " SET @EXTENSIONCHANGE = 0 " +
            "  SELECT @SELECTPBXID =PBXID FROM (" +
            " SELECT TOP 1 * FROM Pbxsites WITH (NOLOCK) WHERE SITEID = @SITEID ORDER BY PBXID ASC" +
            " )A" +
            " IF (@DEPENDENTIMPORTROWID IS NULL) " +
            " BEGIN " +
            " IF(@RESULT = 'eligible to insert.' OR @RESULT = 'this record already exists on database') " +
            " BEGIN " +
            " IF  EXISTS ( " +
            " SELECT * FROM (" +
            " SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF( " +
            "  (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE IMPORTROWID = @IMPORTROWID FOR XML PATH ('')), 1, 1, '') " +
            " FROM TemporaryPersonnel WITH (NOLOCK)), ',') ) A JOIN Userextension ue WITH (NOLOCK) ON A.value = ue.EXTENSION " +
            "WHERE PBXID = @SELECTPBXID AND STATUS !=0 AND TYPE != 0 AND EXTENSION NOT IN (SELECT EXTENSION FROM TemporaryExtension WITH (NOLOCK) WHERE IMPORTID = @IMPORTID) ) " +
            "  BEGIN " +
            " UPDATE  TemporaryPersonnel SET RESULT = 'conflict extension in db', IMPORTSTATUS = 3 WHERE IMPORTROWID = @IMPORTROWID " +
            " SET @RESULT = 'conflict extension in db' SET @IMPORTSTATUS = 3 " +
            " END" +
            " END" +
            " " +
            " IF(@RESULT = 'eligible to update.' OR @RESULT = 'eligible to recover.' OR @RESULT = 'not eligible to update.') " +
            " BEGIN " +
            " IF  EXISTS ( " +
            " SELECT * FROM (" +
            " SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF( " +
            "  (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE IMPORTROWID = @IMPORTROWID FOR XML PATH ('')), 1, 1, '') " +
            " FROM TemporaryPersonnel WITH (NOLOCK)), ',') ) A JOIN Userextension ue WITH (NOLOCK) ON A.value = ue.EXTENSION WHERE PBXID = @SELECTPBXID " +
            " AND STATUS !=0 AND TYPE != 0 " +
            " AND ue.USERID != @USERID " +
            " AND EXTENSION NOT IN (SELECT EXTENSION FROM TemporaryExtension WITH (NOLOCK) WHERE IMPORTID = @IMPORTID) ) " +
            "  BEGIN " +
            " UPDATE  TemporaryPersonnel SET RESULT = 'conflict extension in db', IMPORTSTATUS = 3 WHERE IMPORTROWID = @IMPORTROWID " +
            " SET @RESULT = 'conflict extension in db' SET @IMPORTSTATUS = 3 " +
            " END" +
            " END" +
            " END " +
            " ELSE " +
            " BEGIN" +
            "   IF((SELECT RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID)" +
            "  = 'eligible to insert.' OR (SELECT RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID) " +
            "= 'this record already exists on database') " +
            "     BEGIN " +
            "         IF  EXISTS ( " +
            " SELECT * FROM (" +
            " SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF( " +
            "  (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE IMPORTROWID = @IMPORTROWID FOR XML PATH ('')), 1, 1, '') " +
            " FROM TemporaryPersonnel WITH (NOLOCK)), ',') ) A JOIN Userextension ue WITH (NOLOCK) ON A.value = ue.EXTENSION " +
            "             WHERE PBXID = @SELECTPBXID " +
            "               AND STATUS !=0 " +
            "               AND TYPE != 0 " +
            "             AND EXTENSION NOT IN (SELECT EXTENSION FROM TemporaryExtension WITH (NOLOCK) WHERE IMPORTID = @IMPORTID) ) " +
            "  BEGIN " +
            " UPDATE  TemporaryPersonnel SET RESULT = 'conflict extension in db', IMPORTSTATUS = 3 WHERE IMPORTROWID = @IMPORTROWID " +
            " SET @RESULT = 'conflict extension in db' SET @IMPORTSTATUS = 3 " +
            " END" +
            "     END" +
            "       IF((SELECT RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID) = 'eligible to update.' OR (SELECT RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID) = 'eligible to recover.' OR (SELECT RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID) = 'not eligible to update.') " +
            "           BEGIN " +
            "              IF  EXISTS ( " +
            " SELECT * FROM (" +
            " SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF( " +
            "  (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK)   " +
            " WHERE IMPORTROWID = @IMPORTROWID FOR XML PATH ('')), 1, 1, '') " +
            " FROM TemporaryPersonnel WITH (NOLOCK)), ',') ) A JOIN Userextension ue WITH (NOLOCK) ON A.value = ue.EXTENSION " +
            "             WHERE PBXID = @SELECTPBXID " +
            "               AND STATUS !=0 AND TYPE != 0 " +
            " AND ue.USERID != @USERID " +
            "             AND EXTENSION NOT IN (SELECT EXTENSION FROM TemporaryExtension WITH (NOLOCK) WHERE IMPORTID = @IMPORTID) ) " +
            "                     BEGIN " +
            " UPDATE  TemporaryPersonnel SET RESULT = 'conflict extension in db', IMPORTSTATUS = 3 WHERE IMPORTROWID = @IMPORTROWID " +
            " SET @RESULT = 'conflict extension in db' SET @IMPORTSTATUS = 3 " +
            " END " +
            "           END" +
            " END" +
            " IF (@RESULT IS NULL) SElECT @RESULT =  " +
            "  RESULT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID =@DEPENDENTIMPORTROWID   " +
            " IF (@RESULT = 'not eligible to update.') OR (@RESULT = 'eligible to update.') OR (@RESULT = 'eligible to recover.') " +
            "   " +
            " BEGIN  " +
            " " +
            "   " +
            "    IF @DEPENDENTIMPORTROWID IS NULL " +
            " AND EXISTS (SELECT " +
            "        * " +
            "      FROM (SELECT DISTINCT " +
            "        value " +
            "      FROM STRING_SPLIT((SELECT TOP 1 " +
            "        abc = STUFF((SELECT " +
            "          ',' + EXTENSIONNAMESWITHFORMAT " +
            "        FROM TemporaryPersonnel WITH (NOLOCK) " +
            "        WHERE  IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID " +
            " AND IMPORTSTATUS != 3 " +
            "        FOR xml PATH (''))" +
            "        , 1, 1, '') " +
            "      FROM TemporaryPersonnel WITH (NOLOCK)) " +
            "      , ',')) A     " +
            " " +
            " LEFT JOIN Userextension ue WITH (NOLOCK) " +
            " ON A.value = ue.EXTENSION " +
            " AND ((@USERID IS NOT NULL " +
            " AND ue.USERID = @USERID) " +
            " OR (@USERID IS NULL " +
            " AND ue.USERID = (SELECT " +
            "          USERID" +
            "        FROM TemporaryPersonnel WITH (NOLOCK)" +
            "        WHERE IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)" +
            "        )) " +
            " AND ue.STATUS = 1" +
            " WHERE ue.USERID IS NULL)     " +
            " " +
            " " +
            " BEGIN" +
            " " +
            "   INSERT INTO TemporaryExtension (EXTENSION, USERID, STATUS, IMPORTID)  " +
            " (SELECT " +
            "        value, @USERID,2,@IMPORTID " +
            "      FROM (SELECT DISTINCT " +
            "        value " +
            "      FROM STRING_SPLIT((SELECT TOP 1 " +
            "        abc = STUFF((SELECT " +
            "          ',' + EXTENSIONNAMESWITHFORMAT " +
            "        FROM TemporaryPersonnel WITH (NOLOCK) " +
            "        WHERE  IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID " +
            " AND IMPORTSTATUS != 3 " +
            "        FOR xml PATH (''))" +
            "        , 1, 1, '') " +
            "      FROM TemporaryPersonnel WITH (NOLOCK)) " +
            "      , ',')) A     " +
            " " +
            " LEFT JOIN Userextension ue WITH (NOLOCK) " +
            " ON A.value = ue.EXTENSION " +
            " AND ((@USERID IS NOT NULL " +
            " AND ue.USERID = @USERID) " +
            " OR (@USERID IS NULL " +
            " AND ue.USERID = (SELECT " +
            "          USERID" +
            "        FROM TemporaryPersonnel WITH (NOLOCK)" +
            "        WHERE IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)" +
            "        )) " +
            " AND ue.STATUS = 1" +
            " WHERE ue.USERID IS NULL)     " +
            " " +
            "  " +
            " " +
            "       UPDATE TemporaryPersonnel" +
            "       SET IMPORTSTATUS = 1,             RESULT = IIF((SELECT STATUS FROM Users WITH (NOLOCK) WHERE Users.USERID = @USERID) = 1, 'eligible to update.', 'eligible to recover.') " +
            "       WHERE IMPORTROWID = @IMPORTROWID" +
            "  " +
            "     END" +
            "    END" +
            " " +
            " " +
            " FETCH NEXT FROM SAVECURSOR " +
            " INTO @IMPORTROWID,@USERID,@SITENAME,@EXTENSIONNAMESWITHFORMAT,@IMPORTSTATUS,@RESULT," +
            "@HOMEPHONEWITHFORMAT ,@MOBILEPHONEWITHFORMAT ,@OFFICEPHONEWITHFORMAT ,@OTHERPHONEWITHFORMAT ,@DIRECTPHONEWITHFORMAT ," +
            "@DEPENDENTIMPORTROWID,@SITEID" +
            "   END" +
            " CLOSE SAVECURSOR " +
            " DEALLOCATE SAVECURSOR " +
            "";

    public static final String GET_HUNT_VALIDATE =
            "DECLARE SAVEHUNTCURSOR CURSOR FOR " +
            "   SELECT IMPORTROWID, USERID, IMPORTID,DEPENDENTIMPORTROWID,HUNTGROUPWITHFORMAT, RESULT FROM   TemporaryPersonnel WITH (NOLOCK)    WHERE  IMPORTID = @IMPORTID AND " +
            "( IMPORTSTATUS != 3 ) " +
            " AND DEPENDENTIMPORTROWID IS NULL " +
            "   " +
            "   OPEN SAVEHUNTCURSOR     FETCH NEXT FROM SAVEHUNTCURSOR INTO @IMPORTROWID, @USERID, @IMPORTID,@DEPENDENTIMPORTROWID,@HUNTGROUPWITHFORMAT,@RESULT WHILE @@FETCH_STATUS = 0  " +
            "BEGIN " +
            "IF (@USERID IS NOT NULL AND @HUNTGROUPWITHFORMAT IS NOT NULL AND ((NOT EXISTS(" +
            "  SELECT * FROM Userextension WITH (NOLOCK) WHERE USERID = @USERID AND STATUS = 1 " +
            ") AND  NOT EXISTS (SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) AND EXTENSIONNAMESWITHFORMAT IS NOT NULL) ) " +
            "OR(@USERID IS NULL AND NOT EXISTS (SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) AND EXTENSIONNAMESWITHFORMAT IS NOT NULL) ))) " +
            "   BEGIN" +
            " UPDATE   " +
            " TemporaryPersonnel " +
            " SET " +
            "   IMPORTSTATUS = 3, " +
            "   RESULT = 'extensions are mandatory while uploading hunt group'             WHERE " +
            "   IMPORTROWID = @IMPORTROWID " +
            " END " +
            " IF EXISTS (SELECT * FROM ( (SELECT  DISTINCT value " +
            "  FROM   STRING_SPLIT( " +
            " (SELECT TOP 1 abc =  STUFF(( SELECT ',' + HUNTGROUPWITHFORMAT " +
            "FROM ( " +
            " SELECT  " +
            " HUNTGROUPWITHFORMAT " +
            "FROM " +
            " TemporaryPersonnel WITH (NOLOCK) " +
            "WHERE IMPORTROWID = @IMPORTROWID  " +
            " UNION ALL  " +
            " SELECT  " +
            " HUNTGROUPWITHFORMAT " +
            "FROM " +
            " TemporaryPersonnel WITH (NOLOCK) " +
            "WHERE DEPENDENTIMPORTROWID = @IMPORTROWID  " +
            " )A " +
            " FOR XML PATH ('') ), 1,  1, '' )  FROM  TemporaryPersonnel ),  ','))  )B" +
            " LEFT JOIN " +
            " (SELECT * FROM USERS WITH (NOLOCK) WHERE STATUS=1 AND USERTYPE=2 ) U " +
            " ON U.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI = B.value WHERE U.FIRSTNAME IS NULL )    BEGIN" +
            " UPDATE TemporaryPersonnel SET IMPORTSTATUS = 3, RESULT ='invalid hunt group name' WHERE IMPORTROWID = @IMPORTROWID      END" +
            " " +
            " IF (@RESULT = 'not eligible to update.' AND @USERID IS NOT NULL)   " +
            "  BEGIN " +
            "  IF EXISTS( " +
            "     SELECT U.USERID AS HUNTID " +
            "            FROM ( (SELECT DISTINCT value FROM STRING_SPLIT( " +
            "(SELECT TOP 1 abc = STUFF((SELECT ',' + HUNTGROUPWITHFORMAT " +
            "                FROM ( SELECT HUNTGROUPWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID " +
            "                         UNION ALL " +
            "                  SELECT HUNTGROUPWITHFORMAT  FROM TemporaryPersonnel WITH (NOLOCK) WHERE DEPENDENTIMPORTROWID = @IMPORTROWID ) A " +
            "                FOR XML PATH ('')), 1, 1, '')  FROM TemporaryPersonnel WITH (NOLOCK)), ','))  ) B " +
            "              JOIN Users u WITH (NOLOCK) ON B.value Collate SQL_Latin1_General_CP1_CI_AI = U.FIRSTNAME " +
            "             LEFT JOIN HuntMembers hm WITH (NOLOCK) ON hm.HUNTID = U.USERID AND hm.USERID = @USERID " +
            "            WHERE (HM.STATUS = 0 OR HM.STATUS IS NULL)) " +
            "  " +
            "  OR " +
            "  EXISTS( " +
            "     SELECT U.USERID AS HUNTID " +
            "            FROM ( (SELECT DISTINCT value FROM STRING_SPLIT( " +
            "(SELECT TOP 1 abc = STUFF((SELECT ',' + HUNTGROUPWITHFORMAT " +
            "                FROM ( SELECT HUNTGROUPWITHFORMAT FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID " +
            "                         UNION ALL " +
            "                  SELECT HUNTGROUPWITHFORMAT  FROM TemporaryPersonnel WITH (NOLOCK) WHERE DEPENDENTIMPORTROWID = @IMPORTROWID ) A " +
            "                FOR XML PATH ('')), 1, 1, '')  FROM TemporaryPersonnel WITH (NOLOCK)), ','))  ) B " +
            "              JOIN Users u WITH (NOLOCK) ON B.value Collate SQL_Latin1_General_CP1_CI_AI = U.FIRSTNAME " +
            "             RIGHT JOIN HuntMembers hm WITH (NOLOCK) ON hm.HUNTID = U.USERID AND hm.USERID = @USERID " +
            "            WHERE HM.USERID = @USERID AND U.USERID IS NULL AND HM.STATUS = 1" +
            "  ) " +
            "  BEGIN " +
            "UPDATE TemporaryPersonnel SET IMPORTSTATUS = 1, RESULT = 'eligible to update.' WHERE IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID " +
            "  " +
            "  END " +
            "     END " +
            "                 FETCH NEXT FROM SAVEHUNTCURSOR  INTO @IMPORTROWID, @USERID, @IMPORTID,@DEPENDENTIMPORTROWID,@HUNTGROUPWITHFORMAT,@RESULT" +
            " END " +
            "CLOSE SAVEHUNTCURSOR  " +
            "DEALLOCATE SAVEHUNTCURSOR " +
            "" +
            "";

    public static final String CHECK_NOTES_UPDATE =
            "   UPDATE    d " +
            " SET    IMPORTSTATUS = 1,    RESULT = 'eligible to update.' " +
            " FROM " +
            "   TemporaryPersonnel d " +
            "   JOIN ( " +
            "    SELECT " +
            "       tp.* " +
            "     FROM " +
            "       TemporaryPersonnel tp WITH (NOLOCK) " +
            "       JOIN Users u WITH (NOLOCK) ON tp.USERID = u.USERID " +
            "     WHERE " +
            "       tp.RESULT = 'not eligible to update.' " +
            "       AND IMPORTID = @IMPORTID " +
            "       AND DEPENDENTIMPORTROWID IS NULL" +
            " AND tp.NOTES != u.NOTES" +
            "  ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            " OR E.IMPORTROWID = d.DEPENDENTIMPORTROWID" +
            " ";

    public static final String GET_USER_TYPE_VALIDATE =
            " DECLARE @USERTYPEASSTRING NVARCHAR(MAX) DECLARE @SELECTCOMPANYID BIGINT DECLARE USERTYPECURSOR " +
            "CURSOR FOR SELECT IMPORTROWID, USERID, RESULT, " +
            "IMPORTSTATUS,USERTYPEASSTRING,COMPANYNAMEREFINED FROM   TemporaryPersonnel WITH (NOLOCK)  WHERE  " +
            "IMPORTID = @IMPORTID  " +
            " OPEN USERTYPECURSOR FETCH NEXT FROM USERTYPECURSOR INTO @IMPORTROWID, @USERID, @RESULT," +
            " @IMPORTSTATUS,@USERTYPEASSTRING,@COMPANYNAMEREFINED WHILE @@FETCH_STATUS = 0  " +
            " BEGIN   " +
            "  SET @SELECTCOMPANYID = NULL   " +
            "IF (@RESULT != 'eligible to insert.' AND @RESULT != 'this record already exists on database') " +
            "BEGIN   " +
            "  SELECT @SELECTCOMPANYID = (SELECT TOP 1 COMPANYID FROM Users u WITH (NOLOCK) JOIN " +
            "Sites s WITH (NOLOCK) ON u.DEFAULTSITEID = s.SITEID " +
            "WHERE u.STATUS = 1 AND s.STATUS = 1 AND USERID = @USERID)   " +
            " IF (@USERTYPEASSTRING IS NULL)   " +
            "BEGIN    " +
            " UPDATE TemporaryPersonnel SET USERTYPEASINT = 1 WHERE IMPORTROWID = @IMPORTROWID   " +
            "END " +
            "    " +
            " IF EXISTS  " +
            "(SELECT TOP 1 ID FROM UserTypes WITH (NOLOCK) WHERE TYPENAME LIKE '%'+@USERTYPEASSTRING+'%' Collate SQL_Latin1_General_CP1_CI_AI   " +
            "AND (COMPANYID = 0 OR COMPANYID = @SELECTCOMPANYID))    " +
            " BEGIN      " +
            " UPDATE TemporaryPersonnel SET USERTYPEASINT =    " +
            "    (SELECT TOP 1 ID FROM UserTypes WITH (NOLOCK) WHERE TYPENAME LIKE '%'+@USERTYPEASSTRING+'%' Collate SQL_Latin1_General_CP1_CI_AI   " +
            "AND (COMPANYID = 0 OR COMPANYID = @SELECTCOMPANYID))      WHERE IMPORTROWID = @IMPORTROWID    " +
            " END  " +
            " ELSE IF @USERTYPEASSTRING IS NOT NULL   " +
            " BEGIN    " +
            " UPDATE TemporaryPersonnel SET IMPORTSTATUS = 3, RESULT = 'invalid usertype' WHERE IMPORTROWID = @IMPORTROWID   " +
            "END   " +
            "  IF (( SELECT USERTYPEASINT FROM  TemporaryPersonnel WITH (NOLOCK) " +
            "WHERE IMPORTROWID = @IMPORTROWID) != (SELECT USERTYPE FROM Users WITH (NOLOCK) WHERE USERID = @USERID) AND @RESULT != 'eligible to delete.' " +
            "AND NOT EXISTS (SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID AND IMPORTSTATUS = 3))   " +
            " BEGIN    " +
            " UPDATE TemporaryPersonnel SET RESULT = 'eligible to update.', IMPORTSTATUS = 1 WHERE IMPORTROWID = @IMPORTROWID   " +
            " END " +
            " END   " +
            "     " +
            "   IF ( @RESULT = 'eligible to insert.'  OR @RESULT = 'this record already exists on database' )  " +
            "        BEGIN   " +
            " IF (@USERTYPEASSTRING IS NULL)   " +
            " BEGIN    " +
            "  UPDATE TemporaryPersonnel SET USERTYPEASINT = 1 WHERE IMPORTROWID = @IMPORTROWID   " +
            " END   " +
            " ELSE   " +
            " BEGIN    " +
            "  SELECT @SELECTCOMPANYID = (SELECT TOP 1 COMPANYID FROM Company WITH (NOLOCK) WHERE COMPANYNAME = @COMPANYNAMEREFINED Collate SQL_Latin1_General_CP1_CI_AI AND STATUS = 1)  " +
            " " +
            "  IF EXISTS  " +
            "(SELECT TOP 1 ID FROM UserTypes WITH (NOLOCK) WHERE TYPENAME LIKE '%'+@USERTYPEASSTRING+'%' Collate SQL_Latin1_General_CP1_CI_AI   " +
            " AND (COMPANYID = 0 OR COMPANYID = @SELECTCOMPANYID))    " +
            "   BEGIN      " +
            " UPDATE TemporaryPersonnel SET USERTYPEASINT =    " +
            "    (SELECT TOP 1 ID FROM UserTypes WITH (NOLOCK) WHERE TYPENAME LIKE '%'+@USERTYPEASSTRING+'%' Collate SQL_Latin1_General_CP1_CI_AI   " +
            " AND (COMPANYID = 0 OR COMPANYID = @SELECTCOMPANYID))      WHERE IMPORTROWID = @IMPORTROWID    " +
            "   END  " +
            "     ELSE  " +
            "     BEGIN  " +
            "       UPDATE TemporaryPersonnel SET IMPORTSTATUS = 3, RESULT = 'invalid usertype' WHERE IMPORTROWID = @IMPORTROWID   " +
            "     END   " +
            "    END " +
            "         END   " +
            "       " +
            "       FETCH NEXT FROM USERTYPECURSOR INTO @IMPORTROWID, @USERID, @RESULT,  @IMPORTSTATUS, @USERTYPEASSTRING,@COMPANYNAMEREFINED   " +
            "END  " +
            "CLOSE USERTYPECURSOR  DEALLOCATE USERTYPECURSOR " +
            "" +
            " ";
    /**
     * Cursor over the import's rows not at status 3 that checks one phone column, named by the
     * :telFormatType text, against Telnumbers rows whose TYPE is neither 6 nor -1 and which are
     * not staged in TemporaryTelnumbers for this import. Pieces split into country, area and telno
     * as in INSERT_TEMP_TEL. A parent row with an insert-side result runs
     * :updateTelnumberQueryForInsert on any match. An update-side result runs
     * :updateTelnumberQueryForUpdate only when the number belongs to another user.
     */
    public static final String GET_TEL_VALIDATE =
            " DECLARE SAVECURSOR CURSOR FOR               " +
            "    SELECT " +
            "IMPORTROWID, USERID, SITENAME, EXTENSIONNAMESWITHFORMAT, IMPORTSTATUS, RESULT, HOMEPHONEWITHFORMAT, MOBILEPHONEWITHFORMAT, OFFICEPHONEWITHFORMAT," +
            " OTHERPHONEWITHFORMAT,          DIRECTPHONEWITHFORMAT, DEPENDENTIMPORTROWID FROM   TemporaryPersonnel WITH (NOLOCK) WHERE " +
            " IMPORTID = @IMPORTID AND ( IMPORTSTATUS != 3 ) " +
            "  OPEN SAVECURSOR  " +
            "FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID, @USERID, @SITENAME," +
            " @EXTENSIONNAMESWITHFORMAT, @IMPORTSTATUS, @RESULT, @HOMEPHONEWITHFORMAT," +
            " @MOBILEPHONEWITHFORMAT, @OFFICEPHONEWITHFORMAT, @OTHERPHONEWITHFORMAT," +
            " @DIRECTPHONEWITHFORMAT, @DEPENDENTIMPORTROWID  WHILE @@FETCH_STATUS = 0   " +
            "BEGIN       " +
            "     IF ( @DEPENDENTIMPORTROWID IS NULL )         " +
            "BEGIN             " +
            "  IF( @RESULT = 'eligible to insert.' OR @RESULT = 'this record already exists on database' )               " +
            "BEGIN  " +
            "                    IF EXISTS (SELECT B.* FROM (  " +
            " SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country, " +
            " Reverse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area,  " +
            "Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno  FROM   (SELECT value " +
            " FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + :telFormatType " +
            "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID   " +
            "FOR XML PATH ('' ))  , 1, 1 , '' ) FROM TemporaryPersonnel WITH (NOLOCK))," +
            " ',' )) A )B   " +
            "JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno AND t.COUNTRYCODE = " +
            "B.country AND t.AREACODE = B.area AND TYPE !=6 AND TYPE != -1  WHERE  t.TELNUMBERSID " +
            "NOT IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID))     " +
            "                 BEGIN     " +
            "                    :updateTelnumberQueryForInsert" +
            "          END               END              " +
            "   IF( @RESULT = 'eligible to update.' OR @RESULT = 'eligible to recover.' OR @RESULT = 'not eligible to update.' )               " +
            "BEGIN   " +
            "                  IF EXISTS (SELECT B.* FROM ( " +
            " SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country,  R" +
            "everse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno " +
            " FROM   (SELECT value  FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + :telFormatType " +
            "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID   " +
            "FOR XML PATH ('' ))  , 1, 1 , '' ) FROM TemporaryPersonnel), ',' )) A )B   " +
            "JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno  AND t.COUNTRYCODE = B.country " +
            "AND t.AREACODE = B.area  AND TYPE !=6 AND TYPE != -1 " +
            "AND t.USERID != @USERID WHERE  t.TELNUMBERSID " +
            "NOT IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)" +
            "                             )     " +
            "                BEGIN                        :updateTelnumberQueryForUpdate                     END               END         END       ELSE         BEGIN             IF( (SELECT RESULT  FROM   TemporaryPersonnel WITH (NOLOCK)   WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) =  'eligible to insert.'                  OR (SELECT RESULT  FROM   TemporaryPersonnel  WITH (NOLOCK)  WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) =  'this record already exists on database' )               BEGIN                    IF EXISTS (SELECT B.* FROM (  SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno  FROM   (SELECT value  FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + :telFormatType FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID   FOR XML PATH ('' ))  , 1, 1 , '' ) FROM TemporaryPersonnel WITH (NOLOCK)), ',' )) A )B   JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area AND TYPE !=6 AND TYPE != -1  WHERE  t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)                             )                     BEGIN  :updateTelnumberQueryForInsert                     END                    IF( (SELECT RESULT  FROM   TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) = 'eligible to update.'                        OR (SELECT RESULT  FROM   TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) = 'eligible to recover.'  " +
            "    OR (SELECT RESULT FROM   TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) = 'not eligible to update.'                     )                     BEGIN                         IF EXISTS (SELECT B.* FROM (  SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno  FROM   (SELECT value  FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + :telFormatType FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID   FOR XML PATH ('' ))  , 1, 1 , '' ) FROM TemporaryPersonnel WITH (NOLOCK)), ',' )) A )B   JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area AND TYPE !=6 AND TYPE != -1 AND t.USERID != @USERID  WHERE  t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)                                   )                           BEGIN  :updateTelnumberQueryForUpdate                           END                     END               END         END        IF ( @RESULT IS NULL )         SElECT @RESULT = RESULT         FROM   TemporaryPersonnel WITH (NOLOCK)         WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID       IF ( @RESULT = 'not eligible to update.' )         BEGIN             IF EXISTS (SELECT A.* FROM (  SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'),2)) AS area,  Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno  FROM   (SELECT value  FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + :telFormatType FROM TemporaryPersonnel WITH (NOLOCK) WHERE  IMPORTROWID = @IMPORTROWID AND IMPORTSTATUS != 3  FOR XML PATH ('' ))  , 1, 1 , '' ) FROM TemporaryPersonnel WITH (NOLOCK)), ',' )) B )A                               LEFT JOIN Telnumbers t WITH (NOLOCK)                                     ON A.country = t.COUNTRYCODE AND A.area = t.AREACODE AND A.telno = t.TELNO                                        AND ( (@USERID IS NOT NULL AND t.USERID = @USERID )                                               OR ( @USERID IS NULL AND t.USERID = (SELECT USERID FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID) ) )                                        AND t.TYPE != -1 AND t.TYPE != 6                        WHERE  T.USERID IS NULL)               BEGIN                   IF( @DEPENDENTIMPORTROWID IS NULL )                     UPDATE TemporaryPersonnel SET    IMPORTSTATUS = 1, RESULT = 'eligible to update.' WHERE  IMPORTROWID = @IMPORTROWID                   ELSE                     BEGIN                         IF ( (SELECT IMPORTSTATUS FROM   TemporaryPersonnel WITH (NOLOCK)  WHERE  IMPORTROWID = @DEPENDENTIMPORTROWID) != 1 )                           BEGIN                               UPDATE TemporaryPersonnel SET    IMPORTSTATUS = 1,                                      RESULT = 'eligible to update.',                                      DEPENDENTIMPORTROWID = NULL,                                      USERID = (SELECT USERID                                                FROM   TemporaryPersonnel WITH (NOLOCK)                                                WHERE                                      IMPORTROWID = @DEPENDENTIMPORTROWID)                               WHERE  IMPORTROWID = @IMPORTROWID                           END                     END               END         END " +
            " :businessPhoneControl " +
            "   FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID, @USERID, @SITENAME,      " +
            " @EXTENSIONNAMESWITHFORMAT, @IMPORTSTATUS, @RESULT, @HOMEPHONEWITHFORMAT,      " +
            " @MOBILEPHONEWITHFORMAT, @OFFICEPHONEWITHFORMAT, @OTHERPHONEWITHFORMAT,      " +
            " @DIRECTPHONEWITHFORMAT, @DEPENDENTIMPORTROWID  " +
            " " +
            "END CLOSE SAVECURSOR DEALLOCATE SAVECURSOR ";

    public static final String BUSINESS_PHONE_CONTROL =
            " UPDATE TP  SET TP.IMPORTSTATUS = 3," +
            "      TP.RESULT       = 'the number " +
            "given did not belong to the provided company on update date'  " +
            "FROM TemporaryPersonnel TP WITH (NOLOCK)           " +
            "CROSS APPLY (SELECT Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 1)) AS country, " +
            "                               Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 2)) AS area, " +
            "                               Reverse(Parsename(Replace(Reverse(value), ' ', '.'), 3)) AS telno " +
            "                        FROM STRING_SPLIT(( SELECT TOP 1 " +
            "                               Stuff((SELECT ',' + OFFICEPHONEWITHFORMAT " +
            "                                                     FROM TemporaryPersonnel WITH (NOLOCK) " +
            "                                                     WHERE " +
            "                                                         ((IMPORTSTATUS != 3) AND " +
            "                                                          (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            "                                                     FOR XML PATH('')), 1, 1, '')), ',')) A   " +
            "       LEFT JOIN Telnumbers t WITH (NOLOCK)" +
            "                     ON A.country = t.COUNTRYCODE AND A.area = t.AREACODE AND A.telno = t.TELNO AND t.TYPE != -1 AND t.TYPE != 6" +
            "                         AND ((@USERID IS NOT NULL AND t.USERID = @USERID) OR " +
            "                              (@USERID IS NULL AND " +
            "                               t.USERID = (SELECT USERID FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @DEPENDENTIMPORTROWID)))" +
            "           JOIN Lines L WITH (NOLOCK)" +
            "                ON L.GSMNO = IIF(LEN(t.TELNO) < 7 AND t.COUNTRYCODE = 90, " +
            "CONCAT(t.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(t.TELNO AS VARCHAR(7)), 7)), CONCAT(t.AREACODE, t.TELNO)) AND " +
            "t.TYPE = 3  " +
            "WHERE ((TP.IMPORTSTATUS != 3) AND (TP.IMPORTROWID = @IMPORTROWID OR TP.DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            "   AND (EXISTS (SELECT 1" +
            "                       FROM Lines L2 WITH (NOLOCK)" +
            "                       WHERE L2.GSMNO = L.GSMNO AND " +
            "L2.BILLDATE >= isnull(TRY_CAST(TP.FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) AND " +
            "L2.COMPANYID != TP.COMPANYID)              " +
            " OR EXISTS (SELECT 1" +
            "                         FROM CurrentTariffs CT WITH (NOLOCK)" +
            "                         WHERE CT.GSMNO = L.GSMNO AND " +
            "CT.STARTDATE >= isnull(TRY_CAST(TP.FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) AND " +
            "CT.COMPANYID != TP.COMPANYID)); ";

    public static final String SET_ERROR_MESSAGE_TO_TELNUMBERS_EXCEPT_BUSINESS_PHONE =
            "  UPDATE TemporaryPersonnel   " +
            "SET    RESULT = :errorMessage,  " +
            "IMPORTSTATUS = 3   " +
            "WHERE  IMPORTROWID = @IMPORTROWID   " +
            "SET @RESULT = :errorMessage   " +
            "SET @IMPORTSTATUS = 3 ";


    /**
     * Business-phone variant for update-side rows. First, when the :telFormatType numbers match
     * unstaged Telnumbers rows of TYPE 1 owned by another user, those rows are staged in
     * TemporaryTelnumbers with STATUS 2 under their current owner. The row then becomes
     * IMPORTSTATUS 1, 'eligible to update.', in the table and in the variables. An office number
     * stored as TYPE 1 for user 8 and imported for user 9 is staged under user 8, and user 9's row
     * is raised.
     */
    public static final String SET_ERROR_MESSAGE_TO_TELNUMBERS_JUST_BUSINESS_PHONE_FOR_UPDATE =
        "  IF EXISTS (SELECT  B.*         " +
                "FROM (SELECT  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT  value  FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + :telFormatType " +
                " FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID FOR xml PATH ('')) , 1, 1, '')         " +
                "   FROM TemporaryPersonnel WITH (NOLOCK)) , ',')) A) B JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno " +
                "AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area           " +
                "AND TYPE = 1 AND t.USERID != @USERID      WHERE t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID  " +
                "FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID))       BEGIN   INSERT INTO TemporaryTelnumbers (TELNUMBERSID, STATUS, USERID, IMPORTID)  " +
                "    (SELECT t.TELNUMBERSID,2,t.USERID,@IMPORTID  FROM (SELECT           REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT value  FROM STRING_SPLIT((SELECT TOP 1  abc = STUFF((SELECT ',' + :telFormatType           " +
                "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID  FOR xml PATH ('')) , 1, 1, '')         " +
                "FROM TemporaryPersonnel) , ',')) A) B JOIN Telnumbers t ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area           " +
                "AND TYPE = 1 AND t.USERID != @USERID WHERE t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID " +
                "FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID)) " +
                "         UPDATE TemporaryPersonnel SET RESULT = 'eligible to update.',  IMPORTSTATUS = 1 WHERE IMPORTROWID = @IMPORTROWID         " +
                "SET @RESULT = 'eligible to update.'         " +
                "SET @IMPORTSTATUS = 1   " +
                "END    IF EXISTS (SELECT  B.*         " +
                "FROM (SELECT  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT  value  FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + :telFormatType  " +
                "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID FOR xml PATH ('')) , 1, 1, '')         " +
                "FROM TemporaryPersonnel WITH (NOLOCK)) , ',')) A) B JOIN Telnumbers t WITH (NOLOCK) ON t.TELNO = B.telno " +
                "AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area           AND TYPE != 1 AND " +
                "TYPE != 6  AND TYPE != -1 AND TYPE != 1 AND t.USERID != @USERID      WHERE t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID  " +
                "FROM TemporaryTelnumbers WITH (NOLOCK) WHERE IMPORTID = @IMPORTID))       BEGIN     UPDATE TemporaryPersonnel SET RESULT = :errorMessage, " +
                "IMPORTSTATUS = 3 WHERE IMPORTROWID = @IMPORTROWID           SET @RESULT = :errorMessage           SET @IMPORTSTATUS = 3    END ";

    public static final String SET_ERROR_MESSAGE_TO_TELNUMBERS_JUST_BUSINESS_PHONE_FOR_INSERT =
        "  IF EXISTS (SELECT  B.*  " +
                "FROM (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + :telFormatType FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID           " +
                "FOR xml PATH ('')), 1, 1, '')  FROM TemporaryPersonnel WITH (NOLOCK))  , ',')) A) B         " +
                "JOIN Telnumbers t WITH (NOLOCK)  ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country  AND t.AREACODE = B.area " +
                "AND TYPE = 1         WHERE t.TELNUMBERSID NOT IN (SELECT TELNUMBERSID  FROM TemporaryTelnumbers WITH (NOLOCK)  WHERE IMPORTID = @IMPORTID))       BEGIN    " +
                "INSERT INTO TemporaryTelnumbers (TELNUMBERSID, STATUS, USERID, IMPORTID)     (SELECT t.TELNUMBERSID,2,t.USERID,@IMPORTID " +
                "FROM (SELECT           REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,          " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + :telFormatType           " +
                "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID           " +
                "FOR xml PATH ('')) , 1, 1, '')  FROM TemporaryPersonnel WITH (NOLOCK))  , ',')) A) B  JOIN Telnumbers t WITH (NOLOCK)           " +
                "ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country AND t.AREACODE = B.area AND TYPE =1         WHERE t.TELNUMBERSID NOT IN " +
                "(SELECT   TELNUMBERSID FROM TemporaryTelnumbers WITH (NOLOCK)         WHERE IMPORTID = @IMPORTID))     " +
                "UPDATE TemporaryPersonnel SET RESULT = 'eligible to insert.',  IMPORTSTATUS = 1  " +
                "WHERE IMPORTROWID = @IMPORTROWID         SET @RESULT = 'eligible to insert.'         SET @IMPORTSTATUS = 1       END      IF EXISTS (SELECT  B.*  FROM (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,           " +
                "REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno         " +
                "FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + :telFormatType " +
                "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTROWID = @IMPORTROWID           " +
                "FOR xml PATH ('')), 1, 1, '')  FROM TemporaryPersonnel WITH (NOLOCK))  , ',')) A) B         " +
                "JOIN Telnumbers t WITH (NOLOCK)  ON t.TELNO = B.telno AND t.COUNTRYCODE = B.country  " +
                "AND t.AREACODE = B.area  " +
                "AND TYPE != 6  AND TYPE != -1 AND TYPE != 1         WHERE t.TELNUMBERSID NOT IN " +
                "(SELECT TELNUMBERSID  FROM TemporaryTelnumbers  WITH (NOLOCK) WHERE IMPORTID = @IMPORTID))" +
                "       BEGIN    UPDATE TemporaryPersonnel SET RESULT = :errorMessage,  IMPORTSTATUS = 3  " +
                "WHERE IMPORTROWID = @IMPORTROWID         SET @RESULT = :errorMessage         SET @IMPORTSTATUS = 3       END ";


    public static final String CHECK_ELIGIBLE_TO_UPDATE_MANAGER =
            "   UPDATE    d  SET    IMPORTSTATUS = 3,    RESULT = 'unknown boss' " +
            "FROM    TemporaryPersonnel d    " +
            "JOIN (  SELECT * FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND BOSSNAME IS NOT NULL AND  " +
            "IMPORTROWID NOT IN ( " +
            " SELECT   tp.IMPORTROWID " +
            "    FROM  TemporaryPersonnel tp  WITH (NOLOCK)     " +
            "  JOIN Sites s WITH (NOLOCK) ON (tp.SITEID = s.SITEID  " +
            "or s.SITEID =  (SELECT  TOP 1 SITEID FROM Userextension ue WITH (NOLOCK) WHERE  ue.USERID = tp.USERID and ue.STATUS = 1 ))     " +
            "JOIN Users u WITH (NOLOCK) ON u.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI " +
            "OR u.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI = tp.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI      " +
            "WHERE   tp.IMPORTID = @IMPORTID   AND BOSSNAME IS NOT NULL AND u.STATUS=1 " +
            " UNION ALL     " +
            " SELECT   tp1.IMPORTROWID    " +
            " FROM  TemporaryPersonnel tp1 WITH (NOLOCK)" +
            "     JOIN TemporaryPersonnel tp2 WITH (NOLOCK) ON tp1.IMPORTID = tp2.IMPORTID AND tp1.COMPANYNAMEREFINED = tp2.COMPANYNAMEREFINED  " +
            " AND  (tp1.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI = tp2.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI OR " +
            "tp1.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI = tp2.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI)   WHERE  " +
            "tp1.IMPORTID = @IMPORTID   AND tp1.BOSSNAME IS NOT NULL AND (tp2.RESULT = 'eligible to update.' or tp2.RESULT = 'eligible to recover.' " +
            "or tp2.RESULT = 'eligible to insert.') AND  tp1.IMPORTSTATUS != 3  )    ) E ON E.IMPORTROWID = d.IMPORTROWID   " +
            "UPDATE    d  SET    IMPORTSTATUS = 1,    RESULT = 'eligible to update.'  FROM    TemporaryPersonnel d    " +
            "JOIN (     SELECT        TP.*      FROM        " +
            "TemporaryPersonnel TP WITH (NOLOCK)        JOIN Users u WITH (NOLOCK) ON u.USERID = tp.USERID        " +
            "LEFT JOIN Users u2 WITH (NOLOCK) ON u2.USERID = u.DEFAULTBOSSID AND u2.STATUS != 0      WHERE        " +
            "tp.IMPORTID = @IMPORTID        AND (         u2.USERID IS NULL           OR ( ( u2.FIRSTNAME IS NULL OR " +
            "TP.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI != u2.FIRSTNAME )  AND " +
            "(  u2.EMPLOYEERECORDNUMBER IS NULL OR TP.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI!= u2.EMPLOYEERECORDNUMBER  )" +
            " ))         AND RESULT = 'not eligible to update.'   ) E ON E.IMPORTROWID = d.IMPORTROWID    " +
            "UPDATE d SET" +
            "    BOSSID = CASE WHEN  " +
            "EXISTS (SELECT * FROM @deletedPersonels WHERE " +
            "DELETEDPERSONELID =  BOSSUSERID  ) THEN 0 ELSE BOSSUSERID end,   " +
            "RESULT = CASE WHEN  " +
            "EXISTS (SELECT * FROM @deletedPersonels WHERE " +
            "DELETEDPERSONELID =  BOSSUSERID  ) AND d.RESULT = 'not eligible to update.' " +
            "THEN 'eligible to update.' ELSE d.RESULT end, " +
            "IMPORTSTATUS = CASE WHEN  " +
            "EXISTS (SELECT * FROM @deletedPersonels WHERE " +
            "DELETEDPERSONELID =  BOSSUSERID  ) AND d.RESULT = 'not eligible to update.' THEN 1 ELSE d.IMPORTSTATUS end   " +
            "FROM    TemporaryPersonnel d    " +
            "JOIN (     SELECT   tp.*,   u.USERID as BOSSUSERID      FROM  TemporaryPersonnel tp WITH (NOLOCK) " +
            "  JOIN Sites s WITH (NOLOCK) ON (tp.SITEID = s.SITEID or s.SITEID =  (SELECT  TOP 1  SITEID " +
            "FROM Userextension ue WHERE  ue.USERID = tp.USERID and ue.STATUS = 1 ))     " +
            "JOIN Users u WITH (NOLOCK) ON u.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI = tp.BOSSNAME " +
            "Collate SQL_Latin1_General_CP1_CI_AI OR u.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI = tp.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI     " +
            " WHERE   tp.IMPORTID = @IMPORTID   AND BOSSNAME IS NOT NULL AND u.STATUS=1   ) E ON E.IMPORTROWID = d.IMPORTROWID" +
            " UPDATE d SET BOSSID = -1 * BOSSUSERID " +
            " FROM    TemporaryPersonnel d    JOIN (     SELECT   tp1.*,   tp2.IMPORTROWID as BOSSUSERID      " +
            "FROM  TemporaryPersonnel tp1 WITH (NOLOCK)      JOIN TemporaryPersonnel tp2 WITH (NOLOCK) ON tp1.IMPORTID = tp2.IMPORTID AND tp1.COMPANYNAMEREFINED = tp2.COMPANYNAMEREFINED  " +
            " AND  (tp1.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI = tp2.FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI OR " +
            "tp1.BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI = tp2.EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI)   " +
            "WHERE  tp1.IMPORTID = @IMPORTID   AND tp1.BOSSNAME IS NOT NULL AND (tp2.RESULT = 'eligible to update.' or tp2.RESULT = 'eligible to recover.' " +
            "or tp2.RESULT = 'eligible to insert.') AND  tp1.IMPORTSTATUS != 3   ) E ON E.IMPORTROWID = d.IMPORTROWID  " +
            "";
    public static final String GET_CONTROL_RESULT_STRING =
            "DECLARE @IMPORTID BIGINT SET @IMPORTID = :importId SELECT (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT != 'redundant in the file') AS ERRORTOTAL, (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL, (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and (RESULT = 'eligible to update.' or RESULT = 'eligible to recover.')) AS UPDATEDTOTAL, (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL," +
            "  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 2 and RESULT = 'not eligible to update.') AS NOTUPDATEDTOTAL," +
            "  (SELECT COUNT(ROWCOUNTER) from " +
            "( " +
            "SELECT *, DENSE_RANK() OVER " +
            "(PARTITION BY FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,PROFILENAME,EXTENSIONNAMES,HOMEPHONEWITHFORMAT," +
            "MOBILEPHONEWITHFORMAT,OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT,DIRECTPHONEWITHFORMAT," +
            "BOSSNAME,USERTYPEASSTRING,HUNTGROUPWITHFORMAT " +
            "ORDER BY IMPORTROWID)  AS ROWCOUNTER " +
            "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users' " +
            ")A WHERE ROWCOUNTER =2  ) " +
            "AS REDUNDANTINTHEFILETOTAL,  " +
            "(SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'unregistered department') AS UNREGISTEREDDEPARTMENT,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'unregistered site') AS UNREGISTEREDSITE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate telnumbers in the file') AS DUPLICATETELNUMBERSINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'unknown profile name') AS UNKNOWNPROFILENAME,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'different organizations') AS DIFFERENTORGANIZATIONS,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate employee number record same company in the file') AS DUPLICATEEMPOLOYEENUMBERRECORDSAMECOUNTRYINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate employee number in db') AS DUPLICATEEMPLOYEENUMBERINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty first name') AS EMPTYFIRSTNAME,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'invalid usertype') AS INVALIDUSERTYPE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate first name same company in the file') AS DUPLICATEFIRSTNAMESAMECOUNTRYINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty user name') AS EMPTYUSERNAME,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty user name and profile name') AS EMPTYUSERNAMEANDPROFILENAME,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate user name in the file') AS DUPLICATEUSERNAMEINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate first name in db') AS DUPLICATEFIRSTNAMEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate user name in db') AS DUPLICATEUSERNAMEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty department in file') AS EMPTYDEPARTMENTINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate email in the file') AS DUPLICATEEMAILINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate email in db') AS DUPLICATEEMAILINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'too much exist first name in db') AS TOOMUCHEXISTFIRTSNAMEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'incorrect locale') AS INCORRECTLOCALE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'unknown boss') AS UNKNOWNBOSSUSERNAME,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'empty site in file') AS EMPTYSITEINTHEFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'extensions are mandatory while uploading hunt group' ) AS EXTENSIONSAREMANDATORYWHILEUPLOADINGHUNTGROUP,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not find any update record') AS NOTFINDANYUPDATERECORD,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'must not update due to manuel import') AS MUSTUPDATEDUETOMANUELIMPORT,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict extension in db') AS CONFLICTEXTENSIONINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict home phone in db') AS CONFLICTHOMEPHONEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict business phone in db') AS CONFLICTBUSINESSPHONEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict private phone in db') AS CONFLICTPRIVATEPHONEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict direct phone in db') AS CONFLICTDIRECTPHONEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict other phone in db') AS CONFLICTOTHERPHONEINDB,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'the number given did not belong to the provided company on update date') AS INVALIDGSMCOMPANY,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'conflict extension in the file') AS CONFLICTEXTENSIONINFILE,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'must not update due to different job id') AS MUSTNOTUPDATEDUETODIFFERENTJOBID,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'user created by the system must move extension the normal user') AS USERCREATEDBYSYSTEMMUSTMOVETOTHEUSER,  (SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'invalid hunt group name') AS INVALIDHUNTGROUPNAME,  (SELECT COUNT(DEPENDENTIMPORTROWID) FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 5) AS CONCATCOUNTNEW,  (SELECT COUNT(*) FROM (SELECT DISTINCT DEPENDENTIMPORTROWID FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = " +
            "5)A) AS CONCATCOUNT,  " +
            "(SELECT COUNT(ROWCOUNTER) from (  " +
            "SELECT *, COUNT(*) OVER (PARTITION BY FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER," +
            "SITENAME,DEPARTMENTNAME,COMPANYNAME,PROFILENAME,EXTENSIONNAMES,HOMEPHONEWITHFORMAT," +
            "MOBILEPHONEWITHFORMAT,OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT,DIRECTPHONEWITHFORMAT,BOSSNAME,USERTYPEASSTRING,HUNTGROUPWITHFORMAT)  " +
            "AS ROWCOUNTER  " +
            "FROM TemporaryPersonnel WITH (NOLOCK) WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users' )A WHERE ROWCOUNTER > 1" +
            "  ) AS REDUNDANTTOTAL,  " +
            "(SELECT TOP 1 COUNT(*) FROM TemporaryPersonnel WITH (NOLOCK) where IMPORTID = @IMPORTID AND IMPORTSTATUS = 4 and RESULT = 'this" +
            " record already exists on database') AS THISRECORDALREADYEXISTSONDATABASE ";
}
