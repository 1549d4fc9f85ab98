/*
 * Links recent call notes in NewNotes to the one phone call each was left on, then prepares e-mail
 * queue entries that tell users about those notes. Each of the four engine methods sends one
 * parameterless T-SQL batch through JdbcTemplate. The batch walks candidate notes with a cursor in
 * two passes: first matching calls by the note taker alone, then by the note taker together with
 * the party stored in INTERVIEWED. It writes the link on both sides, adjusts WaitingForCallBack,
 * collects mail rows in a table variable and selects them as CallNoteEntity objects. sendMail
 * takes the fields of one such row, looks up names through NamedParameterJdbcTemplate, fills a
 * ResourceBundle template and inserts an EmailQueueEntity through IExportReportRepository.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallNoteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean, and callers reach it through
 * ICallNoteRepository. Every method works against the same SQL Server database through the two
 * injected JDBC templates, and no method keeps state between calls.
 */
@Repository
public class CallNoteRepository implements ICallNoteRepository, LoggerSupport {
    /**
     * Used only by sendMail. Its three lookups bind :unitId, :noteTakerId and :interviewed by name
     * instead of building the values into the SQL text.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Runs the four engine batches. Each batch goes out as a single statement string, and only the
     * rows of its final SELECT are mapped.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Builds the mail body from a Mail object in the branch of sendMail that has no callback
     * request. The callback branch fills its bundle template itself and does not use this utility.
     */
    private MailUtility mailUtility;
    /**
     * Receives the finished EmailQueueEntity. sendMail only inserts a queue row through it and
     * sends nothing itself.
     */
    private IExportReportRepository exportReportRepository;

