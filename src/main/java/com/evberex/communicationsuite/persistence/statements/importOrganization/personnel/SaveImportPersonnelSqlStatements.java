/*
 * Holds the pieces of one T-SQL batch that applies a staged personnel import, read from
 * TemporaryPersonnel, TemporaryExtension and TemporaryTelnumbers, to Users, Userextension,
 * Telnumbers, the GSM line tables and the call tables. The pieces share the batch variables
 * declared in DECLARES and the @resultTable declared in PERMISSION_CHECK, so both must come before
 * any piece that uses them. PERMISSION_CHECK opens a BEGIN that CLOSE_QUERY closes, and
 * START_CURSOR opens a per-row loop that CLOSE_CURSOR ends. Pieces that read @IMPORTROWID or
 * @USERID run between those two. getUpdateQuery builds the per-row Users update from the file's
 * headers.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.personnel;

import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the constants are fixed text. Named placeholders such as :importId,
 * :userId, :delayTimeOut and :setTels stay in the text for the caller to bind or replace, because
 * nothing here substitutes them.
 */
public class SaveImportPersonnelSqlStatements {

    public static final String DECLARES = " DECLARE @IMPORTROWID BIGINT, " +
            "  @USERID INT, " +
            "  @FIRSTNAME NVARCHAR(MAX), " +
            " @LASTNAME NVARCHAR(MAX), " +
            " @USERNAME NVARCHAR(MAX), " +
            " @EMAIL NVARCHAR(MAX), " +
            " @TITLE NVARCHAR(MAX), " +
            " @LOCALE NVARCHAR(MAX), " +
            " @EMPLOYEERECORDNUMBER NVARCHAR(MAX), " +
            " @SITENAME NVARCHAR(MAX), " +
            " @DEPARTMENTNAME NVARCHAR(MAX), " +
            " @COMPANYNAME NVARCHAR(MAX), " +
            " @COMPANYNAMEREFINED NVARCHAR(MAX), " +
            " @PROFILENAME NVARCHAR(MAX), " +
            " @BOSSNAME NVARCHAR(MAX), " +
            " @EXTENSIONNAMES NVARCHAR(MAX), " +
            " @EXTENSIONNAMESWITHFORMAT NVARCHAR(MAX), " +
            " @HOMEPHONE NVARCHAR(MAX), " +
            "  @INNERHUNTID BIGINT, " +
            " @INNERUSERID BIGINT, " +
            " @INNERUPDATERID BIGINT, " +
            " @MOBILEPHONE NVARCHAR(MAX), " +
            " @OFFICEPHONE NVARCHAR(MAX), " +
            " @OTHERPHONE NVARCHAR(MAX), " +
            " @HUNTGROUPWITHFORMAT NVARCHAR(MAX), " +
            " @DIRECTPHONE NVARCHAR(MAX), " +
            " @HOMEPHONEWITHFORMAT NVARCHAR(MAX), " +
            " @MOBILEPHONEWITHFORMAT NVARCHAR(MAX), " +
            " @OFFICEPHONEWITHFORMAT NVARCHAR(MAX), " +
            " @OTHERPHONEWITHFORMAT NVARCHAR(MAX), " +
            " @DIRECTPHONEWITHFORMAT NVARCHAR(MAX), " +
            " @DEPENDENTIMPORTROWID bigint, " +
            " @USERTYPEASINT bigint, " +
            " @BOSSID bigint, " +
            " @SITEID bigint, " +
            " @DEPARTMENTID bigint, " +
            " @COMPANYID bigint, " +
            " @RESULT NVARCHAR(MAX), " +
            " @IMPORTID bigint, " +
            " @MOD bigint, " +
            " @INDEXCOLUMN bigint, " +
            " @UPDATERUSERID bigint, " +
            " @IMPORTSTATUS bigint, " +
            " @PROFILEID bigint, " +
            " @FORMATTEDUPDATEDDATE DATETIME, " +
            " @MANAGERLOCALE NVARCHAR(MAX), " +
            " @NOTES NVARCHAR(MAX), " +
            " @JOBID bigint, " +
            " @stored_userId BIGINT, @stored_siteId INT, @stored_departmentId INT, @stored_extension  NVARCHAR(MAX), @stored_startDate DATETIME , @stored_modifierUserId BIGINT " +
            " DECLARE @OLDSITES TABLE (SITEID BIGINT, USERID BIGINT) ";


    public static final String SETS = " SET @IMPORTID = :importId "+
            " INSERT INTO @OLDSITES (SITEID,USERID) (SELECT u.DEFAULTSITEID,u.USERID FROM TemporaryPersonnel tp JOIN Users u ON u.USERID = tp.USERID WHERE (tp.RESULT = 'eligible to update.' or tp.RESULT = 'eligible to recover.') AND IMPORTID = @IMPORTID) "+
            " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) "+
            " SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
            " DECLARE @isLog BIT = 0 "+
            " IF (@JOBID IS NULL OR (@JOBID IS NOT NULL AND (SELECT ADVANCEDLOG FROM AutoUpdaterJobs WHERE ID = @JOBID) = 1)) " +
            "    BEGIN " +
            "        SET @isLog = 1 " +
            "    END "+
            " SET @UPDATERUSERID = :userId"+
            " SELECT TOP 1 @MANAGERLOCALE = LOCALE FROM Users WHERE (@JOBID IS NULL AND USERID = 1) OR (@JOBID IS NOT NULL AND USERID = @UPDATERUSERID) " +
            "  DECLARE @telNumberDescTable table(" +
            " telType bigint, descTel NVARCHAR(MAX)" +
            " ) "+
            " IF  @UPDATERUSERID = 0 INSERT INTO @telNumberDescTable VALUES (10,'Office Phone'),(11,'Home Number'),(12,'Other Phone'),(14,'Personnel Mobile'),(15,'Direct Telefone') "+
            " ELSE IF  (SELECT  LOCALE FROM Users WHERE USERID =  @UPDATERUSERID) = 'en' INSERT INTO @telNumberDescTable VALUES (10,'Office Phone'),(11,'Home Number'),(12,'Other Phone'),(14,'Personnel Mobile'),(15,'Direct Telefone') "+
            " ELSE INSERT INTO @telNumberDescTable VALUES (10,'İş Mobil'),(11,'Ev Numarası'),(12,'Diğer Telefon'),(14,'Kişisel Mobil'),(15,'Direkt Telefon') ";

    public static final String PERMISSION_CHECK = " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
            " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-:delayTimeOut,GETDATE()))<0 " +
            "  BEGIN " +
            "  ";


    public static final String DELETE_PERSONNEL = "  UPDATE d " +
            " SET STATUS = 0, UPDATEDBY = IIF(@JOBID IS NULL, @UPDATERUSERID, 0), UPDATEDON = GETDATE() " +
            " OUTPUT inserted.USERID, 3,1 into @resultTable (total, resulttype,priorityType) " +
            "  FROM Users d " +
            "  JOIN (" +
            "   SELECT USERID " +
            " FROM TemporaryPersonnel " +
            "   WHERE RESULT = 'eligible to delete.' " +
            " AND IMPORTID = @IMPORTID " +
            " ) A ON A.USERID = d.USERID " +
            " ";


    public static final String UPDATE_EXTENSION_WHEN_ORGANIZATION_CHANGE= " DECLARE stored_extension CURSOR FOR " +
            " SELECT  te.USERID, u.DEFAULTSITEID, u.DEFAULTDEPARTMENTID,  te.EXTENSION , DATEADD( day,  DATEDIFF( day, '19000101', @FORMATTEDUPDATEDDATE ),  '19000101' ), @UPDATERUSERID From " +
            "   TemporaryExtension te " +
            "   JOIN Users u ON te.USERID = u.USERID " +
            "   JOIN TemporaryPersonnel tp ON ( " +
            "    tp.IMPORTID = te.IMPORTID " +
            "     AND tp.USERID = te.USERID " +
            "  )" +
            " WHERE   te.IMPORTID = @IMPORTID AND tp.IMPORTROWID = @IMPORTROWID AND tp.USERID IS NOT NULL AND te.USERID IS NOT NULL AND te.STATUS = 3 " +
            " OPEN stored_extension  " +
            " FETCH NEXT FROM stored_extension INTO @stored_userId,@stored_siteId,@stored_departmentId,@stored_extension,@stored_startDate,@stored_modifierUserId  " +
            "  DECLARE @fetchStatus INT = @@FETCH_STATUS IF @fetchStatus != 0 " +
            "                    BEGIN " +
            " IF @isLog = 1 BEGIN " +
            "                        UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                            'User organization has not changed. No need to call extension procedure.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "                    END " +
            "                ELSE " +
            "                    BEGIN " +
            " IF @isLog = 1 BEGIN " +
            "                        UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'User organization change detected, related EXT organization update required. Calling extension procedure.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "                    END "+
            " WHILE @fetchStatus = 0  " +
            "  BEGIN  " +
            "  UPDATE TemporaryPersonnel SET STOREEXTENSIONPARAMS = CONCAT((SELECT CASE WHEN STOREEXTENSIONPARAMS IS NOT NULL THEN CONCAT(STOREEXTENSIONPARAMS, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), '@userId=', @stored_userId, ', @siteId=', @SITEID, ', @departmentId=', @DEPARTMENTID, ', @extension=', 'NULL', ', @startDate=', @stored_startDate, ', @modifierUserId=', @stored_modifierUserId) WHERE IMPORTID=@IMPORTID AND IMPORTROWID=@IMPORTROWID " +
            "  " +
            "      exec StoreExtension @userId = @stored_userId,@siteId=@SITEID,@departmentId=@DEPARTMENTID, @extension=NULL, @startDate=@stored_startDate, @modifierUserId = @stored_modifierUserId  " +
            "   " +
            "       FETCH NEXT FROM stored_extension INTO @stored_userId,@stored_siteId,@stored_departmentId,@stored_extension,@stored_startDate,@stored_modifierUserId  " +
            "       set @fetchStatus = @@FETCH_STATUS END " +
            " CLOSE stored_extension  " +
            " DEALLOCATE stored_extension  ";

