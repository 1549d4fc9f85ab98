/*
 * Holds T-SQL fragments that, joined in the order DECLARES, SETS, PERMISSION_CHECK, CURSOR, END,
 * form one batch. The batch copies usage amounts from pending temporaryUsageReport rows of a
 * single import into matching Lines rows. It takes the named parameters :importId and :userId,
 * reads the import's settings from ImportHistory, and records every updated Lines row in
 * @resultTable. The IF ... BEGIN opened in PERMISSION_CHECK is closed only by END, so neither
 * fragment works without the other.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.usage;

public class SaveImportUsageReportSqlStatements {

    public static final String DECLARES = " DECLARE @IMPORTROWID BIGINT, " +
            " @IMPORTID BIGINT, " +
            " @COMPANYID BIGINT, " +
            " @GSMNO NVARCHAR(40), " +
            " @USAGETYPE NVARCHAR(400), " +
            " @USAGETYPEASINT BIGINT, " +
            " @USAGEAMOUNTASFORMAT FLOAT, " +
            " @BILLASFORMAT DATE, " +
            " @RESULT NVARCHAR(400), " +
            " @MOD bigint, " +
            " @INDEXCOLUMN bigint, " +
            " @UPDATERUSERID bigint, " +
            " @JOBID bigint ";

    public static final String SETS = " SET @IMPORTID = :importId SET @MOD = (SELECT MOD FROM ImportHistory WHERE IMPORTID = @IMPORTID) SET @INDEXCOLUMN = (SELECT INDEXCOLUMN FROM ImportHistory WHERE IMPORTID = @IMPORTID) SET @JOBID = (SELECT AUTOUPDATEJOBID FROM ImportHistory WHERE IMPORTID = @IMPORTID) SET @UPDATERUSERID = :userId ";

    // Only imports created within the last 15 minutes are processed
    public static final String PERMISSION_CHECK = " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
            " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 "+
            "  BEGIN   ";
    public static final String CURSOR = " DECLARE db_cursor CURSOR FOR " +
            " SELECT IMPORTROWID,COMPANYID,GSMNO,USAGETYPE,USAGETYPEASINT, USAGEAMOUNTASFORMAT,BILLASFORMAT,RESULT,IMPORTID FROM temporaryUsageReport WHERE IMPORTSTATUS = 1 AND IMPORTID = @IMPORTID " +
            "  OPEN db_cursor " +
            "  FETCH NEXT FROM db_cursor INTO @IMPORTROWID,@COMPANYID,@GSMNO,@USAGETYPE,@USAGETYPEASINT,@USAGEAMOUNTASFORMAT,@BILLASFORMAT,@RESULT,@IMPORTID " +
            " WHILE @@FETCH_STATUS = 0 " +
            "  BEGIN " +

            "    IF (@USAGETYPEASINT = 12) " +
            "  UPDATE Lines " +
            " set  CROSSNETWORKVOICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 22) " +
            "  UPDATE Lines " +
            " set  CROSSNETWORKSMS = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 2) " +
            "  UPDATE Lines " +
            " set  SPECIALSERVICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 13) " +
            "  UPDATE Lines " +
            " set  FIXEDVOICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 23) " +
            "  UPDATE Lines " +
            " set  FIXEDSMS = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 11) " +
            "  UPDATE Lines " +
            " set  INNETWORKVOICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 1) " +
            "  UPDATE Lines " +
            " set  INTERNALVOICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +


            "    IF (@USAGETYPEASINT = 21) " +
            "  UPDATE Lines " +
            " set  INNETWORKSMS = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 54) " +
            "  UPDATE Lines " +
            " set  ROAMINGINTERNET = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 42) " +
            "  UPDATE Lines " +
            " set  INTERNATIONALSMS = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 53) " +
            "  UPDATE Lines " +
            " set  ROAMINGSMS = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 52) " +
            "  UPDATE Lines " +
            " set  ROAMINGINCOMING = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 51) " +
            "  UPDATE Lines " +
            " set  ROAMINGOUTGOING = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 41) " +
            "  UPDATE Lines " +
            " set  INTERNATIONALVOICE = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "    IF (@USAGETYPEASINT = 31) " +
            "  UPDATE Lines " +
            " set  DOMESTICINTERNET = @USAGEAMOUNTASFORMAT OUTPUT inserted.ID, 1,1,@IMPORTROWID into @resultTable (total, resulttype,priorityType,importrowid) WHERE GSMNO = @GSMNO AND BILLDATE = @BILLASFORMAT " +

            "           FETCH NEXT FROM db_cursor INTO  @IMPORTROWID,@COMPANYID,@GSMNO,@USAGETYPE,@USAGETYPEASINT,@USAGEAMOUNTASFORMAT,@BILLASFORMAT,@RESULT,@IMPORTID " +
            "  END " +


            " CLOSE db_cursor " +
            "  DEALLOCATE db_cursor  ";

    public static final String END =        "  SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype  END ";
}