    @Override
    public List<CallNoteEntity> runEngine() {
        // Pass one selects notes with DIRECTION -1 or NULL that were left later than one day
        // before the start time of engine 3 in EngineRunning, and that are alone in their unit. A
        // call qualifies when its NOTEID is 0 or NULL, its user is the note taker (either end for
        // internal calls), and the leave time lies between one minute before the call's start and
        // five minutes after its end. A call from 10:00 to 10:12 therefore accepts a note left at
        // 10:15 but not one left at 10:18. A link is made only when exactly one call qualifies.
        String query = "DECLARE @startNoteTime datetime; " +
                "DECLARE @noteId bigint; " +
                "DECLARE @noteTakerId bigint; " +
                "DECLARE @noteLeaveTime datetime; " +
                "DECLARE @tableName nvarchar(50); " +
                "DECLARE @callId bigint; " +
                "DECLARE @interviewed bigint; " +
                "DECLARE @setInterviewed bigint; " +
                "DECLARE @unitId bigint; " +
                "DECLARE @flag bigint; " +
                "DECLARE @startDateTime datetime; " +
                "DECLARE @callType tinyint; " +
                "DECLARE @id2 bigint; " +
                "DECLARE @viewerID2 bigint; " +
                "DECLARE @notes2 nvarchar(3000); " +
                "DECLARE @callBackReques2 int; " +
                "DECLARE @callBackTime2 datetime; " +
                "DECLARE @noteLeaveTime2 datetime; " +
                "DECLARE @header2 nvarchar(200); " +
                "DECLARE @unitType2 int; " +
                "SELECT @startNoteTime = STARTDATETIME FROM EngineRunning WHERE  ENGINEID = 3 " +
                "DECLARE @TemporaryForMail TABLE " +
                " ( " +
                "unitId bigint, " +
                "viewerID bigint, " +
                "interviewed bigint, " +
                "note NVARCHAR(3000), " +
                "header NVARCHAR(200), " +
                "callBackRequest int, " +
                "callBackTime datetime, " +
                "noteLeaveTime datetime " +
                ") " +
                "DECLARE MyCursor CURSOR FOR " +
                "SELECT NOTEID, NOTETAKERID, NOTELEAVETIME " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp " +
                "INSERT INTO @tmp " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp " +
                "SELECT @tableName = CASE WHEN flag = 2 THEN 'Incomingcalls' WHEN flag = 1 THEN 'Outgoingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID = @callId, CALLDATE = @startDateTime, DIRECTION = @flag WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "DECLARE MyCursor CURSOR " +
                "FOR " +
                "/*Intervied */ " +
                "   SELECT NOTEID, NOTETAKERID, NOTELEAVETIME, INTERVIEWED " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(INTERVIEWED IS NULL OR INTERVIEWED != 0) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp2 TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp2 " +
                "INSERT INTO @tmp2 " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp2) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp2)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp2 " +
                "SELECT @tableName = CASE WHEN flag = 1 THEN 'Outgoingcalls' WHEN flag = 2 THEN 'Incomingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp2 " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, DIRECTION=@flag, INTERVIEWED=@interviewed WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag, INTERVIEWED=@interviewed  WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "SELECT * FROM @TemporaryForMail ";
        // The batch has no bind parameters, so the traced text is exactly what the server runs.
        // Every value it uses is read from tables or the server clock inside the batch.
        getLogger().trace("QUERY:: " + query);
        // Maps each @TemporaryForMail row. getLong and getInt turn SQL NULL into 0, so a missing
        // unit, viewer or interviewed party arrives as 0 rather than null. The two datetime
        // columns come back as the driver's string form of the value, or null when the column is
        // null.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> CallNoteEntity.builder()
                .unitId(resultSet.getLong("unitId"))
                .viewerID(resultSet.getLong("viewerID"))
                .interviewed(resultSet.getLong("interviewed"))
                .note(resultSet.getString("note"))
                .header(resultSet.getString("header"))
                .callBackRequest(resultSet.getInt("callBackRequest"))
                .callBackTime(resultSet.getString("callBackTime"))
                .noteLeaveTime(resultSet.getString("noteLeaveTime"))
                .build());
    }

    /**
     * Performs the same two-pass linking and returns the same rows as runEngine, but pass one also
     * skips notes left within the last five minutes by the server's GETDATE. In a run at 10:20, a
     * note left at 10:16 waits for a later run, while one left at 10:14 is processed. Pass two has
     * no such cutoff. A recent note with an INTERVIEWED value can therefore still be linked in the
     * same run through its GROUPID match.
     */
    @Override
    public List<CallNoteEntity> runEngineBefore5Min() {
        // If EngineRunning has no row for ENGINEID 3, @startNoteTime stays NULL, every DATEADD on
        // it yields NULL, and both cursors come back empty. The unit filter counts DIRECTION -1
        // notes of the same UNITID within five minutes either side. Two such notes at 10:00 and
        // 10:04 each count 2, so neither is processed. A note with NULL UNITID never counts as 1,
        // since NULL = NULL is not true. When a note is linked, its UNITID is kept if it is above
        // 0; a zero, negative or NULL value is replaced by the call's USERID.
        String query = "DECLARE @startNoteTime datetime; " +
                "DECLARE @noteId bigint; " +
                "DECLARE @noteTakerId bigint; " +
                "DECLARE @noteLeaveTime datetime; " +
                "DECLARE @tableName nvarchar(50); " +
                "DECLARE @callId bigint; " +
                "DECLARE @interviewed bigint; " +
                "DECLARE @setInterviewed bigint; " +
                "DECLARE @unitId bigint; " +
                "DECLARE @flag bigint; " +
                "DECLARE @startDateTime datetime; " +
                "DECLARE @callType tinyint; " +
                "DECLARE @id2 bigint; " +
                "DECLARE @viewerID2 bigint; " +
                "DECLARE @notes2 nvarchar(3000); " +
                "DECLARE @callBackReques2 int; " +
                "DECLARE @callBackTime2 datetime; " +
                "DECLARE @noteLeaveTime2 datetime; " +
                "DECLARE @header2 nvarchar(200); " +
                "DECLARE @unitType2 int; " +
                "SELECT @startNoteTime = STARTDATETIME FROM EngineRunning WHERE  ENGINEID = 3 " +
                "DECLARE @TemporaryForMail TABLE " +
                " ( " +
                "unitId bigint, " +
                "viewerID bigint, " +
                "interviewed bigint, " +
                "note NVARCHAR(3000), " +
                "header NVARCHAR(200), " +
                "callBackRequest int, " +
                "callBackTime datetime, " +
                "noteLeaveTime datetime " +
                ") " +
                "DECLARE MyCursor CURSOR FOR " +
                "SELECT NOTEID, NOTETAKERID, NOTELEAVETIME " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "NOTELEAVETIME < DATEADD(MINUTE, -5, GETDATE()) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp " +
                "INSERT INTO @tmp " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp " +
                "SELECT @tableName = CASE WHEN flag = 2 THEN 'Incomingcalls' WHEN flag = 1 THEN 'Outgoingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID = @callId, CALLDATE = " +
                "@startDateTime, DIRECTION = @flag WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "DECLARE MyCursor CURSOR " +
                "FOR " +
                "/*Intervied */ " +
                "   SELECT NOTEID, NOTETAKERID, NOTELEAVETIME, INTERVIEWED " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(INTERVIEWED IS NULL OR INTERVIEWED != 0) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp2 TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp2 " +
                "INSERT INTO @tmp2 " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp2) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp2)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp2 " +
                "SELECT @tableName = CASE WHEN flag = 1 THEN 'Outgoingcalls' WHEN flag = 2 THEN 'Incomingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp2 " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, DIRECTION=@flag, INTERVIEWED=@interviewed WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag, INTERVIEWED=@interviewed  WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor;" +
                "SELECT * FROM @TemporaryForMail ";
        // As in the other engine methods, the traced batch contains every literal it uses, so it
        // can be replayed as is for inspection.
        getLogger().trace("QUERY:: " + query);
        // SELECT * FROM @TemporaryForMail has no ORDER BY, so callers cannot rely on the list
        // order matching the cursor order.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> CallNoteEntity.builder()
                .unitId(resultSet.getLong("unitId"))
                .viewerID(resultSet.getLong("viewerID"))
                .interviewed(resultSet.getLong("interviewed"))
                .note(resultSet.getString("note"))
                .header(resultSet.getString("header"))
                .callBackRequest(resultSet.getInt("callBackRequest"))
                .callBackTime(resultSet.getString("callBackTime"))
                .noteLeaveTime(resultSet.getString("noteLeaveTime"))
                .build());
    }

    /**
     * Links notes that have several candidate calls by choosing the one with answer code 10. In
     * pass one a call remains a candidate only when more than one call qualifies and its
     * ANSWERCODE is 10. The link is made only if exactly one such call is left. With two matching
     * calls of which one has code 10, the note is linked to that call. With a single matching call
     * nothing happens in this pass, and with two code-10 calls the note is skipped. Pass two is
     * the same as in runEngine and does not look at answer codes.
     */
    @Override
    public List<CallNoteEntity> runEngineForAnswerCode() {
        // @tmp carries an extra ANSWERCODE column so the outer WHERE ANSWERCODE = 10 can filter
        // it; @tmp2 keeps the seven-column shape. A table variable declared inside the WHILE body
        // exists once for the whole batch. The DELETE at the top of each iteration is therefore
        // what clears the previous note's candidates. MyCursor is deallocated before pass two
        // declares it again under the same name, because declaring a cursor name that still exists
        // fails.
        String query = "DECLARE @startNoteTime datetime; " +
                "DECLARE @noteId bigint; " +
                "DECLARE @noteTakerId bigint; " +
                "DECLARE @noteLeaveTime datetime; " +
                "DECLARE @tableName nvarchar(50); " +
                "DECLARE @callId bigint; " +
                "DECLARE @interviewed bigint; " +
                "DECLARE @setInterviewed bigint; " +
                "DECLARE @unitId bigint; " +
                "DECLARE @flag bigint; " +
                "DECLARE @startDateTime datetime; " +
                "DECLARE @callType tinyint; " +
                "DECLARE @id2 bigint; " +
                "DECLARE @viewerID2 bigint; " +
                "DECLARE @notes2 nvarchar(3000); " +
                "DECLARE @callBackReques2 int; " +
                "DECLARE @callBackTime2 datetime; " +
                "DECLARE @noteLeaveTime2 datetime; " +
                "DECLARE @header2 nvarchar(200); " +
                "DECLARE @unitType2 int; " +
                "SELECT @startNoteTime = STARTDATETIME FROM EngineRunning WHERE  ENGINEID = 3 " +
                "DECLARE @TemporaryForMail TABLE " +
                " ( " +
                "unitId bigint, " +
                "viewerID bigint, " +
                "interviewed bigint, " +
                "note NVARCHAR(3000), " +
                "header NVARCHAR(200), " +
                "callBackRequest int, " +
                "callBackTime datetime, " +
                "noteLeaveTime datetime " +
                ") " +
                "DECLARE MyCursor CURSOR FOR " +
                "SELECT NOTEID, NOTETAKERID, NOTELEAVETIME " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint, " +
                "ANSWERCODE int " +
                ")" +
                "DELETE FROM @tmp " +
                "INSERT INTO @tmp " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID, ANSWERCODE FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS t1 " +
                "WHERE " +
                "(1 < (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID, ANSWERCODE FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS s)" +
                "))" +
                " AS r " +
                " WHERE ANSWERCODE = 10 " +
                "if exists(SELECT * FROM @tmp) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp " +
                "SELECT @tableName = CASE WHEN flag = 2 THEN 'Incomingcalls' WHEN flag = 1 THEN 'Outgoingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID = @callId, CALLDATE = @startDateTime, DIRECTION = @flag WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "DECLARE MyCursor CURSOR " +
                "FOR " +
                "/*Intervied */ " +
                "   SELECT NOTEID, NOTETAKERID, NOTELEAVETIME, INTERVIEWED " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(INTERVIEWED IS NULL OR INTERVIEWED != 0) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp2 TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp2 " +
                "INSERT INTO @tmp2 " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp2) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp2)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp2 " +
                "SELECT @tableName = CASE WHEN flag = 1 THEN 'Outgoingcalls' WHEN flag = 2 THEN 'Incomingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp2 " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, DIRECTION=@flag, INTERVIEWED=@interviewed WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag, INTERVIEWED=@interviewed  WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor;" +
                "SELECT * FROM @TemporaryForMail ";
        // The query text is traced before execution, so it appears in the log even when the batch
        // then fails on the server.
        getLogger().trace("QUERY:: " + query);
        // callBackRequest keeps the note's CALLBACKREQUEST value as an int. sendMail picks its
        // template by comparing its own callBackRequest parameter with 1.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> CallNoteEntity.builder()
                .unitId(resultSet.getLong("unitId"))
                .viewerID(resultSet.getLong("viewerID"))
                .interviewed(resultSet.getLong("interviewed"))
                .note(resultSet.getString("note"))
                .header(resultSet.getString("header"))
                .callBackRequest(resultSet.getInt("callBackRequest"))
                .callBackTime(resultSet.getString("callBackTime"))
                .noteLeaveTime(resultSet.getString("noteLeaveTime"))
                .build());
    }

    /**
     * Combines both restrictions. Pass one takes only notes left more than five minutes before
     * GETDATE, and links them only to the single code-10 call among several candidates. Pass two
     * neither holds back recent notes nor looks at answer codes. A note left at 10:16 with two
     * candidate calls is not considered by pass one in a run at 10:20. From a run after 10:21 it
     * can be linked.
     */
    @Override
    public List<CallNoteEntity> runEngineForAnswerCodeBefore5Min() {
        // Linking sets the note's CALLID, CALLDATE, DIRECTION (flag 1, 2 or 3), UNITTYPE 1 and
        // INTERVIEWED (the call's GROUPID, or ENDUSERID for internal calls). It writes NOTEID into
        // the call table chosen by the flag through EXEC, since a table name cannot be a variable
        // in static SQL. This removes both rows from later matching. The note is then read back
        // joined to CallNoteHeaders on TITLE; with no header row the @...2 variables keep their
        // earlier values. WaitingForCallBack gets LastDateTime set on the row matching the newest
        // open entry for that unit.
        String query = "DECLARE @startNoteTime datetime; " +
                "DECLARE @noteId bigint; " +
                "DECLARE @noteTakerId bigint; " +
                "DECLARE @noteLeaveTime datetime; " +
                "DECLARE @tableName nvarchar(50); " +
                "DECLARE @callId bigint; " +
                "DECLARE @interviewed bigint; " +
                "DECLARE @setInterviewed bigint; " +
                "DECLARE @unitId bigint; " +
                "DECLARE @flag bigint; " +
                "DECLARE @startDateTime datetime; " +
                "DECLARE @callType tinyint; " +
                "DECLARE @id2 bigint; " +
                "DECLARE @viewerID2 bigint; " +
                "DECLARE @notes2 nvarchar(3000); " +
                "DECLARE @callBackReques2 int; " +
                "DECLARE @callBackTime2 datetime; " +
                "DECLARE @noteLeaveTime2 datetime; " +
                "DECLARE @header2 nvarchar(200); " +
                "DECLARE @unitType2 int; " +
                "SELECT @startNoteTime = STARTDATETIME FROM EngineRunning WHERE  ENGINEID = 3 " +
                "DECLARE @TemporaryForMail TABLE " +
                " ( " +
                "unitId bigint, " +
                "viewerID bigint, " +
                "interviewed bigint, " +
                "note NVARCHAR(3000), " +
                "header NVARCHAR(200), " +
                "callBackRequest int, " +
                "callBackTime datetime, " +
                "noteLeaveTime datetime " +
                ") " +
                "DECLARE MyCursor CURSOR FOR " +
                "SELECT NOTEID, NOTETAKERID, NOTELEAVETIME " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "NOTELEAVETIME < DATEADD(MINUTE, -5, GETDATE()) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint, " +
                "ANSWERCODE int " +
                ")" +
                "DELETE FROM @tmp " +
                "INSERT INTO @tmp " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID, ANSWERCODE FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS t1 " +
                "WHERE " +
                "(1 < (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID, ANSWERCODE FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID, ANSWERCODE FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "(STARTERUSERID = @noteTakerId OR " +
                "ENDUSERID = @noteTakerId) " +
                ") AS s)" +
                "))" +
                " AS r " +
                " WHERE ANSWERCODE = 10 " +
                "if exists(SELECT * FROM @tmp) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp " +
                "SELECT @tableName = CASE WHEN flag = 2 THEN 'Incomingcalls' WHEN flag = 1 THEN 'Outgoingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID = @callId, CALLDATE = @startDateTime, DIRECTION = @flag WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, INTERVIEWED = @interviewed, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "DECLARE MyCursor CURSOR " +
                "FOR " +
                "/*Intervied */ " +
                "   SELECT NOTEID, NOTETAKERID, NOTELEAVETIME, INTERVIEWED " +
                "FROM NewNotes AS n1 " +
                "WHERE " +
                "(DIRECTION = -1 OR " +
                "DIRECTION IS NULL) " +
                "AND " +
                "NOTELEAVETIME > DATEADD(DAY, -1, @startNoteTime) " +
                "AND " +
                "(INTERVIEWED IS NULL OR INTERVIEWED != 0) " +
                "AND " +
                "(1 = " +
                "(SELECT COUNT(*) FROM " +
                "NewNotes AS n2 " +
                "WHERE " +
                "(n2.NOTELEAVETIME BETWEEN DATEADD(minute, -5, n1.NOTELEAVETIME) " +
                "AND DATEADD(minute, 5, n1.NOTELEAVETIME)" +
                ") " +
                "AND " +
                "n1.UNITID = n2.UNITID " +
                "AND " +
                "n2.DIRECTION = -1)) " +
                "OPEN MyCursor " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DECLARE @tmp2 TABLE " +
                " ( " +
                "ID          bigint, " +
                "NOTEID          bigint, " +
                "FLAG          bigint, " +
                "USERID          bigint, " +
                "STARTDATETIME          datetime, " +
                "CALLTYPE          tinyint, " +
                "GROUPID          bigint " +
                ") " +
                "DELETE FROM @tmp2 " +
                "INSERT INTO @tmp2 " +
                "SELECT * FROM ( " +
                "SELECT ID, NOTEID, FLAG, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND @noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, STARTERUSERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS t1 " +
                "WHERE " +
                "(1 = (SELECT COUNT(*) FROM ( " +
                "SELECT ID, NOTEID, 2 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Incomingcalls AS ic " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, ic.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 1 AS flag, USERID, STARTDATETIME, CALLTYPE, GROUPID FROM " +
                "Outgoingcalls AS oc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, oc.ENDDATETIME) " +
                "AND " +
                "USERID = @noteTakerId " +
                "AND GROUPID = @setInterviewed " +
                "UNION " +
                "SELECT ID, NOTEID, 3 AS flag, USERID, STARTDATETIME, CALLTYPE, ENDUSERID FROM " +
                "Internalcalls AS dc " +
                "WHERE " +
                "(NOTEID = 0 OR " +
                "NOTEID IS NULL) " +
                "AND " +
                "@noteLeaveTime BETWEEN DATEADD(minute, -1, STARTDATETIME) AND DATEADD(minute, 5, dc.ENDDATETIME) " +
                "AND " +
                "((STARTERUSERID = @noteTakerId AND ENDUSERID = @setInterviewed) " +
                "OR (STARTERUSERID = @setInterviewed AND ENDUSERID = @noteTakerId)) " +
                ") AS s)" +
                "))" +
                " AS r " +
                "if exists(SELECT * FROM @tmp2) " +
                "AND (1 = (SELECT COUNT(*) FROM @tmp2)) " +
                "BEGIN " +
                "SELECT @callId = ID, @interviewed = GROUPID, " +
                "@unitId = USERID, @flag = flag, @startDateTime = STARTDATETIME, @callType = CALLTYPE " +
                "FROM @tmp2 " +
                "SELECT @tableName = CASE WHEN flag = 1 THEN 'Outgoingcalls' WHEN flag = 2 THEN 'Incomingcalls' " +
                "WHEN flag = 3 THEN 'Internalcalls' " +
                "ELSE 'Incomingcalls' END FROM @tmp2 " +
                "if ((SELECT TOP 1 UNITID FROM NewNotes WHERE NOTEID = @noteId) > 0) " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, DIRECTION=@flag, INTERVIEWED=@interviewed WHERE NOTEID = @noteId; " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "UPDATE NewNotes SET UNITID=@unitId, UNITTYPE = 1, CALLID=@callId, CALLDATE=@startDateTime, " +
                "DIRECTION=@flag, INTERVIEWED=@interviewed  WHERE NOTEID = @noteId; " +
                "END " +
                "EXEC ('" + " update " +  "' +@tableName +" + "' set NOTEID = " + "' +@noteId +" + "' WHERE  ID =" + "' + @callId) " +
                "SELECT @id2 = UNITID, @viewerID2 = NOTETAKERID, @notes2 = NOTE, @callBackReques2 = CALLBACKREQUEST, @callBackTime2 = CALLBACKTIME, @noteLeaveTime2 = NOTELEAVETIME, " +
                "@header2 = CallNoteHeaders.HEADER, @unitType2 = UNITTYPE FROM NewNotes " +
                "INNER JOIN CallNoteHeaders ON CallNoteHeaders.ID = NewNotes.TITLE WHERE NOTEID = @noteId " +
                "UPDATE WaitingForCallBack " +
                "SET LastDateTime = @callBackTime2 WHERE UnitID = @id2 AND GroupID = @viewerID2 AND " +
                "FirstDateTime = " +
                "(SELECT TOP 1 FirstDateTime FROM WaitingForCallBack " +
                "WHERE SuccessfulCallBackTime IS NULL AND OutUnsuccess IS NULL " +
                "AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = @id2 AND GroupID = @interviewed " +
                "ORDER BY FirstDateTime DESC" +
                ") " +
                "if (@id2 != @noteTakerId) " +
                "BEGIN " +
                "INSERT INTO @TemporaryForMail" +
                "(unitId, viewerID, interviewed, note, header, callBackRequest, callBackTime, noteLeaveTime) " +
                "VALUES (@id2, @viewerID2, @interviewed, @notes2, @header2, @callBackReques2, @callBackTime2, @noteLeaveTime2) " +
                "END "+
                "END " +
                "FETCH NEXT FROM MyCursor INTO @noteId, @noteTakerId, @noteLeaveTime , @setInterviewed " +
                "END " +
                "CLOSE MyCursor " +
                "DEALLOCATE MyCursor; " +
                "SELECT * FROM @TemporaryForMail ";
        // The batch ends with DEALLOCATE before its SELECT, so no cursor is left open on the
        // connection when the rows are read.
        getLogger().trace("QUERY:: " + query);
        // JdbcTemplate.query returns an empty list rather than null when no note was queued, so
        // callers can loop over the result directly.
        return jdbcTemplate.query(query, (resultSet, rowNum) -> CallNoteEntity.builder()
                .unitId(resultSet.getLong("unitId"))
                .viewerID(resultSet.getLong("viewerID"))
                .interviewed(resultSet.getLong("interviewed"))
                .note(resultSet.getString("note"))
                .header(resultSet.getString("header"))
                .callBackRequest(resultSet.getInt("callBackRequest"))
                .callBackTime(resultSet.getString("callBackTime"))
                .noteLeaveTime(resultSet.getString("noteLeaveTime"))
                .build());
    }

    /**
     * Queues one note notification for user unitId, and does nothing when that user has no e-mail
     * address. The method reads three things in order: the recipient's name and e-mail, the note
     * taker's first name, and the interviewed party's description and phone number. It then picks
     * a template by callBackRequest and inserts an EmailQueueEntity. A missing or duplicated Users
     * row makes queryForObject throw a Spring DataAccessException before anything is queued.
     */
    @Override
    public void sendMail(final String unitId, final String noteTakerId, final String interviewed, final String notes,
                         final String noteHeader, final Integer callBackRequest, final String callBackTime, String noteLeaveTime,
                         final ResourceBundle resourceBundle) {
        List<String> mentionedLang = new ArrayList<>(Arrays.asList("mail"));
        // Holds the note taker's first name. It only gets a value inside the e-mail check, and it
        // is only read there.
        String viewerName = new String();

        // Recipient's name and e-mail address
        String query = "SELECT CASE WHEN LASTNAME IS NOT NULL THEN CONCAT(FIRSTNAME, ' ', LASTNAME) ELSE FIRSTNAME END AS NAME, EMAIL FROM Users WHERE USERID = :unitId";

        // The id is bound as the String it arrived as. The same value is parsed to a long only
        // when the queue row is built.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("unitId", unitId);
        // Trace output shows the SQL and, through the LoggerSupport helper, the bound values.
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(mapParams));
        // NAME is FIRSTNAME alone when LASTNAME is NULL; otherwise it is both names joined by a
        // space. CONCAT treats a NULL FIRSTNAME as empty, so a user with only a last name gets a
        // leading space. Only firstName and email are set on this entity.
        CallNoteEntity callNote = namedParameterJdbcTemplate.queryForObject(
                query, mapParams,
                (resultSet, rowNum) -> CallNoteEntity.builder()
                        .firstName(resultSet.getString("NAME"))
                        .email(resultSet.getString("EMAIL"))
                        .build());

        // A NULL EMAIL skips everything below, so no further queries run and no queue row is
        // written.
        if (callNote.getEmail() != null) {

            // Both CASE branches yield FIRSTNAME, so the note taker is shown by first name only,
            // and a NULL FIRSTNAME comes back as null.
            query = "SELECT CASE WHEN LASTNAME IS NOT NULL THEN FIRSTNAME ELSE FIRSTNAME END FROM Users WHERE USERID = :noteTakerId";
            // A fresh parameter source is built for each lookup, so a name bound for an earlier
            // query is not carried into the next one.
            mapParams = new MapSqlParameterSource();
            mapParams.addValue("noteTakerId", noteTakerId);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(mapParams));
            // queryForObject with String.class needs exactly one row with one column. No Users row
            // for noteTakerId throws EmptyResultDataAccessException.
            viewerName = namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);

            // Name and phone number of the interviewed party
            query = "SELECT dbo.getUserDefinitionString(:interviewed) AS USERDEFINITION, dbo.getUserPhoneNumber(:interviewed) AS USERPHONENUMBER ";
            // The same :interviewed value feeds both dbo functions. The SELECT has no FROM, so
            // exactly one row comes back and the mapping below cannot fail on row count.
            mapParams = new MapSqlParameterSource();
            mapParams.addValue("interviewed", interviewed);
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(mapParams));

            // interviewedName and phoneNumber are whatever the two functions return and may be
            // null. interviewedName is used in both branches; phoneNumber is used only in the
            // callback template.
            CallNoteEntity callNote2 = namedParameterJdbcTemplate.queryForObject(
                    query, mapParams,
                    (resultSet, rowNum) -> CallNoteEntity.builder()
                            .interviewedName(resultSet.getString("USERDEFINITION"))
                            .phoneNumber(resultSet.getString("USERPHONENUMBER"))
                            .build());

            // content, title and subject are each assigned in both branches, so the queue insert
            // always has all three.
            String content;
            String title;
            String subject;
            getLogger().debug("if callBackRequest control ");
            // Only the value 1 selects the callback template; 0 or any other number takes the
            // header-and-body layout. callBackRequest is unboxed here, so a null throws
            // NullPointerException.
            if (callBackRequest == 1) {

                // The template gets seven literal tokens replaced in a chain: not_birakilan by the
                // recipient's name, _time by callBackTime, description by the phone number,
                // notu_alan by the note taker, time_ by the raw noteLeaveTime, Header by
                // noteHeader and content by the note text. Each replace works on the previous
                // result. A note header containing the word content therefore has that word
                // replaced by the note text too. Any null value throws NullPointerException.
                content = resourceBundle.getString("Note_Message_With_Callback_Request");
                // Subject and title come from the same bundle key with the same two replacements,
                // so they are always equal in this branch. from_ becomes the interviewed party's
                // description and notu_alan the note taker's first name.
                subject = resourceBundle.getString("Note_Message_With_Callback_Request_Subject").replace("from_", callNote2.getInterviewedName()).replace("notu_alan", viewerName);
                title = resourceBundle.getString("Note_Message_With_Callback_Request_Subject").replace("from_", callNote2.getInterviewedName()).replace("notu_alan", viewerName);

                // Fill the placeholders of the localized template
                content = content.replace("not_birakilan", callNote.getFirstName()).replace("_time", callBackTime).replace("description", callNote2.getPhoneNumber())
                        .replace("notu_alan", viewerName).replace("time_", noteLeaveTime)
                        .replace("Header", noteHeader)
                        .replace("content", notes);

                // Logs the whole filled body at debug level, including the note text.
                getLogger().debug("content  replace : "+content);

            } else {
                // The raw leave time is passed, with the bundle's locale, to
                // ReportHelper.getLocalizedDateTime. A null result becomes an empty string, so the
                // trimming below never sees null.
                String time = ReportHelper.getLocalizedDateTime(noteLeaveTime, resourceBundle.getLocale());
                noteLeaveTime = Objects.nonNull(time) ? time : "";

                // Drop the seconds part
                int lastColon = noteLeaveTime.lastIndexOf(":");
                // Everything from the last colon on is cut. A value ending in 14:35:20 ends in
                // 14:35 afterwards, and a value already ending in 14:35 would end in 14. An empty
                // or colon-free string is left unchanged.
                if (lastColon >= 0) {
                    noteLeaveTime = noteLeaveTime.substring(0, lastColon);
                }
                getLogger().debug("noteLeaveTime : " + noteLeaveTime);
                // mailUtility assembles the body from three parts: a header, the note header and
                // the note text. The header comes from MessageFormat on Note_Message_Header, with
                // argument 0 the interviewed party's description and argument 1 the shortened
                // leave time. MessageFormat treats a single quote in the pattern as the start of
                // quoted text, so literal apostrophes in that bundle entry must be doubled.
                content = mailUtility.buildContent(Mail.builder()
                        .header(MessageFormat.format(resourceBundle.getString("Note_Message_Header"), callNote2.getInterviewedName(), noteLeaveTime))
                        .contentHeader(noteHeader).contentBody(notes)
                        .build());
                // Unlike the callback branch, subject uses Note_Message_Subject while title
                // repeats the formatted header, so the two differ here.
                subject = resourceBundle.getString("Note_Message_Subject").replace("from_", callNote2.getInterviewedName()).replace("notu_alan", viewerName);
                title = MessageFormat.format(resourceBundle.getString("Note_Message_Header"), callNote2.getInterviewedName(), noteLeaveTime);
            }

            // Logs the recipient address before the row is queued.
            getLogger().debug("start inner sendMail "+callNote.getEmail());
            // queueTime is the local wall-clock time of the JVM's default zone. It is written as
            // year-month-day and 24-hour time down to milliseconds, and the entity stores it as
            // this String.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            LocalDateTime now = LocalDateTime.now();
            String queueTime = dtf.format(now);

            // The queue row belongs to the recipient. unitId is parsed here, so a non-numeric id
            // throws NumberFormatException after all lookups have run but before anything is
            // inserted. params carries the finished body, and every row from this method uses
            // report type 20.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(Long.parseLong(unitId))
                    .queueTime(queueTime)
                    .subject(subject)
                    .title(title)
                    .params(content)
                    .reportType(20)
                    .build());
        }
    }

    /**
     * Spring injects all four collaborators through this sole constructor. None is checked for
     * null, so every method assumes all were supplied.
     */
    public CallNoteRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                              final JdbcTemplate jdbcTemplate,
                              final MailUtility mailUtility,
                              final IExportReportRepository exportReportRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.mailUtility = mailUtility;
        this.exportReportRepository = exportReportRepository;
    }


}