    /**
     * Ends each active Userextension row whose user and extension appear in this import's
     * TemporaryExtension with STATUS 1, provided that user also has a TemporaryPersonnel row for
     * the import. STATUS becomes 0 and ENDDATE becomes today at midnight, using the same day
     * truncation as elsewhere. It reads no cursor variable, so it acts on the whole import at
     * once. Rows already at STATUS 0 keep their old ENDDATE, because both the inner query and the
     * outer join require STATUS 1.
     */
    public static final String SET_STATUS_ZERO_EXTENSION = " UPDATE d SET STATUS = 0, ENDDATE = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101') " +
            "FROM Userextension d" +
            "         JOIN (SELECT us.*,tp.FORMATTEDUPDATEDDATE" +
            "               FROM Userextension us " +
            "                        JOIN TemporaryExtension et ON (et.EXTENSION = us.EXTENSION AND us.USERID =  et.USERID) " +
            " JOIN TemporaryPersonnel tp ON ( tp.IMPORTID = et.IMPORTID " +
            " AND tp.USERID = et.USERID) " +
            "               WHERE us.STATUS = 1 AND et.IMPORTID = @IMPORTID AND et.STATUS=1" +
            "               ) E ON E.USERID = d.USERID AND E.EXTENSION = d.EXTENSION AND d.STATUS = 1 ";


    /**
     * Reopens every Userextension row, whatever its current STATUS, whose user and extension match
     * a TemporaryExtension row of this import with STATUS 2. It sets STATUS to 1 and ENDDATE to a
     * far-future value. An extension with no Userextension row at all is not created here, since
     * the statement only updates existing rows.
     */
    public static final String SET_STATUS_ONE_EXTENSION = "UPDATE d SET STATUS = 1," +
            "    ENDDATE =   '2999-12-31 23:59:59.000' FROM Userextension d JOIN (SELECT te.* FROM TemporaryExtension te " +
            " WHERE te.IMPORTID = @IMPORTID AND te.STATUS = 2) E  " +
            "  ON E.USERID = d.USERID  " +
            "  AND E.EXTENSION = d.EXTENSION " +
            " ";


    /**
     * For each TYPE 3 Telnumbers row listed in this import's TemporaryTelnumbers, finds the same
     * user's AllGSMLines row, copies it to GSMLinesHistory, logs 'terminate' and deletes it. The
     * copy and the log come first because they read the rows the DELETE removes; TYPE = -1 comes
     * last because the earlier statements select only TYPE 3. GSMNO is AREACODE plus TELNO, with
     * TELNO left-padded to seven digits when COUNTRYCODE is 90 and TELNO is shorter. Example: area
     * 212 and number 12345 give 2120012345. The date used is FORMATTEDUPDATEDDATE, or today when
     * TRY_CAST yields NULL.
     */
    public static final String SET_TYPE_MINUS_ONE_TELNUMBERS =  "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE) " +
            " SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, a.USERID, FIRSTSEEN, isnull(TRY_CAST(E.FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)),LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,GETDATE() " +
            " FROM AllGSMLines a " +
            "          JOIN (SELECT tt.*, tn.COUNTRYCODE, tn.AREACODE, tn.TELNO, tp.FORMATTEDUPDATEDDATE " +
            "                FROM Telnumbers tn " +
            "                         JOIN TemporaryTelnumbers tt ON (tt.TELNUMBERSID = tn.TELNUMBERSID) " +
            "                         JOIN TemporaryPersonnel tp ON tp.USERID = tt.USERID " +
            "                WHERE tn.TYPE = 3 " +
            "                  AND tt.IMPORTID = @IMPORTID AND tp.IMPORTID = @IMPORTID) E " +
            "              ON a.GSMNO = IIF(LEN(E.TELNO) < 7 AND E.COUNTRYCODE = 90, CONCAT(E.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(E.TELNO AS VARCHAR(7)), 7)), CONCAT(E.AREACODE, E.TELNO)) AND a.USERID=E.USERID " +
            "" +
            "INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
            " SELECT GSMNO, isnull(TRY_CAST(E.FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)), 0, 'terminate', 'personnel' " +
            " FROM AllGSMLines a " +
            "          JOIN (SELECT tt.*, tn.COUNTRYCODE, tn.AREACODE, tn.TELNO, tp.FORMATTEDUPDATEDDATE " +
            "                FROM Telnumbers tn " +
            "                         JOIN TemporaryTelnumbers tt ON (tt.TELNUMBERSID = tn.TELNUMBERSID) " +
            "                         JOIN TemporaryPersonnel tp ON tp.USERID = tt.USERID " +
            "                WHERE tn.TYPE = 3 " +
            "                  AND tt.IMPORTID = @IMPORTID AND tp.IMPORTID = @IMPORTID) E " +
            "               ON a.GSMNO = IIF(LEN(E.TELNO) < 7 AND E.COUNTRYCODE = 90, CONCAT(E.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(E.TELNO AS VARCHAR(7)), 7)), CONCAT(E.AREACODE, E.TELNO)) AND a.USERID=E.USERID " +
            " DELETE a FROM  AllGSMLines a " +
            "          JOIN (SELECT tt.*, tn.COUNTRYCODE, tn.AREACODE, tn.TELNO " +
            "                FROM Telnumbers tn " +
            "                         JOIN TemporaryTelnumbers tt ON (tt.TELNUMBERSID = tn.TELNUMBERSID) " +
            "                         JOIN TemporaryPersonnel tp ON tp.USERID = tt.USERID " +
            "                WHERE tn.TYPE = 3 " +
            "                  AND tt.IMPORTID = @IMPORTID AND tp.IMPORTID = @IMPORTID) E " +
            " ON a.GSMNO = IIF(LEN(E.TELNO) < 7 AND E.COUNTRYCODE = 90, CONCAT(E.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(E.TELNO AS VARCHAR(7)), 7)), CONCAT(E.AREACODE, E.TELNO)) AND a.USERID=E.USERID " +
            "UPDATE d SET TYPE  = -1 " +
            "FROM Telnumbers d JOIN (SELECT tt.* FROM Telnumbers tn " +
            " JOIN TemporaryTelnumbers tt ON (tt.TELNUMBERSID = tn.TELNUMBERSID) " +
            "WHERE tn.TYPE != -1 " +
            "AND tt.IMPORTID = @IMPORTID) E " +
            "ON E.TELNUMBERSID = d.TELNUMBERSID " +
            " ";


    /**
     * Opens SAVECURSOR over this import's staging rows with IMPORTSTATUS 1 or 5, ordered by
     * BOSSNAME, and starts the WHILE loop whose END is in CLOSE_CURSOR. Each piece placed in
     * between runs once per row, with the fetched values in the batch variables. FETCH assigns by
     * position, so this FETCH and the one in CLOSE_CURSOR must list the same 30 variables in the
     * same order as the SELECT list. A NULL BOSSID is fetched as 0, which UPDATE_MANAGER_FROM_FILE
     * turns into DEFAULTBOSSID 0. The stopwatch DECLAREs with a value reassign on every pass, so
     * timing restarts per row.
     */
    public static final String START_CURSOR = " DECLARE SAVECURSOR CURSOR FOR  " +
            "             SELECT IMPORTROWID,USERID,FIRSTNAME,LASTNAME,USERNAME,EMAIL,TITLE,LOCALE,EMPLOYEERECORDNUMBER,SITENAME,DEPARTMENTNAME,COMPANYNAMEREFINED,PROFILENAME,BOSSNAME,EXTENSIONNAMESWITHFORMAT" +
            ",HOMEPHONEWITHFORMAT, MOBILEPHONEWITHFORMAT,OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT,DIRECTPHONEWITHFORMAT,DEPENDENTIMPORTROWID,IMPORTSTATUS,RESULT, CASE WHEN BOSSID IS NULL THEN 0 ELSE BOSSID END " +
            " ,USERTYPEASINT,FORMATTEDUPDATEDDATE,NOTES,COMPANYID,DEPARTMENTID,SITEID    " +
            " FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) ORDER BY BOSSNAME ASC OPEN SAVECURSOR " +
            " FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@USERID,@FIRSTNAME,@LASTNAME,@USERNAME,@EMAIL,@TITLE,@LOCALE,@EMPLOYEERECORDNUMBER,@SITENAME," +
            "@DEPARTMENTNAME,@COMPANYNAMEREFINED,@PROFILENAME,@BOSSNAME,@EXTENSIONNAMESWITHFORMAT,@HOMEPHONEWITHFORMAT,@MOBILEPHONEWITHFORMAT,@OFFICEPHONEWITHFORMAT," +
            "@OTHERPHONEWITHFORMAT,@DIRECTPHONEWITHFORMAT,@DEPENDENTIMPORTROWID,@IMPORTSTATUS,@RESULT,@BOSSID,@USERTYPEASINT,@FORMATTEDUPDATEDDATE,@NOTES,@COMPANYID,@DEPARTMENTID,@SITEID " +
            "WHILE @@FETCH_STATUS = 0 " +
            " begin DECLARE @startStopWatch DATETIME = SYSDATETIME() DECLARE @tmpStopWatch DATETIME = @startStopWatch " +
            "";

