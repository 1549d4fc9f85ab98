/*
 * Supplies the text of a T-SQL batch, without running it, that decides whether an engine may start
 * a run and, when it may, claims the run by updating its EngineRunning row. The caller binds three
 * positional parameters in order: engine id, server name and current date-time. Every path returns
 * one row of result, LASTDATETIME, OLDSERVER and DURATION. The branches that return 0 leave
 * EngineRunning unchanged, and the others update STARTDATETIME and STATUS. The branch is picked
 * first by the row's STATUS (3, then 2) and then by whether the stored SERVER equals the caller's.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.ISchedulerRepository;

import org.springframework.stereotype.Repository;

/**
 * Holds no state, and the batch is one constant string built from literals, so every call returns
 * equal text.
 */
@Repository
public class SchedulerRepository implements ISchedulerRepository {

    @Override
    public String getQueryWithStartDateTime() {
        // The stale window, in seconds, is the largest of three millisecond values divided by
        // 1000: the biggest EXECUTIONDURATION among the ten newest EngineRunTime rows with TYPE1 =
        // 2 and TYPE2 = 0, five minutes, and twice FREQUENCY minutes. Example: FREQUENCY 10 and a
        // largest recent duration of 90000 give max(90000, 300000, 1200000) = 1200000, which is
        // 1200 seconds. With STATUS 1, FREQUENCY 15 and STARTDATETIME 10:00, the stored server may
        // claim at 10:15, while another server must wait until 10:20, gets result 20 and becomes
        // the stored server.
        return "DECLARE @engineId tinyint; " +
                "DECLARE @server nvarchar(50); " +
                "DECLARE @oldserver nvarchar(50) " +
                "DECLARE @status tinyint; " +
                "DECLARE @oldstatus tinyint; " +
                "DECLARE @dateNow datetime; " +
                "DECLARE @maxExecutionDuration bigint; " +
                "DECLARE @frequency  bigint;  " +
                "DECLARE @lastExecutionDuration bigint; " +
                "DECLARE @lastDateTime datetime; " +
                "SELECT @engineId = ?, @server = ?, @dateNow = ?; " +
                "SELECT TOP 1 @lastDateTime = STARTDATETIME, @oldserver = SERVER,@frequency=FREQUENCY FROM EngineRunning WHERE ENGINEID = @engineId " +
                "SELECT TOP 1 @lastExecutionDuration= EXECUTIONDURATION FROM EngineRunTime WHERE TYPE1=@engineId AND TYPE2 = 0 ORDER BY DATETIME DESC " +
                "SET @oldserver = (SELECT TOP 1 SERVER FROM EngineRunning WHERE ENGINEID = @engineId)  " +
                "IF ( 3 = (SELECT TOP 1 STATUS FROM EngineRunning WHERE ENGINEID = @engineId) ) " +
                "BEGIN " +
                "SELECT TOP 1 " +
                "@maxExecutionDuration = (SELECT MAX(val) FROM (values(EXECUTIONDURATION),(60000*5),(@frequency*60000*2)) X(val) ) / 1000 " +
                "FROM ( " +
                "SELECT TOP 10 " +
                "EXECUTIONDURATION, " +
                "DATETIME  " +
                "FROM EngineRunTime " +
                "WHERE TYPE1 = 2 AND TYPE2 = 0  " +
                "ORDER BY DATETIME DESC" +
                ") AS tab  " +
                "ORDER BY tab.EXECUTIONDURATION DESC  " +
                "IF (GETDATE() < DATEADD(SECOND, @maxExecutionDuration , @lastDateTime)) " +
                "BEGIN  " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER, 0 AS DURATION;  " +
                "END " +
                "ELSE  " +
                "BEGIN  " +
                "SELECT -1 AS result, @lastDateTime AS LASTDATETIME , @oldserver as OLDSERVER , 0 AS DURATION; " +
                "UPDATE EngineRunning SET STARTDATETIME = CONVERT(datetime, @dateNow), STATUS =  0 WHERE ENGINEID = @engineId " +
                " END " +
                "END " +
                " ELSE IF (2 = (SELECT TOP 1 STATUS FROM EngineRunning WHERE ENGINEID = @engineId) )" +
                "BEGIN " +
                "SELECT TOP 1 " +
                "@maxExecutionDuration = (SELECT MAX(val) FROM (values(EXECUTIONDURATION),(60000*5),(@frequency*60000*2)) X(val) ) /1000 " +
                "FROM ( " +
                "SELECT TOP 10 " +
                "EXECUTIONDURATION, " +
                "DATETIME FROM EngineRunTime " +
                "WHERE TYPE1 = 2 AND TYPE2 = 0 " +
                "ORDER BY DATETIME DESC " +
                ") AS tab " +
                "ORDER BY tab.EXECUTIONDURATION DESC " +
                "IF (GETDATE() < DATEADD(SECOND, @maxExecutionDuration , @lastDateTime)) " +
                "BEGIN " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver as OLDSERVER, 0 AS DURATION; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SELECT (SELECT TOP 1 FREQUENCY FROM EngineRunning WHERE ENGINEID = @engineId) AS result, @lastDateTime AS LASTDATETIME , @oldserver AS OLDSERVER , 0 AS DURATION; " +
                "UPDATE EngineRunning SET STARTDATETIME = CONVERT(datetime, @dateNow), STATUS =  2, SERVER=@server WHERE ENGINEID = @engineId " +
                "END " +
                "END " +
                "ELSE IF (@server = (SELECT TOP 1 Server FROM EngineRunning WHERE ENGINEID = @engineId) ) " +
                "BEGIN " +
                "SELECT TOP 1 @status = Status FROM EngineRunning WHERE ENGINEID = @engineId; " +
                "IF (@status != 1) " +
                "BEGIN " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER,@lastExecutionDuration AS DURATION; " +
                "END " +
                "ELSE IF (CONVERT(DATETIME, @dateNow) >= (SELECT TOP 1 DATEADD(MINUTE, Frequency, STARTDATETIME) FROM EngineRunning WHERE ENGINEID = @engineId ORDER BY STARTDATETIME DESC) ) " +
                "BEGIN " +
                "SELECT TOP 1 Frequency AS result,@lastDateTime as  LASTDATETIME , @oldserver as OLDSERVER,@lastExecutionDuration AS DURATION FROM EngineRunning WHERE ENGINEID = @engineId ORDER BY STARTDATETIME DESC; " +
                "UPDATE EngineRunning SET STARTDATETIME = CONVERT(datetime, @dateNow), STATUS = 2 WHERE ENGINEID = @engineId AND Server = @server; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER, @lastExecutionDuration AS DURATION; " +
                "END " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SELECT TOP 1 @status = Status FROM EngineRunning WHERE ENGINEID = @engineId; " +
                "IF (@status != 1) " +
                "BEGIN " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER,@lastExecutionDuration AS DURATION; " +
                "END " +
                "ELSE IF (CONVERT(DATETIME, @dateNow) >= (SELECT TOP 1 DATEADD(MINUTE, FREQUENCY + 5, STARTDATETIME) FROM EngineRunning WHERE ENGINEID = @engineId ORDER BY STARTDATETIME DESC) ) " +
                "BEGIN " +
                "SELECT TOP 1 FREQUENCY + 5 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER, @lastExecutionDuration AS DURATION FROM EngineRunning " +
                "WHERE ENGINEID = @engineId ORDER BY STARTDATETIME DESC " +
                "UPDATE EngineRunning SET STARTDATETIME = CONVERT(DATETIME, @dateNow), STATUS = 2, Server = @server WHERE ENGINEID = @engineId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SELECT 0 AS result, @lastDateTime AS  LASTDATETIME , @oldserver AS OLDSERVER, @lastExecutionDuration AS DURATION; " +
                "END " +
                "END ";
    }
}
