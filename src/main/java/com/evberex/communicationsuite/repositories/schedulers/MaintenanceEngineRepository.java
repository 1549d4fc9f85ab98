/*
 * Runs database maintenance as raw T-SQL through a Spring JdbcTemplate, with no parameters and no
 * result read back. runMaintenanceJobs sends one large batch that expires stale imports, executes
 * queued BatchUpdates rows unless an import is in progress, then executes UpdateJobs whose
 * schedule matches the current minute and records each such run as a new, already-completed
 * BatchUpdates row. markDuplicateEntriesCompleted closes surplus pending BatchUpdates rows for two
 * named calls, which takes them out of the pending set that runMaintenanceJobs reads. The two
 * methods share only the BatchUpdates table, and nothing here fixes the order in which they are
 * called.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IMaintenanceEngineRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Repository that runs the pending batch updates and scheduled update jobs directly in the database.
 */
@Repository
public class MaintenanceEngineRepository  implements IMaintenanceEngineRepository, LoggerSupport {

    /**
     * The only state the class holds; it is assigned only by the constructor, and both methods run
     * their SQL through it.
     */
    private JdbcTemplate jdbcTemplate;

    /***
     * Constructor
     * @param jdbcTemplate the jdbc template
     */
    public MaintenanceEngineRepository(final JdbcTemplate jdbcTemplate) {
        // Spring passes the template in through this single constructor when it creates the
        // repository bean. A null argument is stored as it is and would fail only when a method
        // first runs a query.
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void runMaintenanceJobs() {
        // Each batch row runs in its own transaction. UPDATEQUERYSTRING is split on every ';' and
        // each piece goes to sp_executesql, so a ';' may appear only as a separator between
        // complete statements. A failing piece is caught and sets @existError, the remaining
        // pieces still run, and the transaction is then committed. ROWCOUNTS sums @@ROWCOUNT over
        // the pieces. DURATION is the elapsed milliseconds on success, or -1 on any error or an
        // empty query string. Each step appends to LOG after ' --> ', tagged with the session,
        // request and a per-run GUID. If even the outer-catch update fails, BREAK ends the loop
        // and the later rows stay pending.
        String queryStr = "DECLARE @StartTime DATETIME, @EndTime DATETIME, @Duration INT " +

                // Mark imports older than 25 minutes without a status as failed
                "UPDATE ImportHistory SET STATUS = 4 WHERE CREATEDATETIME < (DATEADD(MINUTE,-25, GETDATE())) AND (STATUS IS NULL) " +

                // Check for ongoing imports
                "DECLARE @noOngoingImport bit = IIF((SELECT COUNT(*) FROM ImportHistory WHERE STATUS IS NULL AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 25) = 0, 1, 0) " +


                // Select batch updates
                "DECLARE @batchUpdates TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), TABLEID INT, USERID INT, [REQUESTDATETIME] DATETIME,[COMPLETEDATETIME] DATETIME,[REQUESTSOURCE] NVARCHAR(150),[UPDATEQUERYSTRING] NVARCHAR(MAX),[UPDATEID] SMALLINT, [DURATION] INT); " +
                "INSERT INTO @batchUpdates(TABLEID, USERID, REQUESTDATETIME, COMPLETEDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING, UPDATEID, DURATION) " +
                "(SELECT * FROM (SELECT DISTINCT TOP 100 ID, USERID, REQUESTDATETIME, COMPLETEDATETIME, REQUESTSOURCE, CAST(UPDATEQUERYSTRING AS NVARCHAR(MAX)) UPDATEQUERYSTRING, UPDATEID, DURATION FROM BatchUpdates WHERE (COMPLETEDATETIME IS NULL OR COMPLETEDATETIME = '') ORDER BY REQUESTDATETIME ) a); " +
                "DECLARE @rowsToProcess INT = @@ROWCOUNT " +
                "DECLARE @currentRow INT = 0 " +
                "DECLARE @Placeholder NVARCHAR(MAX) = '' " +
                "DECLARE @query NVARCHAR(MAX) = '' " +
                "DECLARE @count_affected BIGINT = 0 " +
                "DECLARE @existError BIGINT = 0 " +

                "DECLARE @SessionID INT = @@SPID; " +
                "DECLARE @RequestID INT = ( " +
                "    SELECT TOP 1 request_id " +
                "     FROM sys.dm_exec_requests " +
                "     WHERE session_id = @@SPID " +
                "); " +
                "DECLARE @RunID UNIQUEIDENTIFIER = NEWID();" +
                "WHILE @noOngoingImport = 1 AND @currentRow < @rowsToProcess BEGIN " +
                "SET @Placeholder = '' " +
                "SET @count_affected = 0 " +
                "SET @currentRow = @currentRow + 1 " +
                "SET @StartTime = GETDATE() " +
                "SET @existError = 0 " +
                "SET @Placeholder = (SELECT UPDATEQUERYSTRING FROM @batchUpdates WHERE ID=@currentRow) " +



                "UPDATE BatchUpdates " +
                "     SET LOG = CONCAT( " +
                "            ISNULL(LOG + ' --> ', ''), " +
                "            '[SPID=', @SessionID, '][REQ=', @RequestID, '][RUN=', @RunID, '] ', " +
                "            'START PROCESSING ROW @ ', CONVERT(varchar(30), GETDATE(), 120)) " +
                "    WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +

                "BEGIN TRY " +
                    "UPDATE BatchUpdates " +
                    "         SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), 'BEGIN TRANSACTION') " +
                    "        WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                    "BEGIN TRANSACTION " +

                "UPDATE BatchUpdates " +
                        "         SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), 'CURSOR INITIATED (STRING_SPLIT)') " +
                        "        WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                "DECLARE exec_cursor CURSOR FOR " +
                "    SELECT value FROM STRING_SPLIT(@Placeholder, ';'); " +
                "   OPEN exec_cursor; " +

                "FETCH NEXT FROM exec_cursor INTO   " +
                "   @query; " +

                "WHILE @@FETCH_STATUS = 0   " +
                "             BEGIN " +
                        "UPDATE BatchUpdates " +
                        "            SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                              'EXECUTING: ', LEFT(@query, 200)) " +
                        "            WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +



                    "    BEGIN TRY " +
                "      EXEC sp_executesql @query " +
                    "      SET @count_affected = @count_affected + @@ROWCOUNT " +
                        "UPDATE BatchUpdates " +
                        "                SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                                  'SUBQUERY SUCCESS, ROWCOUNT=', @count_affected) " +
                        "                WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                    "    END TRY " +
                    "    BEGIN CATCH " +
                    "           SET @existError = 1   " +

                        "UPDATE BatchUpdates " +
                        "                SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                                  'SUBQUERY FAILED: ', ERROR_MESSAGE()) " +
                        "                WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                    "    END CATCH " +

                "                FETCH NEXT FROM exec_cursor INTO   " +
                "   @query; " +
                "            END; " +
                "CLOSE exec_cursor; " +
                "DEALLOCATE exec_cursor; " +

                        "UPDATE BatchUpdates " +
                        "         SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), 'COMMIT TRAN') " +
                        "        WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                    "COMMIT TRANSACTION " +

                "SELECT @EndTime = GETDATE() " +
                "SET @Duration = (SELECT DATEDIFF(MS, @StartTime, @EndTime))  " +
                "IF @existError = 0  " +

                    "     BEGIN         " +
                        "UPDATE BatchUpdates        " +
                        "SET COMPLETEDATETIME = @EndTime, " +
                        "            DURATION         = CASE WHEN @Placeholder = '' THEN -1 ELSE @Duration END, " +
                        "            ROWCOUNTS        = @count_affected, " +
                        "            LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                              'COMPLETED SUCCESSFULLY IN ', @Duration, ' ms') " +
                        "        WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow) " +
                    "   END " +
                "   ELSE " +
                "   BEGIN " +
                "    UPDATE BatchUpdates    " +
                "    SET COMPLETEDATETIME = @EndTime, " +
                "   DURATION         = -1, " +
                "   ROWCOUNTS = @count_affected,  " +
                    "    LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                    "                              'COMPLETED WITH ERRORS') " +
                    "   WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow) " +
                "   END " +
                "END TRY " +

                "BEGIN CATCH " +
                "    IF (XACT_STATE()) = -1 " +
                "    ROLLBACK TRANSACTION " +

                         "UPDATE BatchUpdates " +
                        "            SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                              'ROLLBACK TRAN (State -1): ', ERROR_MESSAGE()) " +
                        "            WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                "    IF (XACT_STATE()) = 1  " +
                "    COMMIT TRANSACTION " +

                         "UPDATE BatchUpdates " +
                        "            SET LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                              'COMMIT TRAN (State 1): ', ERROR_MESSAGE()) " +
                        "            WHERE ID = (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow); " +
                "    SELECT @EndTime = GETDATE() " +
                "   BEGIN TRY " +
                                "UPDATE BatchUpdates SET COMPLETEDATETIME = @EndTime, " +
                        "                        DURATION = -1, " +
                        "                        LOG = CONCAT(ISNULL(LOG + ' --> ', ''), " +
                        "                              'OUTER CATCH ERROR: ', ERROR_MESSAGE()) " +
                        "                        WHERE ID= (SELECT TABLEID FROM @batchUpdates WHERE ID = @currentRow) " +
                "   END TRY " +
                "   BEGIN CATCH " +
                "      BREAK    " +
                "   END catch " +
                "END CATCH " +
                "END " +


                // Scheduled update jobs
            "DECLARE @updateJobs TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), TABLEID INT, [STATUS] SMALLINT, [ORDER] SMALLINT, [USERID] BIGINT, [CREATEDATETIME] DATETIME, [JOBNAME] NVARCHAR(150),  " +
                "[QUERYSTRING] NVARCHAR(MAX), [DESCRIPTION] NVARCHAR(MAX),[FREQUENCY] SMALLINT, " +
                "[RUNTYPE] TINYINT, [T1] NVARCHAR(10), [T2] NVARCHAR(10)); " +
            "DECLARE @now DATETIME = GETDATE(); " +
            "INSERT INTO @updateJobs(TABLEID, STATUS, [ORDER], USERID, CREATEDATETIME, JOBNAME, QUERYSTRING, DESCRIPTION, FREQUENCY, RUNTYPE, T1, T2) " +
                "SELECT DISTINCT [ID], [STATUS], [ORDER], [USERID], [CREATEDATETIME], [JOBNAME], CASE WHEN CAST(QUERYSTRING AS NVARCHAR(MAX)) IS NULL THEN '' ELSE CAST(QUERYSTRING AS NVARCHAR(MAX)) END QUERYSTRING, [DESCRIPTION], [FREQUENCY],  " +
                "[RUNTYPE], [T1], [T2] " +
                "FROM (SELECT * " +
                "FROM UpdateJobs " +
                "WHERE UpdateJobs.STATUS = 1 " +
                "AND ((RUNTYPE=1 AND (SELECT FORMAT(@now,'HH:mm')) BETWEEN T1 AND T2 ) OR (RUNTYPE=2 AND NOT (SELECT FORMAT(@now,'HH:mm')) BETWEEN T1 AND T2))) RECORDS ORDER BY [ORDER] " +
            "SET @rowsToProcess = @@ROWCOUNT " +
            "SET @currentRow = 0 " +
            "WHILE @currentRow < @rowsToProcess BEGIN " +
                "SET @Placeholder = '' " +
                "SET @currentRow = @currentRow + 1 " +
                "DECLARE @runType SMALLINT = (SELECT RUNTYPE FROM @updateJobs WHERE ID=@currentRow) " +
                "DECLARE @T1 TIME = CONVERT(TIME, LEFT((SELECT T1 FROM @updateJobs WHERE ID=@currentRow), 5) + ':00', 108) " +
                "DECLARE @T2 TIME = CONVERT(TIME, LEFT((SELECT T2 FROM @updateJobs WHERE ID=@currentRow), 5) + ':00', 108) " +
                "DECLARE @frequency SMALLINT = (SELECT FREQUENCY FROM @updateJobs WHERE ID=@currentRow) " +
                "DECLARE @startT1 TIME = '00:00:00' " +
                "DECLARE @stopT1 TIME = @T1 " +
                "DECLARE @startT2 TIME = @T2 " +
                "DECLARE @stopT2 TIME = '23:59:59' " +
                "DECLARE @tPlusFreq TIME = CASE WHEN @stopT1 > CAST(FORMAT(@now,'HH:mm:ss') AS TIME) THEN @startT1 ELSE @startT2 END " +

                "IF @runType = 1 BEGIN " +
                    "SET @tPlusFreq = @T1 " +
                    "SET @startT1 = @T1 " +
                    "SET @stopT1 = @T2 " +
                    "SET @startT2 = @T1 " +
                    "SET @stopT2 = @T2 " +
                "END " +

                "WHILE (@tPlusFreq >= @startT1 AND @tPlusFreq < @stopT1) OR (@tPlusFreq >= @startT2 AND @tPlusFreq < @stopT2) BEGIN " +
                    "IF (LEFT(@tPlusFreq, 5) = CAST(FORMAT(@now,'HH:mm') AS VARCHAR(5))) " +
                    "BEGIN " +
                        "SET @StartTime = GETDATE() " +
                        "SET @Placeholder = (SELECT QUERYSTRING FROM @updateJobs WHERE ID=@currentRow)  " +
                        "SET @existError = 0    " +
                        "SET @count_affected = 0 " +
                         "BEGIN TRY " +
                         "BEGIN TRANSACTION      " +
                            "DECLARE exec_cursor CURSOR FOR " +
                              "SELECT value FROM STRING_SPLIT(@Placeholder, ';');        " +
                            "OPEN exec_cursor; " +

                            "FETCH NEXT FROM exec_cursor INTO @query;        " +
                            "WHILE @@FETCH_STATUS = 0             " +
                                "BEGIN    " +
                                     "BEGIN TRY                " +
                                    "EXEC sp_executesql @query     " +
                                    "SET @count_affected = @count_affected + @@ROWCOUNT    " +
                                    "END TRY    " +
                                    "BEGIN CATCH     " +
                                    "SET @existError = 1    " +
                                    "END CATCH                " +

                                    "FETCH NEXT FROM exec_cursor INTO @query;            " +
                                "END;        " +
                            "CLOSE exec_cursor; " +
                            "DEALLOCATE exec_cursor; " +
                "        COMMIT TRANSACTION " +

                "        SELECT @EndTime = GETDATE() " +
                "        SET @Duration = (SELECT DATEDIFF(MS, @StartTime, @EndTime))  " +

                "        IF @existError = 0      " +
                "        BEGIN   " +
                "        INSERT INTO [dbo].[BatchUpdates] ([USERID], [REQUESTDATETIME], [COMPLETEDATETIME], [REQUESTSOURCE],  " +
                "                    [UPDATEQUERYSTRING], [UPDATEID], [DURATION],  [ROWCOUNTS]) " +
                "   VALUES (0, @now, @EndTime, (SELECT JOBNAME FROM @updateJobs WHERE ID = @currentRow), @Placeholder, " +
                    "          (SELECT TABLEID FROM @updateJobs WHERE ID = @currentRow), CASE  " +
                    "       WHEN @Placeholder = '' THEN -1 " +
                    "       ELSE @Duration END, @count_affected) " +
                "   END " +
                "   ELSE  " +
                "   INSERT INTO [dbo].[BatchUpdates] ([USERID], [REQUESTDATETIME], [COMPLETEDATETIME], [REQUESTSOURCE],  " +
                "                   [UPDATEQUERYSTRING], [UPDATEID], [DURATION], [ROWCOUNTS]) " +
                    "    VALUES (0, @now, @EndTime, (SELECT JOBNAME FROM @updateJobs WHERE ID = @currentRow), @Placeholder, " +
                    "            (SELECT TABLEID FROM @updateJobs WHERE ID = @currentRow), -1, @count_affected)" +
                "   END TRY  " +

                "    BEGIN CATCH " +
                "        IF (XACT_STATE()) = -1  " +
                "        ROLLBACK TRANSACTION  " +
                    "        IF (XACT_STATE()) = 1      " +
                    "        COMMIT TRANSACTION " +
                        "    SELECT @EndTime = GETDATE() " +
                        "    BEGIN TRY    " +
                        "    INSERT INTO [dbo].[BatchUpdates] ([USERID],[REQUESTDATETIME],[COMPLETEDATETIME],[REQUESTSOURCE],[UPDATEQUERYSTRING],[UPDATEID],[DURATION]) " +
                "VALUES (0, @now, @EndTime, (SELECT JOBNAME FROM @updateJobs WHERE ID=@currentRow), @Placeholder, (SELECT TABLEID FROM @updateJobs WHERE ID=@currentRow), -1) " +
                        "   END TRY    " +
                        "   BEGIN CATCH   " +
                        "       BREAK    " +
                        "   END catch    " +
                    "    END CATCH      " +
                    "    BREAK " +

                "    END    " +
                "ELSE " +
                    "BEGIN    " +
                    "SET @tPlusFreq = IIF(DATEADD(MINUTE, @frequency, @tPlusFreq) > @tPlusFreq, DATEADD(MINUTE, @frequency, @tPlusFreq), IIF(@runType = 1, @T2, @T1)) " +
                "END " +
            "END " +
            "END ";
        // The batch has no parameters, so the debug log holds exactly the text the database
        // receives. In its scheduled phase, jobs with STATUS 1 are chosen by comparing the current
        // 'HH:mm' with T1 and T2 as text: inside the range for RUNTYPE 1, outside it for RUNTYPE
        // 2. They run in [ORDER]. Each run inserts a completed BatchUpdates row with USERID 0,
        // REQUESTSOURCE from JOBNAME and UPDATEID from the job ID, so it never joins the pending
        // set. Errors in a piece show there only as DURATION -1.
        getLogger().debug("QUERY:: {}", queryStr);
        // The returned count is ignored, and errors not caught inside the T-SQL reach the caller
        // as Spring exceptions. A scheduled job fires only when the current minute equals T1 plus
        // a whole multiple of FREQUENCY inside its window. For RUNTYPE 1 with T1 '08:00', T2
        // '10:00' and FREQUENCY 30, the walk visits 08:00, 08:30, 09:00 and 09:30, so a 09:30 pass
        // runs the job, while a 09:15 pass reaches 10:00 and stops. RUNTYPE 2 starts at 00:00 when
        // now is before T1, otherwise at T2. A step that would wrap past midnight, or a FREQUENCY
        // of 0, jumps to T2 or T1, which ends the walk, and a run also ends it.
        jdbcTemplate.update(queryStr);
    }
    @Override
    public void markDuplicateEntriesCompleted(){
        // This is logged before the update runs, and the number of rows actually closed is never
        // logged.
        getLogger().debug("Marking duplicate procedure calls as finished, leaving just one.");
        // A string naming both calls matches the first CASE branch and is grouped with
        // UpdateBillItems. Rows with equal REQUESTDATETIME are numbered in no fixed order by
        // ROW_NUMBER, so which of them stays pending is not determined. Rows that already have a
        // STARTDATETIME are left out of the numbering, so a pending row that duplicates an already
        // started one still counts as its group's first and is kept. The affected-row count
        // returned by update is discarded.
        jdbcTemplate.update("DECLARE @now DATETIME = GETDATE(); " +
                "WITH PendingJobs AS ( " +
                "    SELECT " +
                "                  ID, " +
                "                  UPDATEQUERYSTRING, " +
                "                  REQUESTDATETIME, " +
                "        JobType = CASE " +
                "                      WHEN UPDATEQUERYSTRING LIKE '%UpdateBillItems%' THEN 'UpdateBillItems' " +
                "                      WHEN UPDATEQUERYSTRING LIKE '%UpdateDiscountedItems%' THEN 'UpdateDiscountedItems' " +
                "                      END, " +
                "                  ROW_NUMBER() OVER ( " +
                "                      PARTITION BY " +
                "                      CASE " +
                "                          WHEN UPDATEQUERYSTRING LIKE '%UpdateBillItems%' THEN 'UpdateBillItems' " +
                "                          WHEN UPDATEQUERYSTRING LIKE '%UpdateDiscountedItems%' THEN 'UpdateDiscountedItems' " +
                "                          END " +
                "                      ORDER BY REQUESTDATETIME " +
                "                      ) AS rn " +
                "    FROM BatchUpdates " +
                "    WHERE STARTDATETIME IS NULL AND COMPLETEDATETIME IS NULL " +
                "      AND (UPDATEQUERYSTRING LIKE '%UpdateBillItems%' " +
                "            OR UPDATEQUERYSTRING LIKE '%UpdateDiscountedItems%') " +             ") " +

                "UPDATE b SET " +
                "    STARTDATETIME = @now, " +
                "    COMPLETEDATETIME = @now, " +
                "    DURATION = 0 " +
                "FROM BatchUpdates b " +
                "         JOIN PendingJobs p ON p.ID = b.ID " +
                "WHERE p.rn > 1; ");



    }
}