    public static final String INSERT_USER = " IF(@RESULT = 'eligible to insert.' AND @DEPENDENTIMPORTROWID IS NULL) BEGIN " +    //the user insert code
            " IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'User table insertion started.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END "+
            " INSERT INTO USERS (FIRSTNAME,LASTNAME,USERNAME,USERTYPE,EMAIL,TITLE,LOCALE,EMPLOYEERECORDNUMBER," +
            "DEFAULTSITEID,DEFAULTDEPARTMENTID,PROFILEID,DEFAULTBOSSID, UPDATEDBY,UPDATEDON,CREATEDATETIME,UPDATETYPE,AUTOUPDATERJOBID,STATUS,MISSEDCALLWARNING,NOTES) OUTPUT inserted.USERID, 1,1,@IMPORTROWID " +
            "into @resultTable (total, resulttype,priorityType,importrowid) VALUES(@FIRSTNAME,@LASTNAME,@USERNAME,ISNULL(@USERTYPEASINT, 1),@EMAIL,@TITLE,ISNULL(@LOCALE,@MANAGERLOCALE),@EMPLOYEERECORDNUMBER," +
            "@SITEID,@DEPARTMENTID, ISNULL((SELECT PROFILEID FROM Profiles WHERE PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI = @PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI),0)," +
            "ISNULL(@BOSSID,0),@UPDATERUSERID,GETDATE(),GETDATE(),(case when @JOBID IS NULL then 1 else 2 end),@JOBID,1,0,@NOTES) SET @USERID = (SELECT TOP 1 total FROM @resultTable ORDER BY total DESC) END ";


    public static final String UPDATE_MANAGER_FROM_FILE = " IF @BOSSID =  0   " +
            " BEGIN " +
            " UPDATE Users SET DEFAULTBOSSID = 0 WHERE USERID = @USERID " +
            " END IF @BOSSID <0 AND @BOSSID IS NOT NULL    " +
            " BEGIN  " +
            " UPDATE Users SET DEFAULTBOSSID = ( " +
            " select TOP 1 * from ( " +
            " SELECT USERID FROM Users WHERE STATUS = 1 AND  " +
            " (SELECT FIRSTNAME FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID ) IS NOT NULL AND " +
            " FIRSTNAME Collate SQL_Latin1_General_CP1_CI_AI = (SELECT FIRSTNAME FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID ) " +
            "  AND ( @BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI  = (SELECT FIRSTNAME FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID )) " +
            " UNION ALL " +
            " SELECT USERID FROM Users WHERE STATUS = 1 AND " +
            " (SELECT EMPLOYEERECORDNUMBER FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID ) IS NOT NULL AND " +
            " EMPLOYEERECORDNUMBER Collate SQL_Latin1_General_CP1_CI_AI = (SELECT EMPLOYEERECORDNUMBER FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID ) " +
            " AND ( @BOSSNAME Collate SQL_Latin1_General_CP1_CI_AI  = (SELECT EMPLOYEERECORDNUMBER FROM TemporaryPersonnel WHERE IMPORTROWID = -1 * @BOSSID )) " +
            " ) B WHERE USERID IS NOT NULL " +
            " ) WHERE USERID = @USERID       " +
            " " +
            " END ";//The Manager is updated, the user name or employer number is present.


    public static final String LOG_USER_TABLE_UPDATE_END_TIME = "IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                 'User table insert / update completed in ', CAST(DATEDIFF(MS, @tmpStopWatch,SYSDATETIME ()) AS NVARCHAR), 'ms.') " +
            "                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "                set @tmpStopWatch = SYSDATETIME() ";

    /**
     * Opens a BEGIN with no END of its own, so whatever follows it in the batch must supply the
     * matching END. The block it starts runs only for rows that are not dependents of another row.
     */
    public static final String CREATE_IF_DEPENDENT_IMPORTROWID = " IF (@DEPENDENTIMPORTROWID IS NULL) BEGIN ";


    public static final String LOG_TEL_NUMS_UPDATE_START = "IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'Preparing to process tele numbers.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END ";



