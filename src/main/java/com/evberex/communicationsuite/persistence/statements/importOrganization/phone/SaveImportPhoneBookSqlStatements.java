/*
 * Builds one batch by concatenation, in this order: DECLARES, SETS, PERMISSION_CHECK,
 * START_CURSOR, RUN_QUERY, CLOSE_CURSOR, UPDATE_GROUP_ID, UPDATE_IMPORT_HISTORY, CLOSE_QUERY. The
 * BEGIN blocks opened in PERMISSION_CHECK and START_CURSOR are closed only in CLOSE_QUERY and
 * CLOSE_CURSOR, so reordering or dropping a fragment breaks the batch. Batch variables and
 * @resultTable carry state between fragments. Each inserted row's id goes into @resultTable, which
 * later drives grouping, the ImportHistory counters and the final result set.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.phone;

//@formatter:off
/**
 * Fragments of one T-SQL batch that moves imported phone book rows from TemporaryPhonebook into Telnumbers.
 * The named parameters :importId and :updateOperation are filled in by the caller.
 */
public class SaveImportPhoneBookSqlStatements {

    public static final String DECLARES = " DECLARE @companies    TABLE ( COMPANYID BIGINT ) " +
            "DECLARE @IMPORTID     BIGINT, @USERID BIGINT, @CLIENTID BIGINT, @PROFILEID BIGINT " +
            "DECLARE @IMPORTSTATUS BIGINT, @MESSAGE NVARCHAR(MAX), " +
            "@NAME NVARCHAR(MAX), @COMPANY NVARCHAR(MAX), @LABEL NVARCHAR(MAX) " +
            "DECLARE @PHONEBOOK    NVARCHAR(MAX),@TELNUMBER NVARCHAR(MAX),@COUNTRYCODE INT, @AREACODE INT, @TELNO BIGINT, @PHONEBOOKCOMPANYID BIGINT, @PHONEBOOKID BIGINT ";

    public static final String SETS = " SET @IMPORTID = :importId " +
            "SELECT @USERID = USERID, @CLIENTID = AUTOUPDATESOURCEID FROM ImportHistory WHERE IMPORTID = @IMPORTID "+
            " IF @CLIENTID IS NULL "+
            "    BEGIN "+
            "        SELECT @PROFILEID = PROFILEID FROM USERS WHERE USERID = @USERID "+
            "        INSERT INTO @companies "+
            "        SELECT DISTINCT * "+
            "        FROM ( "+
            "                 SELECT d.COMPANYID "+
            "                 FROM Users U "+
            "                          JOIN Department d ON d.DEPARTMENTID = u.DEFAULTDEPARTMENTID "+
            "                 WHERE USERID = @USERID "+
            "                 UNION ALL "+
            "                 SELECT d.COMPANYID "+
            "                 FROM Userextension ue "+
            "                          JOIN Department d ON d.DEPARTMENTID = ue.DEPARTMENTID "+
            "                 WHERE USERID = @USERID "+
            "             ) A "+
            "    END "+
            "ELSE "+
            "    BEGIN "+
            "        INSERT INTO @companies "+
            "        SELECT value "+
            "        FROM STRING_SPLIT((SELECT VALIDCOMPANIES FROM AutoUpdaterClients WHERE ID = @CLIENTID), ','); "+
            "    END "+
            "INSERT INTO Telnumberscompanies (DESCRIPTION) SELECT DISTINCT COMPANY FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID  "+
            " AND IMPORTSTATUS = 1 AND WARNINGSTATUS = 1 ";

    /**
     * Proceeds only for imports created within the last 15 minutes. Created 10 minutes ago,
     * DATEDIFF gives -5, so it continues. Created 20 minutes ago, it gives 5 and falls to
     * CLOSE_QUERY's ELSE. A NULL create time also takes the ELSE.
     */
    public static final String PERMISSION_CHECK = " DECLARE @resultTable TABLE (total BIGINT ,resulttype BIGINT) " +
            " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0  "+
          " BEGIN " + "  ";

    /**
     * The cursor takes every row with IMPORTSTATUS 1, without the WARNINGSTATUS filter used in
     * SETS. The description is set back to NULL for each fetched row.
     */
    public static final String START_CURSOR = " DECLARE phonebookCursor CURSOR " +
            "    FOR " +
            "    SELECT MESSAGE, NAME, COMPANY, LABEL, PHONEBOOK, TELNUMBER,  COUNTRYCODE, AREACODE, TELNO,PHONEBOOKID " +
            "    FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 " +
            "OPEN phonebookCursor " +
            "FETCH NEXT FROM phonebookCursor INTO @MESSAGE,@NAME,@COMPANY,@LABEL,@PHONEBOOK,@TELNUMBER,@COUNTRYCODE,@AREACODE,@TELNO,@PHONEBOOKID "+
            "WHILE @@FETCH_STATUS = 0 "+
            "    BEGIN " +
    "DECLARE @DESCRIPTIONRESULT NVARCHAR(MAX)   " +
    "SET @DESCRIPTIONRESULT = NULL ";

