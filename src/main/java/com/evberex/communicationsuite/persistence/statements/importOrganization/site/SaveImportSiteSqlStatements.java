/*
 * Holds T-SQL fragments and two builder methods that together form one batch for saving a site
 * import held in TemporarySite into Sites and the tables tied to sites. The fragments depend on
 * each other, so they only parse and run in one order. DECLARES and SETS come first;
 * PERMISSION_CHECK declares @resultTable and opens a BEGIN that CLOSE_QUERY closes; START_CURSOR
 * opens a per-row loop that CLOSE_CURSOR ends, with the insert and update fragments between them.
 * Each changed site id goes into @resultTable with a type code: 1 for inserted, 2 for updated and
 * 3 for deleted. The later fragments and the final result set read these codes.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.site;

import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state; every member is static and is read or built when the batch is assembled.
 */
public class SaveImportSiteSqlStatements {
    public static final String DECLARES = " DECLARE @IMPORTROWID BIGINT, "+
                                        "         @SITEID INT, "+
                                        "         @SITENAME NVARCHAR(MAX), " +
                                        "        @DESCRIPTION NVARCHAR(MAX), " +
                                        "        @COMPANYID INT, " +
                                        "        @EXTSTART NVARCHAR(MAX), " +
                                        "        @EXTEND NVARCHAR(MAX), " +
                                        "        @SITECODE NVARCHAR(MAX), " +
                                        "        @SITECOUNTRYCODE INT, " +
                                        "        @SITEAREACODE INT, "+
                                        "        @WORKDAYS NVARCHAR(MAX), " +
                                        "        @STARTWORKHOUR NVARCHAR(MAX), " +
                                        "        @ENDWORKHOUR NVARCHAR(MAX), " +
                                        "        @TIMEOUT INT, " +
                                        "        @UNIFIEDUNDEFINEDUSERS INT, " +
                                        "        @UNIFIEDUNDEFINEDUSERID BIGINT, " +
                                        "        @PBXNAMES NVARCHAR(MAX), "+
                                        "        @MOD INT, "+
                                        "        @INDEXCOLUMN INT, "+
                                        "        @TELCOUNTRY INT, "+
                                        "        @TELAREA INT, "+
                                        "        @TELTELNO BIGINT, "+
                                        "        @RESULT NVARCHAR(MAX), "+
                                        "        @IMPORTID BIGINT, "+
                                        "        @SITESSITEID INT, "+
                                        "        @UNDEFINEDUSEREN NVARCHAR(MAX), "+
                                        "        @UNDEFINEDUSERTR NVARCHAR(MAX), " +
                                        "  @USERID BIGINT ";


    public static final String SETS = " SET @UNDEFINEDUSEREN ='Undefined'"+
                                        "        SET @UNDEFINEDUSERTR ='Tan\u0131ms\u0131z'" +
                                        "  " +
                                        " SET @IMPORTID = :importId " +
                                        " SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                                        " SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) " +
                                        " SET @USERID = :userId ";

    // The import is only saved if it was created within the last 15 minutes
    public static final String PERMISSION_CHECK = " DECLARE @resultTable TABLE (total BIGINT ,resulttype BIGINT) "+
                                                    " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                                                    "  BEGIN   " +
                                                    "";


    public static final String DELETE_SITE = "IF (@MOD = 3) "+
                                                "  BEGIN "+
                                                "  UPDATE d  SET STATUS = 0 "+
                                                " OUTPUT inserted.SITEID, 3 into @resultTable (total, resulttype) "+
                                                "   FROM Sites d "+
                                        "  JOIN (  "+
                                        "  SELECT SITEID  FROM TemporarySite "+
                                        "   WHERE RESULT = 'eligible to delete.'  AND IMPORTID = @IMPORTID  "+
                                        ") A ON A.SITEID = d.SITEID "+
                                                "  "+
                                        " UPDATE  Users  SET STATUS = 0 " +
                                                " where DEFAULTSITEID in (SELECT SITEID  FROM TemporarySite WHERE RESULT = 'eligible to delete.'  AND IMPORTID = @IMPORTID  ) "+
                                                "  "+
                                                " DELETE FROM Pbxsites WHERE SITEID in (SELECT SITEID  FROM TemporarySite WHERE RESULT = 'eligible to delete.'  AND IMPORTID = @IMPORTID  ) "+
                                                "      "+
                                                " UPDATE Telnumbers SET TYPE = -1 WHERE TYPE= 2 AND SITEID IN (SELECT SITEID FROM   TemporarySite WHERE  RESULT = 'eligible to delete.' AND IMPORTID = @IMPORTID) "+
                                                "  "+
                                                " DELETE FROM WorkTimes WHERE UnitType = 3 AND UNITID in (SELECT SITEID  FROM TemporarySite WHERE RESULT = 'eligible to delete.'  AND IMPORTID = @IMPORTID  ) "+
                                                "  "+
                                                " END";