    /**
     * Yields one (country, area, telno, telType) row per office number of the current row and its
     * dependent rows. FOR XML PATH('') joins the values as ',a,b', STUFF drops the leading comma,
     * and STRING_SPLIT splits the list again. Each value is split on spaces by reversing it,
     * turning spaces into dots, letting PARSENAME count parts from the right, then reversing each
     * part. Example: '11 22 3334444' becomes '4444333.22.11', whose parts 1, 2 and 3 reverse to
     * 11, 22 and 3334444. A two-token value leaves telno NULL. Only staging rows whose FIRSTNAME
     * equals the user's current Users.FIRSTNAME are read.
     */
    public static final String UPSERTDEL_OFFICE_TEL = " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno,10 as telType FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1  " +
            " abc = STUFF( (SELECT ',' + OFFICEPHONEWITHFORMAT FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID and FIRSTNAME = " +
            "(select top 1 FIRSTNAME from Users WHERE USERID = @USERID) AND ((IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND (IMPORTROWID = @IMPORTROWID OR " +
            "DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            " FOR XML PATH ('')), 1, 1, '' ) FROM TemporaryPersonnel), ',')) A ";



    public static final String UPSERTDEL_HOME_TEL = " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno,11 as telType FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1  " +
            " abc = STUFF( (SELECT ',' + HOMEPHONEWITHFORMAT FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID and FIRSTNAME = " +
            "(select top 1 FIRSTNAME from Users WHERE USERID = @USERID) AND ((IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND (IMPORTROWID = @IMPORTROWID OR " +
            "DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            " FOR XML PATH ('')), 1, 1, '' ) FROM TemporaryPersonnel), ',')) A ";


    public static final String UPSERTDEL_MOBILE_TEL = " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno,14 as telType FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1  " +
            " abc = STUFF( (SELECT ',' + MOBILEPHONEWITHFORMAT FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID and FIRSTNAME = " +
            "(select top 1 FIRSTNAME from Users WHERE USERID = @USERID) AND ((IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND (IMPORTROWID = @IMPORTROWID OR " +
            "DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            " FOR XML PATH ('')), 1, 1, '' ) FROM TemporaryPersonnel), ',')) A ";


    public static final String UPSERTDEL_DIRECT_TEL = " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno,15 as telType FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1  " +
            " abc = STUFF( (SELECT ',' + DIRECTPHONEWITHFORMAT FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID and FIRSTNAME = " +
            "(select top 1 FIRSTNAME from Users WHERE USERID = @USERID) AND ((IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND (IMPORTROWID = @IMPORTROWID OR " +
            "DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
            " FOR XML PATH ('')), 1, 1, '' ) FROM TemporaryPersonnel), ',')) A ";


    public static final String UPSERTDEL_OTHER_TEL = " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area,  " +
            "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno,12 as telType FROM (SELECT value FROM STRING_SPLIT((SELECT TOP 1  " +
            " abc = STUFF( (SELECT ',' + OTHERPHONEWITHFORMAT FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID and FIRSTNAME = " +
            "(select top 1 FIRSTNAME from Users WHERE USERID = @USERID) AND ((IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND (IMPORTROWID = @IMPORTROWID OR " +
            "DEPENDENTIMPORTROWID = @IMPORTROWID))" +
            "FOR XML PATH ('')), 1, 1, '' ) FROM TemporaryPersonnel), ',')) A ";



    /**
     * Declares the per-row number buffer and refills it from the :setTels placeholder. That
     * placeholder must be replaced with a query returning exactly country, area, telno and telType
     * in that order, as the UPSERTDEL_*_TEL selects do, because SELECT * fills the four
     * non-identity columns by position. Running a table variable's DECLARE again inside the loop
     * does not empty it, so the DELETE is what clears the previous row's numbers. Text that cannot
     * convert to bigint makes the INSERT fail.
     */
    public static final String ADD_TEMP_TEL_NUMBERS = " DECLARE @telNumberTable table(" +
            "ID INT IDENTITY(1, 1) primary key, country bigint, area bigint, telno bigint, telType bigint" +
            " ) " +
            " DELETE FROM @telNumberTable INSERT INTO @telNumberTable SELECT * FROM( :setTels )B ";



    public static final String UPDATE_INSERT_DELETE_TEL_NUMBERS = " UPDATE d  " +
            "SET TYPE = 3, CRT_DATE = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101'), CRT_USERID = @USERID  " +
            "FROM Telnumbers d   " +
            "  JOIN (  " +
            "SELECT ts.*  " +
            "            FROM @telNumberTable t  " +
            "                     JOIN Telnumbers ts ON t.country = ts.COUNTRYCODE AND t.area = ts.AREACODE AND t.telno = ts.TELNO " +
            "                AND ts.USERID = @USERID " +
            "AND ts.TMPTYPE = t.telType and ts.TYPE = -1 " +
            "               ) E ON E.TELNUMBERSID = d.TELNUMBERSID   " +
            "   " +
            "INSERT INTO Telnumbers (COUNTRYCODE,AREACODE,TELNO,USERID,COMPANYID,CRT_DATE,CRT_USERID,SITEID,TYPE,TMPTYPE,DESCRIPTION)  " +
            "SELECT DISTINCT Country,area,telno,@USERID,@COMPANYID,DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101'),ISNULL(@JOBID, @UPDATERUSERID),@SITEID,3,telType , " +
            "(SELECT FIRSTNAME FROM Users WHERE USERID = @USERID) + ' '+  (SELECT descTel FROM @telNumberDescTable WHERE telType = A.telType ) " +
            "FROM (  " +
            " SELECT t.*, ts.TELNUMBERSID  " +
            " FROM @telNumberTable t " +
            " LEFT JOIN Telnumbers ts ON t.country = ts.COUNTRYCODE AND t.area = ts.AREACODE AND t.telno = ts.TELNO AND ts.USERID = @USERID " +
            " and ts.TYPE = 3  " +
            ") A  " +
            "WHERE TELNUMBERSID IS NULL  " +
            " " +
            "update l SET l.USERID = @USERID, l.SITEID = @SITEID, l.DEPARTMENTID = @DEPARTMENTID  " +
            "FROM Lines l JOIN   " +
                "(" +
                " SELECT B.*, l.GSMNO, l.BILLDATE " +
                " FROM " +
                " (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "  FROM (SELECT value" +
                "        FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                     FROM TemporaryPersonnel" +
                "                                                     WHERE IMPORTID = @IMPORTID" +
                "                                                       and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                       AND (" +
                "                                                         (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                         (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                     FOR XML PATH ('')), 1, 1, '')" +
                "                           FROM TemporaryPersonnel), ',')) A) B" +
                " JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                               B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                               ts.TYPE = 3" +
                " JOIN Lines l ON BILLDATE >= isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) " +
                "                       AND l.GSMNO = IIF(LEN(ts.TELNO) < 7 AND ts.COUNTRYCODE = 90, CONCAT(ts.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(ts.TELNO AS VARCHAR(7)), 7)), CONCAT(ts.AREACODE, ts.TELNO))) C " +
                "  ON l.BILLDATE=C.BILLDATE AND l.GSMNO=C.GSMNO " +
                " WHERE l.SITEID <> @SITEID OR l.DEPARTMENTID <> @DEPARTMENTID OR l.USERID <> @USERID " +
                    " update cu SET cu.USERID = @USERID " +
                    " FROM CurrentUsage cu JOIN " +
                    "      (SELECT B.*, cu.GSMNO, cu.DATE" +
                    "          FROM" +
                    "          (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                    "                  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                    "                  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                    "           FROM (SELECT value" +
                    "                 FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                    "                                                              FROM TemporaryPersonnel" +
                    "                                                              WHERE IMPORTID = @IMPORTID" +
                    "                                                                and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                    "                                                                AND (" +
                    "                                                                  (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                    "                                                                  (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                    "                                                              FOR XML PATH ('')), 1, 1, '')" +
                    "                                     FROM TemporaryPersonnel), ',')) A) B" +
                    "               JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                    "                                    B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                    "                                    ts.TYPE = 3" +
                    "               JOIN CurrentUsage cu ON DATE >= isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE))" +
                    "               AND cu.GSMNO = IIF(LEN(ts.TELNO) < 7 AND ts.COUNTRYCODE = 90, CONCAT(ts.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(ts.TELNO AS VARCHAR(7)), 7)), CONCAT(ts.AREACODE, ts.TELNO))) C " +
                    "       ON cu.DATE=C.DATE AND cu.GSMNO=C.GSMNO " +
                    "  WHERE cu.USERID <> @USERID  " +
                    " update ct SET ct.USERID = @USERID " +
                    " FROM CurrentTariffs ct JOIN " +
                    "       (SELECT B.*, ct.GSMNO, ct.DATE " +
                    "          FROM " +
                    "           (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country, " +
                    "                   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
                    "                   REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno " +
                    "            FROM (SELECT value " +
                    "                  FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT " +
                    "                                                               FROM TemporaryPersonnel " +
                    "                                                               WHERE IMPORTID = @IMPORTID " +
                    "                                                                 and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID) " +
                    "                                                                 AND ( " +
                    "                                                                   (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND " +
                    "                                                                   (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
                    "                                                               FOR XML PATH ('')), 1, 1, '') " +
                    "                                     FROM TemporaryPersonnel), ',')) A) B " +
                    "               JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                    "                                     B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                    "                                     ts.TYPE = 3 " +
                    "               JOIN CurrentTariffs ct ON DATE >= isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) " +
                    "               AND ct.GSMNO = IIF(LEN(ts.TELNO) < 7 AND ts.COUNTRYCODE = 90, CONCAT(ts.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(ts.TELNO AS VARCHAR(7)), 7)), CONCAT(ts.AREACODE, ts.TELNO))) C " +
                    "       ON ct.DATE=C.DATE AND ct.GSMNO=C.GSMNO " +
                    "  WHERE ct.USERID <> @USERID " +
                " IF (EXISTS(SELECT a.* FROM (SELECT ts.* FROM " +
                "     (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "      FROM (SELECT value" +
                "            FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                         FROM TemporaryPersonnel" +
                "                                                         WHERE IMPORTID = @IMPORTID" +
                "                                                           and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                           AND (" +
                "                                                             (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                             (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                         FOR XML PATH ('')), 1, 1, '')" +
                "                               FROM TemporaryPersonnel), ',')) A) B" +
                "          JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                               B.telno = ts.TELNO AND ts.USERID = @USERID and" +
                "                               ts.TYPE = 3) C" +
                "          JOIN AllGSMLines a ON a.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) " +
                "            WHERE a.USERID != @USERID))" +
                "         BEGIN" +
                "             INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                "             SELECT GSMNO,LINETYPE,OPERATORID, a.COMPANYID, a.USERID, FIRSTSEEN, isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)),LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,a.NOTES,GETDATE() " +
                "             FROM (SELECT ts.* FROM " +
                "                 (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "                         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "                         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "                  FROM (SELECT value" +
                "                        FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                                     FROM TemporaryPersonnel" +
                "                                                                     WHERE IMPORTID = @IMPORTID" +
                "                                                                       and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                                       AND (" +
                "                                                                         (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                                         (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                                     FOR XML PATH ('')), 1, 1, '')" +
                "                                           FROM TemporaryPersonnel), ',')) A) B" +
                "                     JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                                           B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                                           ts.TYPE = 3) C " +
                "                                 JOIN AllGSMLines a ON a.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) AND a.USERID != @USERID" +
                "             INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL)" +
                "             SELECT IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) AS GSMNO," +
                "                    isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)), 0, 'terminate', 'personnel'" +
                "             FROM (SELECT ts.* FROM " +
                "                     (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "                             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "                             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "                      FROM (SELECT value" +
                "                            FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                                         FROM TemporaryPersonnel" +
                "                                                                         WHERE IMPORTID = @IMPORTID" +
                "                                                                           and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                                           AND (" +
                "                                                                             (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                                             (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                                         FOR XML PATH ('')), 1, 1, '')" +
                "                                               FROM TemporaryPersonnel), ',')) A) B" +
                "                         JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                                               B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                                               ts.TYPE = 3) C " +
                "                      LEFT JOIN GSMLogs gl ON gl.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO))" +
                "                     AND gl.DATETIME = isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) AND OPERATIONCODE = 'terminate'" +
                "             WHERE gl.GSMNO IS NULL" +
                "             UPDATE a SET a.USERID = @USERID," +
                "                          a.FIRSTSEEN = isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE))," +
                "                          a.LASTSEEN = IIF(a.LASTSEEN > isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)), a.LASTSEEN," +
                "                                          isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)))" +
                "                      FROM AllGSMLines a JOIN " +
                "             (SELECT a.* FROM (SELECT ts.* FROM " +
                "                 (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "                         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "                         REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "                  FROM (SELECT value" +
                "                        FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                                     FROM TemporaryPersonnel" +
                "                                                                     WHERE IMPORTID = @IMPORTID" +
                "                                                                       and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                                       AND (" +
                "                                                                         (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                                         (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                                     FOR XML PATH ('')), 1, 1, '')" +
                "                                           FROM TemporaryPersonnel), ',')) A) B" +
                "                     JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                                           B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                                           ts.TYPE = 3) C " +
                "                               JOIN AllGSMLines a ON a.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) AND a.USERID != @USERID) tmp" +
                "             ON tmp.GSMNO = a.GSMNO" +
                "         END " +
                " ELSE IF (NOT EXISTS(SELECT a.* FROM (SELECT ts.* FROM " +
                "     (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "      FROM (SELECT value" +
                "            FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                         FROM TemporaryPersonnel" +
                "                                                         WHERE IMPORTID = @IMPORTID" +
                "                                                           and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                           AND (" +
                "                                                             (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                             (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                         FOR XML PATH ('')), 1, 1, '')" +
                "                               FROM TemporaryPersonnel), ',')) A) B" +
                "          JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                               B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                               ts.TYPE = 3) C " +
                "                         JOIN AllGSMLines a ON a.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO))))" +
                "         BEGIN " +
                "             INSERT INTO AllGSMLines (GSMNO, COMPANYID, USERID, FIRSTSEEN, LASTSEEN)  " +
                "             SELECT IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) AS GSMNO," +
                "                    C.COMPANYID, C.USERID, isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)), isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) " +
                "             FROM (SELECT ts.* FROM " +
                "                     (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                "                             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area," +
                "                             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno" +
                "                      FROM (SELECT value" +
                "                            FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT" +
                "                                                                         FROM TemporaryPersonnel" +
                "                                                                         WHERE IMPORTID = @IMPORTID" +
                "                                                                           and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)" +
                "                                                                           AND (" +
                "                                                                             (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND" +
                "                                                                             (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID))" +
                "                                                                         FOR XML PATH ('')), 1, 1, '')" +
                "                                               FROM TemporaryPersonnel), ',')) A) B" +
                "                         JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
                "                                               B.telno = ts.TELNO AND ts.USERID = @USERID and " +
                "                                               ts.TYPE = 3) C " +
                "                          LEFT JOIN AllGSMLines a ON a.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO))" +
                "                     AND a.FIRSTSEEN = isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE))" +
                "             WHERE a.GSMNO IS NULL" +
                "         END "+

                " INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) " +
                " SELECT IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) AS GSMNO," +
                "        isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)), 0, 'create', 'personnel' " +
                " FROM (SELECT ts.* FROM " +
         "         (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country, " +
         "             REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
         " REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno " +
         " FROM (SELECT value " +
         "             FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT " +
         "                                                          FROM TemporaryPersonnel " +
         "                                                          WHERE IMPORTID = @IMPORTID   " +
         "                                                        and FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID) " +
         "                                                            AND ( " +
         "                                                              (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND " +
         "                                                              (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
         "                                                          FOR XML PATH ('')), 1, 1, '') " +
         "                                FROM TemporaryPersonnel), ',')) A) B " +
         "               JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
         "                           B.telno = ts.TELNO AND ts.USERID = @USERID and " +
         "                                  ts.TYPE = 3) C " +
         "            LEFT JOIN GSMLogs gl ON gl.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) " +
         "       AND gl.DATETIME = isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) AND OPERATIONCODE = 'create' " +
         " WHERE gl.GSMNO IS NULL " +
         " DELETE gl " +
         " FROM GSMLogs gl JOIN " +
         "    (SELECT ts.* FROM " +
         "     (SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country, " +
         "                REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
         "                REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno " +
         "         FROM (SELECT value " +
         "               FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF((SELECT ',' + OFFICEPHONEWITHFORMAT " +
         "                                                FROM TemporaryPersonnel " +
         "                                                WHERE IMPORTID = @IMPORTID " +
         "                                                  AND FIRSTNAME = (select top 1 FIRSTNAME from Users WHERE USERID = @USERID)  " +
         "                                                  AND ( " +
         "                                                    (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) AND " +
         "                                                    (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID)) " +
         "                                                FOR XML PATH ('')), 1, 1, '') " +
         "                                  FROM TemporaryPersonnel), ',')) A) B " +
         "            JOIN Telnumbers ts ON B.country = ts.COUNTRYCODE AND B.area = ts.AREACODE AND " +
         "                                  B.telno = ts.TELNO AND ts.USERID = @USERID and " +
         "                                  ts.TYPE = 3) C " +
         "         ON gl.GSMNO = IIF(LEN(C.TELNO) < 7 AND C.COUNTRYCODE = 90, CONCAT(C.AREACODE, RIGHT(REPLICATE('0', 7) + CAST(C.TELNO AS VARCHAR(7)), 7)), CONCAT(C.AREACODE, C.TELNO)) " +
        "     AND gl.DATETIME > isnull(TRY_CAST(@FORMATTEDUPDATEDDATE AS DATE), CAST(GETDATE() AS DATE)) AND OPERATIONCODE IN ('create', 'terminate') " +
         " "+

                " ";


    public static final String LOG_TEL_NUMS_UPDATE_END_TIME = "IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'Tele numbers processing completed in ', CAST(DATEDIFF(MS, @tmpStopWatch,SYSDATETIME ()) AS NVARCHAR), 'ms.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "                        SET @tmpStopWatch = SYSDATETIME() ";



    public static final String UPSERTDEL_OTHER_EXTENSION = " DECLARE @extSiteId BIGINT," +
            "@extDepId BIGINT, @extPbx BIGINT" +
            " SELECT @extSiteId=DEFAULTSITEID , @extDepId=DEFAULTDEPARTMENTID FROM Users WHERE USERID = @USERID" +
            " select @extPbx= PBXID FROM (SELECT  TOP 1 * FROM Pbxsites JOIN Pbxs ps ON PBXID = ps.ID " +
            "WHERE ps.TYPE > 0 AND SITEID = @extSiteId " +
            "ORDER BY PBXID ASC) A DECLARE @extensionTable table (extension NVARCHAR(MAX))" +
            " DELETE FROM @extensionTable INSERT INTO @extensionTable SELECT DISTINCT value " +
            " FROM STRING_SPLIT((SELECT TOP 1 abc = STUFF( (SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM TemporaryPersonnel  " +
            "WHERE IMPORTID = @IMPORTID " +
            "AND (IMPORTSTATUS = 1 OR IMPORTSTATUS = 5) " +
            "AND (IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) FOR XML PATH ('')), 1, 1, '') FROM TemporaryPersonnel), ',')" +
            " " +
            " DECLARE stored_extension CURSOR FOR" +
            " SELECT DISTINCT @USERID,@extSiteId, @extDepId, te.EXTENSION, " +
            "  CASE WHEN @FORMATTEDUPDATEDDATE IS NULL THEN DATEADD( day,  DATEDIFF(  day,  '19000101',  GETDATE()  ),  '19000101' ) ELSE @FORMATTEDUPDATEDDATE END, @UPDATERUSERID From TemporaryExtension te " +
            "         JOIN TemporaryPersonnel tp              ON (tp.IMPORTID=te.IMPORTID AND (tp.USERID=te.USERID OR (tp.USERID IS NULL AND te.USERID IS NULL))) " +
            " RIGHT JOIN @extensionTable new ON (new.extension=te.EXTENSION) WHERE te.IMPORTID = @IMPORTID AND (tp.IMPORTROWID = @IMPORTROWID OR DEPENDENTIMPORTROWID = @IMPORTROWID) " +
            " AND te.STATUS = 2 AND (te.USERID=@USERID OR te.USERID IS NULL)  " +
            " OPEN stored_extension  " +
            " FETCH NEXT FROM stored_extension INTO @stored_userId,@stored_siteId,@stored_departmentId,@stored_extension,@stored_startDate,@stored_modifierUserId   " +
            " " +
            "  IF @@FETCH_STATUS != 0" +
            "                            BEGIN IF @isLog = 1 BEGIN" +
            "                                UPDATE TemporaryPersonnel" +
            "                                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID)," +
            "                                                 'EXT info has not changed. No need to call extension procedure.')" +
            "                                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END" +
            "                            END" +
            "                        ELSE" +
            "                            BEGIN IF @isLog = 1 BEGIN" +
            "                                UPDATE TemporaryPersonnel" +
            "                                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID)," +
            "                                                 'EXT info change detected. Calling extension procedure.')" +
            "                                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END" +
            "                            END" +
            " " +
            " WHILE @@FETCH_STATUS = 0  " +
            "  BEGIN  " +
            "  UPDATE TemporaryPersonnel  SET STOREEXTENSIONPARAMS = CONCAT((SELECT CASE WHEN STOREEXTENSIONPARAMS IS NOT NULL THEN CONCAT(STOREEXTENSIONPARAMS, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), '@userId=', @stored_userId, ', @siteId=', @stored_siteId, ', @departmentId=', @stored_departmentId, ', @extension=', @stored_extension, ', @startDate=', @stored_startDate, ', @modifierUserId=', @stored_modifierUserId)  WHERE IMPORTID=@IMPORTID AND IMPORTROWID=@IMPORTROWID " +
            "   " +
            "      exec StoreExtension @userId = @stored_userId,@siteId=@stored_siteId,@departmentId=@stored_departmentId, @extension=@stored_extension, @startDate=@stored_startDate, @modifierUserId = @stored_modifierUserId  " +
            "       " +
            "       FETCH NEXT FROM stored_extension INTO @stored_userId,@stored_siteId,@stored_departmentId,@stored_extension,@stored_startDate,@stored_modifierUserId  " +
            "END  " +
            " CLOSE stored_extension  " +
            " DEALLOCATE stored_extension " +
            " ";


    public static final String LOG_EXT_UPDATE_END_TIME = "IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'EXT processing completed in ', CAST(DATEDIFF(MS, @tmpStopWatch,SYSDATETIME ()) AS NVARCHAR), 'ms.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "                        SET @tmpStopWatch = SYSDATETIME() ";


    public static final String UPDATE_HUNT = "         IF @isLog = 1 BEGIN " +
            "                UPDATE TemporaryPersonnel " +
            "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                         'Preparing to process hunt.') " +
            "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END "+
            "  " +
            " DECLARE InnerHuntUpsert CURSOR FOR" +
            " SELECT  U.USERID, @USERID,  @UPDATERUSERID" +
            " FROM" +
            "    (" +
            "    ( SELECT   DISTINCT value" +
            "  FROM  STRING_SPLIT(" +
            "          ( SELECT   TOP 1 abc = STUFF(" +
            "                ( SELECT   ',' + HUNTGROUPWITHFORMAT" +
            "  FROM" +
            "                     ( SELECT   HUNTGROUPWITHFORMAT" +
            " FROM  TemporaryPersonnel" +
            " WHERE  IMPORTROWID = @IMPORTROWID" +
            "                       UNION ALL" +
            "                       SELECT  HUNTGROUPWITHFORMAT" +
            " FROM  TemporaryPersonnel" +
            " WHERE  DEPENDENTIMPORTROWID = @IMPORTROWID" +
            "                    ) A FOR XML PATH ('')" +
            "                ),  1,   1,  ''" +
            "              )" +
            "             FROM  TemporaryPersonnel" +
            "          ),  ','" +
            "        )" +
            "    )" +
            "  ) B" +
            "   JOIN Users u ON B.value Collate SQL_Latin1_General_CP1_CI_AI = U.FIRSTNAME" +
            "    " +
            "   OPEN InnerHuntUpsert" +
            " FETCH NEXT FROM InnerHuntUpsert INTO @INNERHUNTID,@INNERUSERID,@INNERUPDATERID" +
               "  " +
            " WHILE @@FETCH_STATUS = 0" +
            " BEGIN IF @isLog = 1 BEGIN" +
            " " +
            " UPDATE TemporaryPersonnel" +
            "                                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID)," +
            "                                                'EXEC syncExtensionWithHuntMembers @HUNTID=', @INNERHUNTID, ' @userid=', @INNERUSERID, ' @updaterUserId=', @INNERUPDATERID, ' @type=0')" +
            "                                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END" +
            " " +
            " EXEC syncExtensionWithHuntMembers @HUNTID=@INNERHUNTID, @userid = @INNERUSERID,@updaterUserId=@INNERUPDATERID,@type = 0" +
            "  FETCH NEXT FROM InnerHuntUpsert INTO @INNERHUNTID,@INNERUSERID,@INNERUPDATERID" +
            "  END;" +
            " " +
            " CLOSE InnerHuntUpsert;" +
            " DEALLOCATE InnerHuntUpsert;" +
            "  " +
            " DECLARE InnerHuntDelete CURSOR FOR" +
            " SELECT  U.USERID, @USERID,  @UPDATERUSERID" +
            " FROM" +
            "    (" +
            "    ( SELECT   DISTINCT value" +
            "  FROM  STRING_SPLIT(" +
            "          ( SELECT   TOP 1 abc = STUFF(" +
            "                ( SELECT   ',' + HUNTGROUPWITHFORMAT" +
            "  FROM" +
            "                     ( SELECT   HUNTGROUPWITHFORMAT" +
            " FROM  TemporaryPersonnel" +
            " WHERE  IMPORTROWID = @IMPORTROWID" +
            "                       UNION ALL" +
            "                       SELECT  HUNTGROUPWITHFORMAT" +
            " FROM  TemporaryPersonnel" +
            " WHERE  DEPENDENTIMPORTROWID = @IMPORTROWID" +
            "                    ) A FOR XML PATH ('')" +
            "                ),  1,   1,  ''" +
            "              )" +
            "             FROM  TemporaryPersonnel" +
            "          ),  ','" +
            "        )" +
            "    )" +
            "  ) B" +
            "   JOIN Users u ON B.value Collate SQL_Latin1_General_CP1_CI_AI = U.FIRSTNAME" +
            "   LEFT JOIN HuntMembers hm ON hm.USERID = @USERID" +
            "  WHERE hm.ID IS NULL" +
            "  " +
            "  OPEN InnerHuntDelete" +
            " FETCH NEXT FROM InnerHuntDelete INTO @INNERHUNTID,@INNERUSERID,@INNERUPDATERID" +
            "  " +
            " WHILE @@FETCH_STATUS = 0" +
            " BEGIN IF @isLog = 1 BEGIN" +
            " " +
            " UPDATE TemporaryPersonnel" +
            "                                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID)," +
            "                                                 'EXEC syncExtensionWithHuntMembers @HUNTID=', @INNERHUNTID, ' @userid=', @INNERUSERID, ' @updaterUserId=', @INNERUPDATERID, ' @type=1')" +
            "                                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END" +
            " " +
            " EXEC syncExtensionWithHuntMembers @HUNTID=@INNERHUNTID, @userid = @INNERUSERID,@updaterUserId=@INNERUPDATERID,@type = 1" +
            "  FETCH NEXT FROM InnerHuntDelete INTO @INNERHUNTID,@INNERUSERID,@INNERUPDATERID" +
            "  END;" +
            " " +
            " CLOSE InnerHuntDelete;" +
            " DEALLOCATE InnerHuntDelete;" +
            "  " +
            " IF @isLog = 1 BEGIN" +
            " UPDATE TemporaryPersonnel" +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID)," +
            "                                 'Hunt processing completed in ', CAST(DATEDIFF(MS, @tmpStopWatch,SYSDATETIME ()) AS NVARCHAR), 'ms.')" +
            "                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID  END " +
            " ";


    /**
     * Sets TYPE -1 on every Telnumbers row listed in this import's TemporaryTelnumbers with STATUS
     * 2. It reads no cursor variable, so it acts on the whole import wherever it is placed. A row
     * set to -1 becomes a candidate for the reactivation step of UPDATE_INSERT_DELETE_TEL_NUMBERS
     * when the same user, number and TMPTYPE appear again.
     */
    public static final String SWAP_BUSINESS_TELNUMBER_FROM_OTHER_USER = " UPDATE Telnumbers SET TYPE = -1 WHERE TELNUMBERSID IN (SELECT TELNUMBERSID FROM TemporaryTelnumbers WHERE STATUS = 2 AND IMPORTID = @IMPORTID) ";


    public static final String REMOVE_USER_IF_NOT_EXIST_EXTENSION = " " +
            " IF  EXISTS((SELECT * FROM Userextension WHERE USERID = @USERID AND TYPE = 0)) AND NOT EXISTS ((SELECT * FROM Userextension WHERE USERID = @USERID AND STATUS = 1 AND TYPE = 0)) " +
            "  BEGIN " +
            " UPDATE Users SET STATUS = 0,UPDATEDBY = @UPDATERUSERID,UPDATEDON = GETDATE() WHERE USERID = @USERID " +
            " UPDATE Telnumbers SET TYPE = -1 WHERE USERID = @USERID AND TYPE = 3 " +
            "  END ";


    /**
     * Fetches the next SAVECURSOR row into the same variables, in the same order, as START_CURSOR,
     * then ENDs that WHILE and frees the cursor. Anything placed after this piece runs once, after
     * the loop, not per row.
     */
    public static final String CLOSE_CURSOR =  " FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@USERID,@FIRSTNAME,@LASTNAME,@USERNAME,@EMAIL,@TITLE,@LOCALE,@EMPLOYEERECORDNUMBER," +
            "@SITENAME,@DEPARTMENTNAME,@COMPANYNAMEREFINED,@PROFILENAME,@BOSSNAME,@EXTENSIONNAMESWITHFORMAT," +
            "@HOMEPHONEWITHFORMAT,@MOBILEPHONEWITHFORMAT,@OFFICEPHONEWITHFORMAT,@OTHERPHONEWITHFORMAT,@DIRECTPHONEWITHFORMAT" +
            ",@DEPENDENTIMPORTROWID,@IMPORTSTATUS,@RESULT,@BOSSID,@USERTYPEASINT,@FORMATTEDUPDATEDDATE,@NOTES,@COMPANYID,@DEPARTMENTID,@SITEID " +
            "" +
            "END CLOSE SAVECURSOR DEALLOCATE SAVECURSOR ";

    public static final String REMOVE_PERSONNEL_WHICH_DOES_NOT_HAVE_EXTENSION = " UPDATE d" +
            " SET STATUS = 0, UPDATEDBY = ISNULL(@JOBID,@UPDATERUSERID), UPDATEDON = GETDATE()" +
            "  FROM Users d" +
            " JOIN (" +
            " SELECT * FROM (" +
            " SELECT U.USERID,ue.STATUS,SUM( CAST(ue.STATUS as int)) OVER(PARTITION BY u.USERID) as sums" +
            "  FROM Users u " +
            "  JOIN Userextension ue ON ( ue.USERID = u.USERID " +
            "  AND u.STATUS = 1 AND u.UPDATETYPE = 0) " +
            "  " +
            " )A where sums = 0 )E on E.USERID = d.USERID ";

    public static final String LOG_TOTAL_PERSONNEL_UPDATE_END_TIME = "IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
            "        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                         'All User, Extension, Hunt processing completed in ', CAST(DATEDIFF(MS, @startStopWatch,SYSDATETIME ()) AS NVARCHAR), 'ms.'), FINISHDATETIME = GETDATE() " +
            "        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "";



    public static final String UPDATE_IMPORT_HISTORY = " UPDATE ImportHistory SET INSERTEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporaryPersonnel WHERE RESULT = 'eligible to insert.' AND IMPORTID =@IMPORTID), " +
            " UPDATEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporaryPersonnel WHERE (RESULT = 'eligible to update.' or RESULT = 'eligible to recover.') AND IMPORTID =@IMPORTID) ," +
            " DELETEDROWCOUNT  = (SELECT COUNT(*) AS TOTAL FROM TemporaryPersonnel WHERE RESULT = 'eligible to delete.' AND IMPORTID =@IMPORTID)," +
            "  STATUS = CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3) = 0 ) THEN 1 ELSE 2 END " +
            " WHERE IMPORTID = @IMPORTID ";

    public static final String CLOSE_QUERY = " " +
            " DECLARE @REQUESTDATETIME DATETIME DECLARE @REQUESTSOURCE nvarchar(max) SET @REQUESTDATETIME = (SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID =  @IMPORTID) DECLARE BATCHCURSOR CURSOR FOR " +
            "    SELECT IMPORTROWID,USERID,RESULT,IMPORTSTATUS,SITENAME,COMPANYNAMEREFINED,DEPARTMENTNAME,FORMATTEDUPDATEDDATE,COMPANYID,DEPARTMENTID,SITEID FROM TemporaryPersonnel " +
            " WHERE  IMPORTID = @IMPORTID  AND ( IMPORTSTATUS = 1 ) AND (RESULT = 'eligible to update.' OR RESULT = 'eligible to recover.') " +
            " UNION ALL " +
            " SELECT TP.IMPORTROWID,r.total,RESULT,IMPORTSTATUS,SITENAME,COMPANYNAMEREFINED,DEPARTMENTNAME,FORMATTEDUPDATEDDATE,COMPANYID,DEPARTMENTID,SITEID FROM " +
            " @resultTable r JOIN TemporaryPersonnel tp ON tp.IMPORTROWID = r.importrowid " +
            " OPEN BATCHCURSOR  " +
            " FETCH NEXT FROM BATCHCURSOR INTO @IMPORTROWID,@USERID,@RESULT,@IMPORTSTATUS,@SITENAME,@COMPANYNAMEREFINED,@DEPARTMENTNAME,@FORMATTEDUPDATEDDATE, @COMPANYID, @DEPARTMENTID, @SITEID  " +
            "   IF @@FETCH_STATUS != 0 " +
            "            BEGIN IF @isLog = 1 BEGIN " +
            "                UPDATE TemporaryPersonnel " +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                 'No data to add to BatchUpdates.') " +
            "                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "            END " +
            "        ELSE " +
            "            BEGIN IF @isLog = 1 BEGIN " +
            "                UPDATE TemporaryPersonnel " +
            "                SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                                 'BatchUpdates insertion started.') " +
            "                WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END " +
            "            END " +
            " WHILE @@FETCH_STATUS = 0    " +
            " BEGIN " +
            " DECLARE @batchStopWatch DATETIME = SYSDATETIME() " +
            " DECLARE @OLDSITEID BIGINT SET @OLDSITEID = (SELECT TOP 1 SITEID FROM @OLDSITES WHERE USERID = @USERID) " +
            "  " +
            " IF @UPDATERUSERID = 0  " +
            "  SET @REQUESTSOURCE = 'U. USR ext/auto' " +
            " ELSE  " +
            "  SET @REQUESTSOURCE = 'U. USR ext/imp'   " +
            " " +
            " DECLARE @QUERYSTRING NVARCHAR(MAX) = ( SELECT ' ' + querString FROM ( " +
            "                                     (SELECT  'Update Incomingcalls SET USERID= ' " +
            "                       + CONVERT(NVARCHAR, @USERID) " +
            "                       + ', STARTERSITEID=' " +
            "                       + CONVERT(NVARCHAR, @SITEID) " +
            "                       + ', DEPARTMENTID=' " +
            "                       + CONVERT(NVARCHAR, @DEPARTMENTID) " +
            "                       + ', COMPANYID=' " +
            "                       + CONVERT(NVARCHAR, @COMPANYID) " +
            "                       + ' where EXT=''' + REPLACE(CONVERT(NVARCHAR, value), '''', '''''')" +
            "                       + ''' and STARTDATETIME > =  '''+ CONVERT(NVARCHAR, @FORMATTEDUPDATEDDATE) +'''' +CASE WHEN EXISTS(SELECT * FROM TemporaryExtension WHERE USERID = @USERID AND IMPORTID = @IMPORTID AND STATUS = 3 AND EXTENSION = value) THEN ' AND USERID= ' + CONVERT(NVARCHAR, @USERID) ELSE '' END + ' and SOURCEID in ( SELECT  PBXID FROM Pbxsites JOIN Pbxs ps ON PBXID = ps.ID WHERE ps.TYPE > 0 AND SITEID = ' + CONVERT(NVARCHAR, @SITEID)  + ')' " +
            "                         as querString " +
            "       FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' +  EXTENSIONNAMESWITHFORMAT  FROM   TemporaryPersonnel " +
            "              WHERE  (IMPORTROWID = @IMPORTROWID  OR DEPENDENTIMPORTROWID =  @IMPORTROWID ) AND IMPORTSTATUS != 3 " +
            " FOR XML PATH ('')), 1, 1, '' ) " +
            "        FROM   TemporaryPersonnel), ',')) UNION ALL " +
            "                                     (SELECT   ';Update Outgoingcalls  SET USERID= ' " +
            "                       + CONVERT(NVARCHAR, @USERID) " +
            "                       + ', STARTERSITEID=' " +
            "                       + CONVERT(NVARCHAR, @SITEID) " +
            "                       + ', DEPARTMENTID=' " +
            "                       + CONVERT(NVARCHAR, @DEPARTMENTID) " +
            "                       + ', COMPANYID=' " +
            "                       + CONVERT(NVARCHAR, @COMPANYID) " +
            "                       + ' where EXT=''' + REPLACE(CONVERT(NVARCHAR, value), '''', '''''') " +
            "                       + ''' and STARTDATETIME > = '''+ CONVERT(NVARCHAR, @FORMATTEDUPDATEDDATE) +'''' +CASE WHEN EXISTS(SELECT * FROM TemporaryExtension WHERE USERID = @USERID AND IMPORTID = @IMPORTID AND STATUS = 3 AND EXTENSION = value) THEN ' AND USERID= ' + CONVERT(NVARCHAR, @USERID) ELSE '' END + ' and SOURCEID in ( SELECT  PBXID FROM Pbxsites JOIN Pbxs ps ON PBXID = ps.ID WHERE ps.TYPE > 0 AND SITEID = ' + CONVERT(NVARCHAR, @SITEID)  + ')' " +
            "                        as querString " +
            "       FROM   STRING_SPLIT((SELECT TOP 1 abc = Stuff((SELECT ',' + EXTENSIONNAMESWITHFORMAT FROM   TemporaryPersonnel " +
            "                 WHERE  ( IMPORTROWID =  @IMPORTROWID  OR DEPENDENTIMPORTROWID =  @IMPORTROWID )  AND IMPORTSTATUS !=  3" +
            " FOR XML PATH ('')), 1, 1,  ''  ) " +
            "                            FROM   TemporaryPersonnel), ',')) UNION ALL " +
            "                                      (SELECT  ';Update Internalcalls   SET STARTERUSERID= ' " +
            "                       + CONVERT(NVARCHAR, @USERID) " +
            "                       + ', STARTERSITEID=' " +
            "                       + CONVERT(NVARCHAR, @SITEID) " +
            "                       + ', STARTERDEPTID=' " +
            "                       + CONVERT(NVARCHAR, @DEPARTMENTID) " +
            "                       + ', STARTERCOMPANYID=' " +
            "                       + CONVERT(NVARCHAR, @COMPANYID) " +
            "                       + ' where STARTEREXT=''' " +
            "                       + REPLACE(CONVERT(NVARCHAR, value), '''', '''''') " +
            "                       + ''' and STARTDATETIME > = '''+ CONVERT(NVARCHAR, @FORMATTEDUPDATEDDATE) +'''' +CASE WHEN EXISTS(SELECT * FROM TemporaryExtension WHERE USERID = @USERID AND IMPORTID = @IMPORTID AND STATUS = 3 AND EXTENSION = value) THEN ' AND STARTERUSERID= ' + CONVERT(NVARCHAR, @USERID) ELSE '' END + ' and SOURCEID in ( SELECT  PBXID FROM Pbxsites JOIN Pbxs ps ON PBXID = ps.ID WHERE ps.TYPE > 0 AND SITEID = ' + CONVERT(NVARCHAR, @SITEID)  + ')' " +
            "                      as querString " +
            "       FROM   STRING_SPLIT((SELECT TOP 1  abc = Stuff((SELECT ',' +  EXTENSIONNAMESWITHFORMAT FROM   TemporaryPersonnel " +
            "             WHERE  ( IMPORTROWID =  @IMPORTROWID  OR  DEPENDENTIMPORTROWID =  @IMPORTROWID ) AND IMPORTSTATUS != 3 " +
            "  FOR XML PATH ('')), 1, 1,   ''  ) " +
            " FROM   TemporaryPersonnel), ',')) UNION ALL " +
            "                                     (SELECT  ';Update Internalcalls   SET ENDUSERID= ' " +
            "                       + CONVERT(NVARCHAR, @USERID) + ', ENDSITEID=' " +
            "                       + CONVERT(NVARCHAR, @SITEID) + ', ENDDEPTID=' " +
            "                       + CONVERT(NVARCHAR, @DEPARTMENTID) " +
            "                       + ', ENDCOMPANYID=' " +
            "                       + CONVERT(NVARCHAR, @COMPANYID) " +
            "                       + ' where ENDEXT=''' " +
            "                       + REPLACE(CONVERT(NVARCHAR, value), '''', '''''') " +
            "                       + ''' and STARTDATETIME > = '''+ CONVERT(NVARCHAR, @FORMATTEDUPDATEDDATE) +'''' +CASE WHEN EXISTS(SELECT * FROM TemporaryExtension WHERE USERID = @USERID AND IMPORTID = @IMPORTID AND STATUS = 3 AND EXTENSION = value) THEN ' AND ENDUSERID= ' + CONVERT(NVARCHAR, @USERID) ELSE '' END + ' and SOURCEID in ( SELECT  PBXID FROM Pbxsites JOIN Pbxs ps ON PBXID = ps.ID WHERE ps.TYPE > 0 AND SITEID = ' + CONVERT(NVARCHAR, @SITEID)  + ')' " +
            " " +
            "      querString " +
            "       FROM   STRING_SPLIT((SELECT TOP 1  abc = Stuff((SELECT ',' +     EXTENSIONNAMESWITHFORMAT " +
            "  FROM   TemporaryPersonnel " +
            "      WHERE  ( IMPORTROWID =   @IMPORTROWID  OR  DEPENDENTIMPORTROWID =  @IMPORTROWID )  AND IMPORTSTATUS !=  3  " +
            "  FOR XML PATH ('')), 1, 1,  '' )  " +
            "               FROM   TemporaryPersonnel), ',')) )a FOR XML PATH ('') ) " +
            " " +
            " " +
            " IF(@QUERYSTRING IS NOT NULL OR @QUERYSTRING !='') BEGIN  SET @QUERYSTRING = REPLACE(@QUERYSTRING, '&gt;', '>'); INSERT INTO BatchUpdates (USERID,  REQUESTDATETIME,  REQUESTSOURCE,  UPDATEQUERYSTRING,ROWCOUNTS) VALUES (@UPDATERUSERID,  @REQUESTDATETIME," +
            "  @REQUESTSOURCE , @QUERYSTRING,NULL) " +
            " END   " +
            "  " +
            " IF @UPDATERUSERID = 0  " +
            "  SET @REQUESTSOURCE = 'U. USR phone/auto' " +
            " ELSE  " +
            "  SET @REQUESTSOURCE = 'U.USR phone/imp' " +
            "   " +
            " SET @QUERYSTRING = ( SELECT ' ' + querString FROM (    " +
            " " +
            " (    " +
            " " +
            " " +
            " SELECT " +
            "  'Update Incomingcalls SET TELNUMBERSID= ' " +
            "             + CONVERT(NVARCHAR, TELNUMBERSID) " +
            "             + ', GROUPID = ' + CONVERT(NVARCHAR, @USERID) " +
            "              +   ', CALLTYPE = CASE WHEN (SELECT COMPANYID FROM Users WHERE USERID  = ' " +
            "             + CONVERT(NVARCHAR, @USERID)" +
            "       + ') = COMPANYID THEN 3 ELSE 5 END where COUNTRYCODE=' " +
            "             + CONVERT(NVARCHAR, COUNTRYCODE) " +
            "             + ' and AREACODE=' " +
            "       + CONVERT(NVARCHAR, AREACODE) + ' and TELNO=' " +
            "             + CONVERT(NVARCHAR, TELNO) " +
            " + ' and STARTDATETIME > = ''' +  CONVERT(VARCHAR,  @REQUESTDATETIME  , 121) + '''' " +
            "       as querString " +
            "      FROM   Telnumbers " +
            "      WHERE  USERID = @USERID AND TYPE = 3  ) " +
            " " +
            " UNION ALL " +
            " ( " +
            "      SELECT   ' ;Update Outgoingcalls SET TELNUMBERSID= ' " +
            "             + CONVERT(NVARCHAR, TELNUMBERSID) " +
            "             + ', GROUPID = ' + CONVERT(NVARCHAR, @USERID) " +
            "             +   ', CALLTYPE = CASE WHEN (SELECT COMPANYID FROM Users WHERE USERID  = ' " +
            "             + CONVERT(NVARCHAR, @USERID)" +
            "             + ') = COMPANYID THEN 3 ELSE 5 END where COUNTRYCODE=' " +
            "             + CONVERT(NVARCHAR, COUNTRYCODE) " +
            "             + ' and AREACODE=' " +
            "             + CONVERT(NVARCHAR, AREACODE) + ' and TELNO=' " +
            "             + CONVERT(NVARCHAR, TELNO) " +
            " + ' and STARTDATETIME > =    '''+  CONVERT(VARCHAR,  @REQUESTDATETIME  , 121) + ''''  as querString " +
            "       FROM   Telnumbers " +
            "      WHERE  USERID = @USERID " +
            "             AND TYPE = 3)  " +
            " " +
            " )a FOR XML PATH ('') ) " +
            " " +
            " " +
            " IF(@QUERYSTRING IS NOT NULL OR @QUERYSTRING !='') BEGIN  SET @QUERYSTRING = REPLACE(@QUERYSTRING, '&gt;', '>'); INSERT INTO BatchUpdates (USERID,  REQUESTDATETIME,  REQUESTSOURCE,  UPDATEQUERYSTRING,ROWCOUNTS) VALUES (@UPDATERUSERID,  @REQUESTDATETIME," +
            "  @REQUESTSOURCE , @QUERYSTRING,NULL) " +
            " END" +
            " " +
            " IF @isLog = 1 BEGIN" +
            "  UPDATE TemporaryPersonnel " +
            "        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
            "                         'BatchUpdates insertion completed in ', CAST(DATEDIFF(MS, @batchStopWatch, SYSDATETIME ()) AS NVARCHAR), 'ms.') " +
            "        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END" +
            "  " +
            " FETCH NEXT FROM BATCHCURSOR INTO @IMPORTROWID,@USERID,@RESULT,@IMPORTSTATUS,@SITENAME,@COMPANYNAMEREFINED,@DEPARTMENTNAME,@FORMATTEDUPDATEDDATE, @COMPANYID, @DEPARTMENTID, @SITEID  " +
            "   END " +
            "  CLOSE BATCHCURSOR  " +
            "  DEALLOCATE BATCHCURSOR ; EXEC  syncOfficeTelWithExtension @USERID = @USERID, @UPDATEDDATE = @FORMATTEDUPDATEDDATE " +
            "  EXEC CreateWorkTimesTable ALTER INDEX ALL ON WorkTimes REBUILD" +
            "  SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END " +
            " ELSE " +
            " SELECT -1 AS TOTAL, -1 AS resulttype " +
            " ";


    public static String getUpdateQuery(List<String> headerList) {
        // Collects 'COLUMN = expression' fragments; their order here becomes the order of the SET
        // list.
        List<String> columnList = new ArrayList<>();
        // The phone pieces find staging rows through the user's current Users.FIRSTNAME, so
        // changing FIRSTNAME here changes which staging rows those later pieces match.
        if (headerList.contains("FIRSTNAME"))                                               //first name control
            columnList.add(" FIRSTNAME = @FIRSTNAME  ");
        if (headerList.contains("LASTNAME"))                                                //last name control
            columnList.add(" LASTNAME = @LASTNAME  ");
        if (headerList.contains("USERNAME"))                                                //username control
            columnList.add(" USERNAME = @USERNAME  ");
        if (headerList.contains("EMAIL"))                                                   //email control
            columnList.add(" EMAIL = @EMAIL  ");
        if (headerList.contains("TITLE"))                                                   //title control
            columnList.add(" TITLE = @TITLE ");
        // A NULL locale in the file falls back to @MANAGERLOCALE, the same default INSERT_USER
        // uses.
        if (headerList.contains("LOCALE"))                                                   //locale control
            columnList.add(" LOCALE = ISNULL(@LOCALE,@MANAGERLOCALE) ");
        if (headerList.contains("EMPLOYEERECORDNUMBER"))                                    //employer number control
            columnList.add(" EMPLOYEERECORDNUMBER = @EMPLOYEERECORDNUMBER  ");
        // A site name that resolved to no SITEID keeps the user's current DEFAULTSITEID instead of
        // writing NULL.
        if (headerList.contains("SITENAME"))                                                //site name control
            columnList.add(" DEFAULTSITEID = CASE WHEN  @SITEID IS NULL THEN (SELECT DEFAULTSITEID FROM Users WHERE USERID = @USERID) ELSE @SITEID END ");
        // Same rule as the site: an unresolved department keeps the current DEFAULTDEPARTMENTID.
        if (headerList.contains("DEPARTMENTNAME"))                                          //department name control
            columnList.add(" DEFAULTDEPARTMENTID = CASE WHEN  @DEPARTMENTID IS NULL THEN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = @USERID) ELSE @DEPARTMENTID END");
        // Unlike INSERT_USER, which falls back to 0, an unmatched profile name sets PROFILEID to
        // NULL, because the subquery returns no row.
        if (headerList.contains("PROFILENAME"))                                             //profile name control
            columnList.add(" PROFILEID = (SELECT PROFILEID FROM Profiles WHERE PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI = @PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI)");
        // The header is MANAGER while the column is DEFAULTBOSSID. @BOSSID is written as fetched,
        // so a row with no boss writes 0 and a negative value is stored as it is; only
        // UPDATE_MANAGER_FROM_FILE resolves negative values into a USERID.
        if (headerList.contains("MANAGER"))                                                 //boss name control
            columnList.add(" DEFAULTBOSSID = @BOSSID ");
        if (headerList.contains("NOTES"))                                                   //notes control
            columnList.add(" NOTES = @NOTES ");
        // A NULL user type falls back to 1, matching the default in INSERT_USER.
        if (headerList.contains("USERTYPE"))                                                //usertype control
            columnList.add(" USERTYPE = ISNULL(@USERTYPEASINT, 1) ");
        // Added unconditionally, so even an empty headerList yields a valid, non-empty SET list.
        columnList.add(" UPDATEDBY = @UPDATERUSERID ");
        columnList.add(" UPDATEDON = GETDATE() ");                 //these rows record, on every change,
        columnList.add(" STATUS = 1 ");                            //the status, the updating user
        columnList.add(" AUTOUPDATERJOBID = @JOBID ");             //and time, and the auto updater job.

        // Opens an IF block that the END appended last closes. The RESULT conditions exclude
        // INSERT_USER's text, so a row takes at most one of the two paths.
        StringBuilder query = new StringBuilder(" IF (@USERID IS NOT NULL AND (@RESULT = 'eligible to update.' OR @RESULT = 'eligible to recover.') AND @DEPENDENTIMPORTROWID IS NULL ) BEGIN  ");

        // Appends 'User table update started.' to LOG when @isLog is 1, using the same append form
        // as the other LOG entries.
        query.append(" IF @isLog = 1 BEGIN UPDATE TemporaryPersonnel " +
                "                        SET LOG = CONCAT((SELECT CASE WHEN LOG IS NOT NULL THEN CONCAT(LOG, ' --> ') END FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID), " +
                "                                         'User table update started.') " +
                "                        WHERE IMPORTID = @IMPORTID AND IMPORTROWID = @IMPORTROWID END ");

        query.append(" UPDATE Users SET ");
        // The helper's result sits between SET and OUTPUT, so it has to render columnList as
        // comma-separated assignments without quotes for the statement to parse.
        query.append(ReportUtility.separatedCommaValueInListStringWithoutQuates(columnList));
        // OUTPUT must sit between SET and FROM in a T-SQL UPDATE. It records the USERID with
        // resulttype 2 and priorityType 1 but no importrowid, so CLOSE_QUERY reaches updated users
        // through their staging rows rather than through @resultTable.
        query.append(" OUTPUT inserted.USERID, 2,1 into @resultTable(total,resulttype,priorityType) ");
        // The WHERE limits the update to the current user, and END closes the IF block opened at
        // the start of the query.
        query.append(" FROM Users WHERE USERID = @USERID END ");//Update

        return query.toString();
    }
}