    public static final String RUN_QUERY= "     IF (@CLIENTID IS NULL) "+
            "         IF (@PHONEBOOK IS NULL) "+
            "             BEGIN "+
            "                 IF (@PROFILEID != 6 AND (SELECT COUNT(*) FROM @companies) = 1) "+
            "                     BEGIN "+
            "                         SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID  FROM @companies ) "+
            "                     END "+
            "             END "+
            "         ELSE "+
            "             BEGIN "+
            "                 SET @PHONEBOOKCOMPANYID  = (SELECT COMPANYID  FROM Company where COMPANYNAME = @PHONEBOOK) "+
            "             END "+
            "     ELSE "+
            "         BEGIN "+
            "             IF ((SELECT COUNT(*) FROM @companies) = 1) "+
            "                 BEGIN "+
            "                     SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID  FROM @companies) "+
            "                 END "+
            "             ELSE "+
            "                 BEGIN "+
            "                     SET @PHONEBOOKCOMPANYID = (SELECT COMPANYID  FROM Company where COMPANYNAME = @PHONEBOOK ) "+
            "                END "+
            "         END "+
            " IF(@NAME IS NULL) "+
            " SET @DESCRIPTIONRESULT = @COMPANY "+
            " ELSE IF (@COMPANY IS NULL) "+
            " SET @DESCRIPTIONRESULT = @NAME "+
            " ELSE "+
            "  SET @DESCRIPTIONRESULT = @NAME+ ' / '+ @COMPANY "+
            " IF (@MESSAGE = 'eligible_to_insert_phonebook') "+
            " BEGIN "+
    " INSERT INTO Telnumbers (COUNTRYCODE, AREACODE, TELNO, HAT, USERID, COMPANYID, TYPE, CRT_DATE, CRT_USERID, TMPTYPE, TELNUMBERSCOMPANIESID, LABELS, GROUPID,DESCRIPTION,DESCCHECKSUM) "+
    "  OUTPUT inserted.TELNUMBERSID, 1 into @resultTable (total, resulttype) " +
    "  VALUES (@COUNTRYCODE, @AREACODE, @TELNO, 0, NULL, @PHONEBOOKID , 1, GETDATE(), @USERID, 0,  (SELECT TOP 1 TELNUMBERSCOMPANIESID FROM Telnumberscompanies where DESCRIPTION = @COMPANY) ,  @LABEL, 0,@DESCRIPTIONRESULT, CHECKSUM(CONVERT(VARCHAR(256), REPLACE(LTRIM(RTRIM(@DESCRIPTIONRESULT)), '  ', ' ')) COLLATE Latin1_General_CI_AI))   "+
            "  END "+
            "ELSE "+
            "    BEGIN "+
            " PRINT 'UPDATE' " +
      " :updateOperation    "+
            " END ";

    /**
     * Fetches the next row before the loop condition is tested again, then frees the cursor.
     */
    public static final String CLOSE_CURSOR= "          FETCH NEXT FROM phonebookCursor INTO @MESSAGE,@NAME,@COMPANY,@LABEL,@PHONEBOOK,@TELNUMBER,@COUNTRYCODE,@AREACODE,@TELNO,@PHONEBOOKID "+
            "    END "+
            "CLOSE phonebookCursor "+
            "DEALLOCATE phonebookCursor ";

    public static final String UPDATE_GROUP_ID = " UPDATE tp "+
" SET GROUPID  = NEWGROUP"+
" from Telnumbers tp "+
" JOIN (SELECT *,(SELECT TOP 1 TELNUMBERSID FROM Telnumbers t WHERE t.DESCCHECKSUM = ts1.DESCCHECKSUM AND t.TYPE !=6  ORDER BY TELNUMBERSID ASC) "+
" AS NEWGROUP "+
" FROM Telnumbers ts1  "+
" WHERE TELNUMBERSID in (SELECT total FROM @resultTable) "+
" ) A ON A.TELNUMBERSID = tp.TELNUMBERSID"+
" ";

    /**
     * Counts rows per resulttype: 1 inserted, 2 updated, 3 deleted. STATUS is 1 only when no
     * resulttype 3 rows exist, otherwise 2.
     */
    public static final String UPDATE_IMPORT_HISTORY = " UPDATE ImportHistory SET INSERTEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 1),  UPDATEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 2),  DELETEDROWCOUNT  = (SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3),   STATUS = CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @resultTable where resulttype = 3) = 0 ) THEN 1 ELSE 2 END " +
            " WHERE IMPORTID = @IMPORTID  ";
    /**
     * Returns one count per resulttype, or no rows if nothing was recorded. The END closes
     * PERMISSION_CHECK's block, and a rejected import returns the single row -1, -1.
     */
    public static final String CLOSE_QUERY = " SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END " +
            " ELSE " +
            " SELECT -1 AS TOTAL, -1 AS resulttype  ";
}
//@formatter:on
