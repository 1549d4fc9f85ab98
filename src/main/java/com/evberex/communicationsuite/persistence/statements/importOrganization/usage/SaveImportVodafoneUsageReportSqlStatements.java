/*
 * Holds T-SQL fragments that, joined in the order DECLARES, SETS, PERMISSION_CHECK, CURSOR, END,
 * copy every usage column of the pending TemporaryVodafoneUsageReport rows for one import into the
 * matching Lines rows. Here each staging row carries all usage columns at once, so one set-based
 * UPDATE does the work instead of a per-row loop. Results go to the same @resultTable and the same
 * summary query as the per-row batch.
 */
package com.evberex.communicationsuite.persistence.statements.importOrganization.usage;

public class SaveImportVodafoneUsageReportSqlStatements {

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

    /**
     * Besides the 15-minute window, the batch runs only when at least one staging row of this
     * import has IMPORTSTATUS 1. Otherwise END's ELSE returns (-1, -1), so an import with no
     * pending rows can be told apart from one whose rows matched no Lines.
     */
    public static final String PERMISSION_CHECK = " DECLARE @resultTable TABLE (ID INT IDENTITY (1, 1) primary key, total BIGINT ,resulttype BIGINT, priorityType BIGINT,importrowid BIGINT) " +
            " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=@IMPORTID),DATEADD(MINUTE,-15,GETDATE()))<0 "+
            " AND EXISTS(SELECT * FROM TemporaryVodafoneUsageReport WHERE IMPORTID=@IMPORTID AND IMPORTSTATUS=1) "+
            " BEGIN   ";

    public static final String CURSOR = "UPDATE l" +
            " SET l.INTERNALVOICE=t.INTERNALVOICEASFORMAT," +
            " l.INNETWORKVOICE=t.INNETWORKVOICEASFORMAT," +
            " l.CROSSNETWORKVOICE=t.CROSSNETWORKVOICEASFORMAT," +
            " l.FIXEDVOICE=t.FIXEDVOICEASFORMAT," +
            " l.ROAMINGOUTGOING=t.ROAMINGOUTGOINGASFORMAT," +
            " l.ROAMINGINCOMING=t.ROAMINGINCOMINGASFORMAT," +
            " l.INTERNATIONALVOICE=t.INTERNATIONALVOICEASFORMAT," +
            " l.INNETWORKSMS=t.INNETWORKSMSASFORMAT," +
            " l.CROSSNETWORKSMS=t.CROSSNETWORKSMSASFORMAT," +
            " l.FIXEDSMS=t.FIXEDSMSASFORMAT," +
            " l.ROAMINGSMS=t.ROAMINGSMSASFORMAT," +
            " l.INTERNATIONALSMS=t.INTERNATIONALSMSASFORMAT," +
            " l.DOMESTICINTERNET=t.DOMESTICINTERNETASFORMAT," +
            " l.ROAMINGINTERNET=t.ROAMINGINTERNETASFORMAT" +
            " OUTPUT inserted.ID, 1, 1, t.IMPORTROWID into @resultTable (total, resulttype, priorityType, importrowid)" +
            " FROM Lines l" +
            " JOIN TemporaryVodafoneUsageReport t ON t.GSMNO=l.GSMNO AND t.BILLASFORMAT=l.BILLDATE AND t.IMPORTSTATUS=1 AND t.IMPORTID=@IMPORTID" +
            " WHERE IMPORTID=@IMPORTID AND IMPORTSTATUS=1 ";

    public static final String END =        "  SELECT COUNT(*) AS TOTAL,resulttype FROM @resultTable GROUP BY resulttype END ELSE BEGIN SELECT -1 AS TOTAL, -1 AS resulttype  END ";
}