public static final String START_CURSOR = " DECLARE SAVECURSOR CURSOR FOR "+
                                        "               SELECT IMPORTROWID,SITEID,SITENAME,DESCRIPTION,COMPANYID,EXTSTART,EXTEND," +
                                        "SITECODE,SITECOUNTRYCODE,SITEAREACODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,UNIFIEDUNDEFINEDUSERS," +
                                        "UNIFIEDUNDEFINEDUSERID, PBXNAMES,RESULT"+
                                        " FROM ( "+
                                        "  SELECT *,DENSE_RANK() over(PARTITION BY SITENAME,SITECODE,COMPANYID ORDER BY IMPORTROWID ASC) AS DSD FROM TemporarySite "+
                                        " where  IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 AND (RESULT = 'eligible to insert.' or RESULT = 'eligible to update.') "+
                                        "    )A WHERE DSD = 1 OPEN SAVECURSOR FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@SITEID,@SITENAME,"+
                                        "@DESCRIPTION,@COMPANYID,@EXTSTART,@EXTEND,@SITECODE,@SITECOUNTRYCODE,@SITEAREACODE,@WORKDAYS," +
                                        "@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT,@UNIFIEDUNDEFINEDUSERS,@UNIFIEDUNDEFINEDUSERID,@PBXNAMES,@RESULT "+
                                        "WHILE @@FETCH_STATUS = 0 " +
                                        "  BEGIN "+
                                        " SET @SITESSITEID = NULL ";

    public static final String INSERT_PBX_FOR_INSERT = " INSERT INTO Pbxsites(PBXID,SITEID) "+
                                                        "        (SELECT ID,@SITESSITEID FROM Pbxs p JOIN ( "+
                                                        "        SELECT value FROM STRING_SPLIT(REPLACE( LTRIM(RTRIM(REPLACE(REPLACE(@PBXNAMES, ',', ' '), ';', ' '))),'  ',' '), ' ')) A "+
                                                        "ON A.value = p.NAME) ";

    /**
     * Splits the row's TELWITHFORMATCONCAT on commas and parses each value into country, area and
     * number. The value is reversed, its spaces become dots, PARSENAME takes a part and the part
     * is reversed back. For example, '90 212 5551234' gives country 90, area 212 and number
     * 5551234. Each number is stored for the new site with TYPE 2, USERID 0, HAT 1, empty LABELS
     * and the site name as DESCRIPTION.
     */
    public static final String INSERT_TEL_NUMBER_FOR_INSERT = " INSERT INTO Telnumbers (COUNTRYCODE,AREACODE,TELNO,USERID,COMPANYID,CRT_DATE,CRT_USERID,SITEID,TYPE,HAT,LABELS,DESCRIPTION )  "+
                                                        "      "+
                                                        "SELECT "+
                                                        "      REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country, " +
                                                        " REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
                                                        " REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno, "+
                                                        " 0, @COMPANYID, GETDATE(), @USERID ,@SITESSITEID, 2,1,'',(SELECT SITENAME FROM Sites WHERE SITEID = @SITESSITEID)"+
                                                        "FROM ( SELECT value "+
                                                        "  FROM STRING_SPLIT((SELECT TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTROWID = @IMPORTROWID), ',') "+
                                                        "  )A  ";


    /**
     * :unifiedUserBundle is a named parameter bound by the caller. The user's first name is '*',
     * then the site name, then ' - ', then that label. UPDATETYPE 0 is the marker that
     * SYNC_UNDEFINED_USER_AND_SITES and INSERT_USER_FOR_UPDATE use to find this user.
     */
    public static final String INSERT_USER_FOR_INSERT = " INSERT INTO USERS (FIRSTNAME,UPDATEDBY,UPDATEDON,UPDATETYPE,DEFAULTSITEID,STATUS) "+
                                                        "        VALUES('*'+@SITENAME+' - '+ :unifiedUserBundle , @USERID , GETDATE(),0 , @SITESSITEID,1) ";


    public static final String INSERT_PBX_FOR_UPDATE = " INSERT INTO Pbxsites(PBXID,SITEID) "+
                                                        "        (SELECT ID,@SITEID FROM Pbxs p JOIN ( "+
                                                        "        SELECT value FROM STRING_SPLIT(REPLACE( LTRIM(RTRIM(REPLACE(REPLACE(@PBXNAMES, ',', ' '), ';', ' '))),'  ',' '), ' ')) A "+
                                                        "ON A.value = p.NAME AND NOT EXISTS (SELECT * FROM Pbxsites  ps WHERE ps.PBXID = p.ID AND SITEID = @SITEID ) ) ";


    public static final String DELETE_PBX_FOR_UPDATE = " DELETE FROM Pbxsites FROM Pbxsites ps2 INNER JOIN " +
                                                        " (SELECT * FROM Pbxsites ps1 WHERE ps1.SITEID = @SITEID AND ps1.PBXID NOT IN " +
                                                        "(SELECT ID FROM Pbxs p JOIN (SELECT value FROM  STRING_SPLIT(REPLACE(LTRIM(RTRIM(REPLACE(REPLACE(@PBXNAMES, ',', ' '), ';', ' '))), '  ', ' '), ' ')) A ON A.value = p.NAME))B ON B.PBXID = ps2.PBXID AND ps2.SITEID = B.SITEID ";

    /**
     * Left-joins the site's telephone numbers against the numbers parsed from the row. Any
     * existing number with no match, where B.country is NULL, is marked TYPE -1 and is not
     * deleted. For example, if the site has numbers A and B and the row lists only A, then B is
     * marked.
     */
    public static final String DELETE_TEL_NUMBER_FOR_UPDATE = " UPDATE Telnumbers SET TYPE = -1 where TELNUMBERSID IN ( SELECT t.TELNUMBERSID FROM Telnumbers t LEFT JOIN ( " +
                                                                " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country," +
                                                                "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
                                                                "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno " +
                                                                " FROM ( SELECT value " +
                                                                "  FROM STRING_SPLIT((SELECT TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTROWID = @IMPORTROWID), ','))A)B " +
                                                                " ON t.COUNTRYCODE=B.country AND t.AREACODE =B.area AND t.TELNO = b.telno " +
                                                                " WHERE B.country IS NULL AND T.SITEID = @SITEID ) ";

    /**
     * Inserts the parsed numbers that the site does not already hold with a TYPE other than -1. A
     * number that INSERT_TEL_NUMBER_FOR_UPDATE just marked -1, or one marked earlier, is therefore
     * inserted again as a new row and the old row is not brought back. The new rows take the same
     * column values as in INSERT_TEL_NUMBER_FOR_INSERT.
     */
    public static final String INSERT_TEL_NUMBER_FOR_UPDATE = " INSERT INTO Telnumbers (COUNTRYCODE,AREACODE,TELNO,USERID,COMPANYID,CRT_DATE,CRT_USERID,SITEID,TYPE,HAT,LABELS,DESCRIPTION) " +
                                                                "SELECT * FROM( " +
                                                                " SELECT REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 1)) AS country, " +
                                                                "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 2)) AS area, " +
                                                                "  REVERSE(PARSENAME(REPLACE(REVERSE(value), ' ', '.'), 3)) AS telno, 0 as USERID, @COMPANYID as COMPANYID, GETDATE() as CRT_DATE, @USERID as CRT_USERID, @SITEID as SITEID, 2 as TYPE,1 AS HAT ,'' AS LABELS ,(SELECT SITENAME FROM Sites WHERE SITEID = @SITEID) AS DESCRIPTION FROM ( SELECT value " +
                                                                "  FROM STRING_SPLIT((SELECT TELWITHFORMATCONCAT FROM TemporarySite WHERE IMPORTROWID = @IMPORTROWID), ',') " +
                                                                "  )A " +
                                                                "  )B " +
                                                                " WHERE NOT EXISTS (SELECT * FROM Telnumbers t where t.COUNTRYCODE = country AND t.AREACODE = B.area AND t.TELNO = b.telno AND t.SITEID = @SITEID AND TYPE != -1)   ";

    /**
     * With the flag at 1, it adds the placeholder user only if no active user is named '*', the
     * site name, ' - ' and either of the two labels from SETS. This prevents a second user when
     * one was created under the other label. With the flag at 0, the site's UPDATETYPE 0 users are
     * deleted rather than deactivated. If the flag is NULL, neither branch runs.
     */
    public static final String INSERT_USER_FOR_UPDATE = " IF (@UNIFIEDUNDEFINEDUSERS = 1 AND " +
                                                        "NOT EXISTS (SELECT * FROM USERS WHERE FIRSTNAME in ( '*' + @SITENAME+' - '+@UNDEFINEDUSEREN,'*'+@SITENAME+' - '+@UNDEFINEDUSERTR) AND STATUS = 1)) " +
                                                        " INSERT INTO USERS (FIRSTNAME,UPDATEDBY,UPDATEDON,UPDATETYPE,DEFAULTSITEID,STATUS) "+
                                                        "        VALUES('*'+@SITENAME+' - '+ :unifiedUserBundle , @USERID , GETDATE(),0 , @SITEID,1) "+
                                                        " IF (@UNIFIEDUNDEFINEDUSERS = 0) DELETE USERS WHERE DEFAULTSITEID = @SITEID AND UPDATETYPE = 0 ";

    /**
     * The first END closes the BEGIN that getUpdateQuery leaves open. The FETCH then moves to the
     * next row, and the second END closes the WHILE block from START_CURSOR. Deallocating frees
     * the cursor so that the name SAVECURSOR can be declared again.
     */
    public static final String CLOSE_CURSOR = "  END "+
                                            "FETCH NEXT FROM SAVECURSOR INTO @IMPORTROWID,@SITEID,@SITENAME,"+
                                            "@DESCRIPTION,@COMPANYID,@EXTSTART,@EXTEND,@SITECODE,@SITECOUNTRYCODE,@SITEAREACODE,@WORKDAYS," +
                                            "@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT,@UNIFIEDUNDEFINEDUSERS,@UNIFIEDUNDEFINEDUSERID,@PBXNAMES,@RESULT "+
                                            " END "+
                                            "CLOSE SAVECURSOR "+
                                            "DEALLOCATE SAVECURSOR ";

    /**
     * Works on all sites, not only those in this import. The first update points each site at its
     * active UPDATETYPE 0 user when both the user and the site are active. The second update sets
     * the reference to NULL for active sites that have no such user. This must run after the
     * cursor, so that users added or deleted in the loop are seen.
     */
    public static final String SYNC_UNDEFINED_USER_AND_SITES = "  UPDATE d "+
                                                                " SET UNIFIEDUNDEFINEDUSERID  = e.USERID "+
                                                                "  FROM Sites d "+
                                                                 " JOIN ( "+
                                                                "  SELECT s.SITEID,U.USERID FROM Users u "+
                                                                 "  JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "+
                                                                 "   WHERE u.STATUS = 1 AND UPDATETYPE =0 AND s.STATUS = 1 "+
                                                                 " )e on e.SITEID = d.SITEID "+
                                                                " UPDATE d "+
                                                                " SET UNIFIEDUNDEFINEDUSERID  = NULL "+
                                                                 "FROM Sites d "+
                                                                 " JOIN ( "+
                                                                 "  SELECT SITEID FROM Sites WHERE STATUS = 1 "+
                                                                 "  EXCEPT "+
                                                                 "  SELECT s.SITEID FROM Users u "+
                                                                 "  JOIN Sites s ON s.SITEID = u.DEFAULTSITEID "+
                                                                 "   WHERE u.STATUS = 1 AND UPDATETYPE = 0 AND s.STATUS = 1 "+
                                                                 " )e on e.SITEID = d.SITEID ";



    public static final String UPDATE_IMPORT_HISTORY = " UPDATE ImportHistory SET"+
                                                        " INSERTEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to insert.' AND IMPORTID =@IMPORTID), "+
                                                        " UPDATEDROWCOUNT = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to update.' AND IMPORTID =@IMPORTID), "+
                                                        " DELETEDROWCOUNT  = (SELECT COUNT(*) AS TOTAL FROM TemporarySite WHERE RESULT = 'eligible to delete.' AND IMPORTID =@IMPORTID),  "+
                                                        " STATUS = CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3) = 0 ) THEN 1 ELSE 2 END "+
                                                        " WHERE IMPORTID = @IMPORTID  ";


    public static final String INSERT_WORK_TIMES = " INSERT INTO WorkTimes (UNITID,STARTTIME,ENDTIME,WORKDAYS,TIMEOUT,UnitType,SOURCECOMPANYID,SOURCESITEID,SOURCEDEPARTMENTID) "+
                                                    " (SELECT total, "+
                                                    " ISNULL(s.STARTWORKHOUR , ISNULL((SELECT STARTTIME FROM WorkTimes WHERE UNITID = s.COMPANYID AND UnitType = 2), ((SELECT PVALUE FROM properties WHERE PKEY = 'STARTWORKHOUR' )))), "+
                                                    " ISNULL(s.ENDWORKHOUR , ISNULL((SELECT ENDTIME FROM WorkTimes WHERE UNITID = s.COMPANYID AND UnitType = 2), ((SELECT PVALUE FROM properties WHERE PKEY = 'ENDWORKHOUR' )))), "+
                                                    " ISNULL(s.WORKDAYS, ISNULL((SELECT WORKDAYS FROM WorkTimes WHERE UNITID = s.COMPANYID AND UnitType = 2), ((SELECT PVALUE FROM properties WHERE PKEY = 'WORKDAYS' )))), "+
                                                    " ISNULL(s.TIMEOUT, ISNULL((SELECT TIMEOUT FROM WorkTimes WHERE UNITID = s.COMPANYID AND UnitType = 2), ((SELECT PVALUE FROM properties WHERE PKEY = 'ContactReportTimeout' )))), "+
                                                    " 3, "+
                                                    " case when s.STARTWORKHOUR IS NULL then s.COMPANYID else 0 end, "+
                                                    " case when s.STARTWORKHOUR IS NULL then 0 else s.SITEID end, 0 "+
                                                    " FROM @resultTable r JOIN Sites s on r.total = s.SITEID where resulttype = 1) ";

    /**
     * Goes through every Telnumbers row in the table whose GROUPID is NULL, not only this import's
     * rows. It sets GROUPID to the TOP 1 TELNUMBERSID with the same DESCRIPTION. There is no ORDER
     * BY, so which matching id is chosen is not fixed. A row whose DESCRIPTION is NULL matches
     * nothing under '=', so its GROUPID stays NULL.
     */
    public static final String UPDATE_TELNUMBER_GROUP_ID = " DECLARE @telnumberid BIGINT, @desc NVARCHAR(MAX), @groupid BIGINT DECLARE TelnumberGroupCursor CURSOR FOR  " +
                                                                "            SELECT TELNUMBERSID, DESCRIPTION, GROUPID FROM Telnumbers WHERE GROUPID IS NULL OPEN TelnumberGroupCursor FETCH NEXT FROM TelnumberGroupCursor INTO @telnumberid, @desc, @groupid WHILE @@FETCH_STATUS = 0 " +
                                                                "  BEGIN " +
                                                                "  UPDATE Telnumbers SET GROUPID = ( " +
                                                                " SELECT TOP 1 TELNUMBERSID FROM Telnumbers WHERE DESCRIPTION = @desc) WHERE TELNUMBERSID = @telnumberid   " +
                                                                "  FETCH NEXT FROM TelnumberGroupCursor INTO @telnumberid, @desc, @groupid " +
                                                                "  END CLOSE TelnumberGroupCursor " +
                                                                "DEALLOCATE TelnumberGroupCursor ";


    /**
     * The END closes the BEGIN opened by PERMISSION_CHECK. That block runs only when the import
     * was created less than 15 minutes ago: 10 minutes ago gives DATEDIFF -5, below 0. If the
     * check fails, for example 20 minutes ago giving +5, the ELSE returns the single row -1, -1.
     * On success the caller gets one row per result type, such as (2, 1) and (1, 2) for two
     * inserts and one update.
     */
    public static final String CLOSE_QUERY = " EXEC CreateWorkTimesTable"+
                                            " ALTER INDEX ALL ON WorkTimes REBUILD"+
                                            " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END  "+
                                            "ELSE  "+
                                            "SELECT -1 AS TOTAL, -1 AS resulttype  ";


    /**
     * The returned fragment belongs inside the cursor loop, between START_CURSOR and CLOSE_CURSOR,
     * because it reads the fetched row variables.
     */
    public static String getInsertQuery(){
        // Only rows without an existing SITEID are inserted, and every new site starts with STATUS
        // 1.
        StringBuilder query = new StringBuilder(" IF (@SITEID IS NULL) BEGIN INSERT INTO Sites ( ");
                query.append(" SITENAME,SITECODE,DESCRIPTION,COMPANYID,STATUS,EXTSTART,EXTEND,SITECOUNTRYCODE,SITEAREACODE,UNIFIEDUNDEFINEDUSERS,UNIFIEDUNDEFINEDUSERID,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT ");
                // OUTPUT records the new SITEID in @resultTable with type 1, which
                // INSERT_WORK_TIMES later reads.
                query.append(" ) OUTPUT inserted.SITEID, 1 into @resultTable(total,resulttype)  VALUES ( ");
                query.append(" @SITENAME,@SITECODE,@DESCRIPTION,@COMPANYID,1,@EXTSTART,@EXTEND,@SITECOUNTRYCODE,@SITEAREACODE,@UNIFIEDUNDEFINEDUSERS,@UNIFIEDUNDEFINEDUSERID,@WORKDAYS,@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT  ");
                // Reads back the largest id held in @resultTable as the new site's id, so the PBX,
                // telephone and user inserts below can attach to it.
                query.append(" )   SET @SITESSITEID = (SELECT TOP 1 TOTAL FROM @resultTable ORDER BY TOTAL DESC )  ");
                query.append(SaveImportSiteSqlStatements.INSERT_PBX_FOR_INSERT);
                query.append(SaveImportSiteSqlStatements.INSERT_TEL_NUMBER_FOR_INSERT);
                // An IF without its own BEGIN governs only the next statement, which is the single
                // INSERT from INSERT_USER_FOR_INSERT. Unlike the update path, a NULL flag here
                // still creates the user.
                query.append("IF (@UNIFIEDUNDEFINEDUSERS = 1 OR @UNIFIEDUNDEFINEDUSERS IS NULL) ");
                query.append(SaveImportSiteSqlStatements.INSERT_USER_FOR_INSERT);
        // Closes the BEGIN of the IF (@SITEID IS NULL) block, so the insert fragment is
        // self-contained, unlike the update fragment.
        query.append(" END ");
        return  query.toString();
    }


    /**
     * Builds the update fragment for rows that already have a SITEID. A column is set only when
     * its import header is present, while COMPANYID and the two unified-user columns are always
     * written. The header names are matched with List.contains, which uses exact and
     * case-sensitive String equality, and a null headerList throws NullPointerException.
     */
    public static String getUpdateQuery(List<String> headerList){
        List<String> columnList = new ArrayList<>();

        // For example, headers SITENAME and TIMEOUT produce SITENAME, COMPANYID,
        // UNIFIEDUNDEFINEDUSERS, UNIFIEDUNDEFINEDUSERID and TIMEOUT, in that order.
        if(headerList.contains("SITENAME")){
            columnList.add(" SITENAME = @SITENAME  ");
        }
        if(headerList.contains("SITECODE")){
            columnList.add(" SITECODE = @SITECODE  ");
        }
        if(headerList.contains("DESCRIPTION")){
            columnList.add(" DESCRIPTION = @DESCRIPTION  ");
        }
        columnList.add(" COMPANYID = @COMPANYID ");
        // The single EXTENSIONRANGE header controls both EXTSTART and EXTEND.
        if(headerList.contains("EXTENSIONRANGE")){
            columnList.add(" EXTSTART = @EXTSTART ");
        }
        if(headerList.contains("EXTENSIONRANGE")){
            columnList.add(" EXTEND = @EXTEND ");
        }
        if(headerList.contains("COUNTRYCODE")) {
            columnList.add(" SITECOUNTRYCODE = @SITECOUNTRYCODE  ");
        }
        if(headerList.contains("AREACODE")) {
            columnList.add(" SITEAREACODE = @SITEAREACODE  ");
        }
        columnList.add(" UNIFIEDUNDEFINEDUSERS = @UNIFIEDUNDEFINEDUSERS  ");
        columnList.add(" UNIFIEDUNDEFINEDUSERID = @UNIFIEDUNDEFINEDUSERID ");
        if(headerList.contains("WORKDAYS")) {
            columnList.add(" WORKDAYS = @WORKDAYS  ");
        }
        // The single WORKHOURS header controls both STARTWORKHOUR and ENDWORKHOUR.
        if(headerList.contains("WORKHOURS")){
            columnList.add(" STARTWORKHOUR = @STARTWORKHOUR  ");
        }
        if(headerList.contains("WORKHOURS")) {
            columnList.add(" ENDWORKHOUR = @ENDWORKHOUR  ");
        }
        if(headerList.contains("TIMEOUT")) {
            columnList.add(" TIMEOUT = @TIMEOUT  ");
        }

        // RESULT must be exactly 'eligible to update.' as well as SITEID being set. The BEGIN is
        // left open, so the caller must follow it with the update-path fragments and a matching
        // END, and CLOSE_CURSOR begins with one.
        StringBuilder query = new StringBuilder(" IF (@SITEID IS NOT NULL AND @RESULT = 'eligible to update.') BEGIN UPDATE Sites SET  ");
        query.append(ReportUtility.separatedCommaValueInListStringWithoutQuates(columnList));
        // OUTPUT records the updated SITEID in @resultTable with type 2. It is placed between SET
        // and FROM, as T-SQL requires for UPDATE.
        query.append(" OUTPUT inserted.SITEID, 2 into @resultTable(total,resulttype)  FROM Sites WHERE SITEID = @SITEID ");


        return query.toString();
    }

}
