/*
 * Drives meeting detection from internal call records on SQL Server through a single Spring
 * JdbcTemplate. runEngine executes the meetingEngine stored procedure. p2pMPCorrection rewrites
 * the start and duration of today's multipoint meetings that open with a point-to-point call
 * between two of their attendees. getQuery returns a long T-SQL batch that records device activity
 * and turns new video calls into point-to-point and multipoint meetings. Apart from the template
 * the class keeps no state, and none of its methods read results back; the batch carries its own
 * progress between runs in the Properties row LastInternalID.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IMeetingEngineRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Registers the class as a Spring repository bean that can be handed to code depending on
 * IMeetingEngineRepository, while LoggerSupport supplies the getLogger used for the debug lines.
 * JdbcTemplate reports database errors as Spring's unchecked DataAccessException, and no method
 * here catches them, so a failed statement propagates straight to the caller.
 */
@Repository
public class MeetingEngineRepository implements IMeetingEngineRepository, LoggerSupport {
    /**
     * Only handle for every statement this class sends; it is assigned once in the constructor and
     * never reassigned, so all methods share the template's DataSource. Separate update calls may
     * run on different pooled connections, so T-SQL variables and # temp tables never carry over
     * from one call to the next.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Hands the whole engine run to the database: Java sends a single EXEC with no arguments and
     * returns, so what gets detected or written depends on the meetingEngine procedure as it is
     * defined on the server, not on anything in this class.
     */
    @Override
    public void runEngine() {
         // Logged only before the call, at debug level; nothing is logged on completion, so a hang
         // or failure shows up as this line with no follow-up.
         getLogger().debug("Run Meeting Engine");
         // update is used because no rows are read back here, and the affected-row count it
         // returns is discarded. Since nothing is passed in, each run works only from state
         // already stored in the database.
         jdbcTemplate.update("exec meetingEngine");
    }

    /**
     * Shifts multipoint meetings (TYPE 2) that start after midnight today past any point-to-point
     * call between two of their attendees that began at exactly the meeting's start. Attendees are
     * the starter extensions of calls linked through MeetingXCalls. Example: a meeting at 10:00:00
     * with TOTALDURATION 1800, whose attendee extensions 201 and 305 also had a call from 10:00:00
     * to 10:05:00 with DURATION 300, becomes a meeting at 10:05:00 with 1500. A shift larger than
     * the total clamps it to 0 through IIF rather than going negative. Meetings without such a
     * call keep their values.
     */
    @Override
    public void p2pMPCorrection() {
        // Debug marker only; the affected-row count from the update below is discarded, so the log
        // never shows how many meetings changed.
        getLogger().debug("P2P-MP Correction Query Started");
        // The leading semicolon ends any preceding statement, which T-SQL requires before WITH.
        // Pairs keeps each unordered pair of attendee extensions once through the strict a1.ExtA <
        // a2.ExtA, so an extension never pairs with itself and the InternalCalls join must test
        // both call directions. OverlappingP2P joins MP again to demand an exact start match, and
        // DISTINCT drops repeats caused by an attendee who is linked through several calls. The
        // outer WHERE applies MP's TYPE and date filter again to the row being updated.
        jdbcTemplate.update("; WITH MP AS (SELECT M.ID            AS MPMeetingID,\n" +
                "                    M.STARTDATETIME AS MPStart,\n" +
                "                    M.TOTALDURATION AS MPDuration\n" +
                "             FROM Meetings M\n" +
                "             WHERE M.TYPE = 2\n" +
                "               AND M.STARTDATETIME > CAST(GETDATE() AS DATE)),\n" +
                "      Attendees AS (SELECT mx.MEETINGID,\n" +
                "                           c.STARTEREXT    AS ExtA,\n" +
                "                           c.ENDEXT        AS ExtB,\n" +
                "                           c.STARTDATETIME AS CallStart,\n" +
                "                           c.ENDDATETIME   AS CallEnd,\n" +
                "                           c.DURATION      AS CallDuration\n" +
                "                    FROM MeetingXCalls mx\n" +
                "                             JOIN InternalCalls c ON c.ID = mx.XXCALLSID),\n" +
                "      Pairs AS (SELECT mp.MPMeetingID,\n" +
                "                       a1.ExtA AS AttA,\n" +
                "                       a2.ExtA AS AttB\n" +
                "                FROM MP mp\n" +
                "                         JOIN Attendees a1 ON mp.MPMeetingID = a1.MEETINGID\n" +
                "                         JOIN Attendees a2 ON mp.MPMeetingID = a2.MEETINGID\n" +
                "                WHERE a1.ExtA < a2.ExtA),\n" +
                "      OverlappingP2P AS (SELECT DISTINCT\n" +
                "                                p.MPMeetingID,\n" +
                "                                p.AttA,\n" +
                "                                p.AttB,\n" +
                "                                c.STARTDATETIME AS P2PStart,\n" +
                "                                c.ENDDATETIME   AS P2PEnd,\n" +
                "                                c.DURATION      AS P2PDuration\n" +
                "                         FROM Pairs p\n" +
                "                                  JOIN InternalCalls c ON (c.STARTEREXT = p.AttA AND c.ENDEXT = p.AttB) OR\n" +
                "                                                          (c.STARTEREXT = p.AttB AND c.ENDEXT = p.AttA)\n" +
                "                                  JOIN MP mp ON p.MPMeetingID = mp.MPMeetingID\n" +
                "                         WHERE c.STARTDATETIME = mp.MPStart),\n" +
                "      Fix AS (SELECT o.MPMeetingID,\n" +
                "                     NewStart      = o.P2PEnd,\n" +
                "                     DurationShift = o.P2PDuration\n" +
                "              FROM OverlappingP2P o)\n" +
                "UPDATE M\n" +
                "SET M.STARTDATETIME = F.NewStart,\n" +
                "    M.TOTALDURATION = IIF(M.TOTALDURATION - F.DurationShift < 0, 0, M.TOTALDURATION - F.DurationShift)\n" +
                "FROM Meetings M\n" +
                "         JOIN Fix F ON F.MPMeetingID = M.ID\n" +
                "WHERE M.TYPE = 2 AND M.STARTDATETIME > CAST(GETDATE() AS DATE) ");
    }

    /**
     * Builds, without running it, one batch that reads LastInternalID and VideoCallDurationMin
     * from Properties and works only on InternalCalls rows with a larger ID that pass the
     * VIDEOCODEC filter. The minimum is in minutes and is compared against DURATION in seconds: a
     * value of 2 keeps calls of 120 seconds or more in #internalCalls, while
     * #internalCallsWithoutMin keeps all such new calls for device tracking. All meeting work, and
     * the move of LastInternalID to MAX(ID) of #internalCalls, sit inside IF EXISTS on
     * #internalCalls. Without a qualifying call the watermark stays where it is, and the same
     * calls are read again on the next run.
     */
    public String getQuery()  {
        // Each new video call enters #tmpInternalCalls twice, once under its starter device
        // (EXTTYPE 0) and once under its end device (EXTTYPE 1). rank() keeps each device's latest
        // start, ties included, and Devices copies the last-seen data from the matching side and
        // sets CONDITION 1. Inside the IF, a device becomes model 1 when a call to it has another
        // call to it ending within its span, as with 10:00–10:30 and 10:10–10:20, because the
        // count includes the call itself. CONDITION 0 goes to a device whose LASTEXT shows up on
        // another device 86400 seconds or more later, for example Monday 09:00 and then Tuesday
        // 10:00.
        String query = "DECLARE @lastinternalid bigint; " +
                "DECLARE @last1000days datetime; " +
                "DECLARE @last1day datetime; " +
                "DECLARE @videocalldurationmin bigint; " +
                "DECLARE @newInternalID bigint; " +
                "SET @last1000days = DATEADD(DAY, -1000, GETDATE()) " +
                "SET @last1day = DATEADD(DAY, -1, GETDATE()) " +
                "SELECT @lastinternalid = PVALUE FROM Properties WHERE PKEY = 'LastInternalID' " +
                "SELECT TOP 1 @videocalldurationmin = PVALUE FROM Properties WHERE PKEY = 'VideoCallDurationMin' " +
                "IF OBJECT_ID('tempdb.dbo.#internalCalls', 'U') IS NOT NULL DROP TABLE #internalCalls " +
                "IF OBJECT_ID('tempdb.dbo.#internalCallsWithoutMin', 'U') IS NOT NULL DROP TABLE #internalCallsWithoutMin " +
                "SELECT * INTO #internalCalls FROM Internalcalls " +
                "WHERE ID > @lastinternalid AND DURATION >= @videocalldurationmin*60 AND NOT ( VIDEOCODEC = '' OR VIDEOCODEC = '0') " +
                "SELECT * INTO #internalCallsWithoutMin FROM Internalcalls " +
                "WHERE ID > @lastinternalid AND NOT ( VIDEOCODEC = '' OR VIDEOCODEC = '0') " +
                "IF OBJECT_ID('tempdb.dbo.#tmpInternalCalls', 'U') IS NOT NULL DROP TABLE #tmpInternalCalls " +
                "SELECT * INTO #tmpInternalCalls " +
                "FROM ( SELECT *, rank() OVER (partition by STARTERDEVICE ORDER BY STARTDATETIME DESC) AS rn " +
                "FROM ( SELECT STARTDATETIME, STARTERDEVICE, ID,STARTERCOMPANYID,ENDCOMPANYID,STARTERSITEID,ENDSITEID,STARTERDEPTID,ENDDEPTID,STARTERUSERID,ENDUSERID,STARTEREXT,ENDEXT, 0 AS EXTTYPE " +
                "FROM #internalCallsWithoutMin GROUP BY STARTERDEVICE, STARTDATETIME, ID,STARTERCOMPANYID,ENDCOMPANYID,STARTERSITEID,ENDSITEID,STARTERDEPTID,ENDDEPTID,STARTERUSERID,ENDUSERID,STARTEREXT,ENDEXT " +
                "UNION ALL " +
                "SELECT STARTDATETIME, ENDDEVICE, ID ,STARTERCOMPANYID,ENDCOMPANYID,STARTERSITEID,ENDSITEID,STARTERDEPTID,ENDDEPTID,STARTERUSERID,ENDUSERID,STARTEREXT,ENDEXT,1 AS EXTTYPE " +
                "FROM #internalCallsWithoutMin GROUP BY ENDDEVICE, STARTDATETIME, ID,STARTERCOMPANYID,ENDCOMPANYID,STARTERSITEID,ENDSITEID,STARTERDEPTID,ENDDEPTID,STARTERUSERID,ENDUSERID,STARTEREXT,ENDEXT " +
                ") a) b WHERE rn = 1 " +
                "SELECT * FROM Devices d " +
                "INNER JOIN #tmpInternalCalls tic ON d.DEVICENAME = tic.STARTERDEVICE "+
                "UPDATE Devices " +
                "SET LASTSEENDATETIME = tic.STARTDATETIME, LASTID = tic.ID, LASTXXCALLSTTYPE = 3, CONDITION=1, " +
                "LASTCOMPANYID = (IIF(tic.EXTTYPE=0,STARTERCOMPANYID,ENDCOMPANYID)), " +
                "LASTSITEID = (IIF(tic.EXTTYPE = 0,STARTERSITEID,ENDSITEID)), " +
                "LASTDEPARTMENTID =( IIF(tic.EXTTYPE = 0,STARTERDEPTID,ENDDEPTID)), " +
                "LASTUSERID = (IIF(tic.EXTTYPE=0,STARTERUSERID,ENDUSERID)), " +
                "LASTEXT =(IIF(tic.EXTTYPE=0,STARTEREXT,ENDEXT)) " +
                "FROM Devices d " +
                "INNER JOIN #tmpInternalCalls tic ON d.DEVICENAME = tic.STARTERDEVICE " +
                "IF EXISTS (SELECT * FROM #internalCalls) " +
                "BEGIN " +
                "SELECT @newInternalID= MAX(ID) FROM #internalCalls " +
                "IF OBJECT_ID('tempdb.dbo.#mcuCalls', 'U') IS NOT NULL DROP TABLE #mcuCalls " +
                "IF OBJECT_ID('tempdb.dbo.#multiPoint', 'U') IS NOT NULL " +
                "DROP TABLE #multiPoint " +
                // Device model detection; devices with overlapping incoming calls are marked as MCU (model 1)
                "UPDATE Devices " +
                "SET DEVICEMODELID = OtherTable.res " +
                "FROM " +
                "(SELECT * FROM " +
                "(SELECT d.ID, (SELECT ID " +
                "FROM DeviceModels dm " +
                "WHERE d.DEVICETYPE = dm.DEVICEMODELGROUP) AS res " +
                "FROM Devices d) a " +
                "WHERE a.res is not null" +
                ") AS OtherTable " +
                "WHERE OtherTable.ID = Devices.ID " +
                "SELECT * INTO #mcuCalls FROM #internalcalls " +
                "WHERE ENDDEVICE in " +
                "(SELECT DEVICENAME FROM Devices " +
                "WHERE (DEVICETYPE NOT LIKE '%SEP') " +
                "AND (DEVICETYPE NOT LIKE '%8800') " +
                "AND (DEVICETYPE NOT LIKE '%CSF') " +
                "AND (DEVICETYPE NOT LIKE '%TCT') " +
                "AND (DEVICETYPE NOT LIKE '%TAB') " +
                "AND (DEVICETYPE NOT LIKE '%BOT') " +
                "AND (DEVICEMODELID IS NULL) " +
                "AND (LASTSEENDATETIME > @last1000days)) " +
                "UPDATE Devices " +
                "SET DEVICEMODELID=1 " +
                "WHERE (DEVICENAME in " +
                "(SELECT ENDDEVICE FROM #mcuCalls m1 " +
                "WHERE (SELECT COUNT(*) FROM #mcuCalls m2 " +
                "WHERE (m2.ENDDATETIME >= m1.STARTDATETIME AND m2.ENDDATETIME <= m1.ENDDATETIME) AND m1.ENDDEVICE = m2.ENDDEVICE " +
                ") > 1)) " +
                // Devices whose extension was seen on another device at least a day later get condition 0
                "UPDATE Devices " +
                "SET CONDITION = 0 " +
                "WHERE " +
                "ID in (SELECT ID FROM (SELECT *,LAG(LASTSEENDATETIME,1) OVER (partition by LASTEXT ORDER BY LASTSEENDATETIME DESC) AS NEWLASTSEENDATETIME FROM ( " +
                "SELECT *, COUNT(LASTEXT)  OVER  (partition by LASTEXT) AS EXTNUM, " +
                "DENSE_RANK() OVER (partition by LASTEXT ORDER BY LASTSEENDATETIME DESC) AS row " +
                "FROM Devices) a " +
                "WHERE EXTNUM>1) b " +
                "WHERE " +
                "(DATEDIFF(SECOND,b.LASTSEENDATETIME ,b.NEWLASTSEENDATETIME) >= 86400 )) "+
                // Point-to-point meetings
                "DECLARE @part3STARTDATETIME datetime,@part3TOTALDURATION int ,@part3STARTERUSERID bigint, @part3STARTERSITEID int,@part3STARTERDEPTID int,@part3CALLID bigint, @part3MEETINGID bigint,@part3enddevice nvarchar(50),@part3endext nvarchar (50) " +
                "DECLARE @insertedmeetingid TABLE (id bigint) "+
                "DECLARE P2PCURSOR CURSOR FOR " +
                "SELECT STARTDATETIME, DURATION, STARTERUSERID, STARTERSITEID, STARTERDEPTID, ID, ENDEXT, ENDDEVICE " +
                "FROM #internalcalls intc " +
                "WHERE  " +
                "((1 != (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = intc.STARTERDEVICE) OR ((SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = intc.STARTERDEVICE) IS NULL)) AND (1 != (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = intc.ENDDEVICE) OR ((SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = intc.ENDDEVICE) IS NULL))) " +
                "OPEN P2PCURSOR " +
                "FETCH NEXT FROM P2PCURSOR INTO @part3STARTDATETIME,@part3TOTALDURATION,@part3STARTERUSERID,@part3STARTERSITEID,@part3STARTERDEPTID,@part3CALLID,@part3endext,@part3enddevice " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "DELETE FROM @insertedmeetingid " +
                "INSERT INTO Meetings (TYPE, STARTDATETIME, TOTALDURATION, NUMOFATTENDEE, STARTERUSERID, STARTERSITEID, STARTERDEPTID,ENDEXT,ENDDEVICE) " +
                "OUTPUT inserted.ID INTO @insertedmeetingid "+
                "VALUES (1, @part3STARTDATETIME, @part3TOTALDURATION, 2, @part3STARTERUSERID, @part3STARTERSITEID, @part3STARTERDEPTID,@part3endext,@part3enddevice) "+
                "SELECT @part3MEETINGID = id FROM @insertedmeetingid " +
                "INSERT INTO Meetingxcalls (MEETINGID, XXCALLSTTYPE, XXCALLSID) " +
                "VALUES (@part3MEETINGID, 3, @part3CALLID) " +
                "FETCH NEXT FROM P2PCURSOR INTO @part3STARTDATETIME,@part3TOTALDURATION,@part3STARTERUSERID,@part3STARTERSITEID,@part3STARTERDEPTID,@part3CALLID,@part3endext,@part3enddevice " +
                "END " +
                "CLOSE P2PCURSOR " +
                "DEALLOCATE P2PCURSOR " +
                // Multipoint meetings: overlapping calls to the same MCU extension are grouped
                "CREATE TABLE #multiPoint (STARTDATETIME datetime, ENDDATETIME datetime, ENDTEXT nvarchar(200), ENDDEVICE varchar(200), ID bigint, groupid bigint) " +
                "DECLARE @part4STARTDATETIME datetime, @part4ENDTEXT nvarchar(200), @part4ENDDEVICE varchar(200), @part4ID bigint " +
                "DECLARE @part42STARTDATETIME datetime, @part42ENDTEXT nvarchar(200), @part42ENDDEVICE varchar(200), @part42ID bigint,@part42ENDDATETIME datetime; " +
                "DECLARE @part42tmpSTARTDATETIME datetime, @part42tmpENDTEXT nvarchar(200), @part42tmpENDDEVICE varchar(200), @part42tmpID bigint,@part42tmpENDDATETIME datetime; " +
                "DECLARE @maxendtime datetime,@minstarttime datetime; DECLARE @groupid bigint; " +
                "SET @groupid = 0; " +
                "DECLARE MUPCURSOR CURSOR FOR " +
                "SELECT STARTDATETIME, ENDEXT, ENDDEVICE, ID FROM (" +
                "SELECT *, ROW_NUMBER() OVER (partition by ENDEXT, ENDDEVICE ORDER BY STARTDATETIME asc) AS rn " +
                "FROM (SELECT MIN(STARTDATETIME) AS STARTDATETIME, TRIM(ENDEXT) AS ENDEXT, ENDDEVICE, ID " +
                "FROM #internalCalls WHERE (SELECT DEVICEMODELID FROM Devices WHERE DEVICENAME = #internalCalls.ENDDEVICE) = 1 " +
                "GROUP BY ENDEXT, ENDDEVICE, ID) a " +
                " ) b WHERE rn = 1 " +
                "OPEN MUPCURSOR " +

                "FETCH NEXT FROM MUPCURSOR INTO @part4STARTDATETIME , @part4ENDTEXT , @part4ENDDEVICE , @part4ID " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "SELECT @maxendtime = ENDDATETIME, @minstarttime=STARTDATETIME FROM #internalCalls WHERE ID = @part4ID " +
                "DECLARE Cur2 CURSOR FOR " +
                "SELECT STARTDATETIME, TRIM(ENDEXT) AS ENDEXT, ENDDEVICE, ID, ENDDATETIME " +
                "FROM #internalCalls WHERE ENDDEVICE = @part4ENDDEVICE AND ENDEXT = @part4ENDTEXT " +
                "ORDER BY STARTDATETIME ASC " +
                "OPEN Cur2; " +
                "FETCH NEXT FROM Cur2 INTO @part42STARTDATETIME , @part42ENDTEXT , @part42ENDDEVICE , @part42ID ,@part42ENDDATETIME; " +
                "WHILE @@FETCH_STATUS = 0 " +
                "BEGIN " +
                "IF (@minstarttime <=@part42ENDDATETIME AND @part42STARTDATETIME <= @maxendtime) " +
                "BEGIN " +
                "INSERT INTO #multiPoint (STARTDATETIME,ENDDATETIME, ENDTEXT, ENDDEVICE, ID,groupid) " +
                "VALUES (@part42STARTDATETIME,@part42ENDDATETIME, @part42ENDTEXT, @part42ENDDEVICE, @part42ID,@groupid) " +
                "FETCH NEXT FROM Cur2 INTO @part42STARTDATETIME , @part42ENDTEXT , @part42ENDDEVICE , @part42ID ,@part42ENDDATETIME; " +
                "END " +
                "ELSE BEGIN SET @groupid = @groupid+1 " +
                "SELECT @maxendtime=@part42ENDDATETIME, @minstarttime=@part42STARTDATETIME " +
                "END " +
                "IF (@@FETCH_STATUS !=0) " +
                "BEGIN " +
                "SET @groupid = @groupid+1 " +
                "SELECT @maxendtime=@part42tmpENDDATETIME,@minstarttime=@part42tmpSTARTDATETIME " +
                "END " +
                "END " +
                "CLOSE Cur2; " +
                "DEALLOCATE Cur2; " +
                "FETCH NEXT FROM MUPCURSOR INTO @part4STARTDATETIME , @part4ENDTEXT , @part4ENDDEVICE , @part4ID " +
                "END " +
                "CLOSE MUPCURSOR " +
                "DEALLOCATE MUPCURSOR " +

                "DECLARE @part4counter int,@part4maxcounter int, @part4meetingid bigint, @part4meetingcount int; " +
                "DECLARE @part42STARTERUSERID bigint,@part42STARTERSITEID bigint,@part42STARTERDEPARTMENTID bigint; " +
                "SET @part4counter = 0; " +
                "SET @part4maxcounter = (SELECT MAX(groupid) FROM #multiPoint) " +
                "WHILE (@part4counter<=@part4maxcounter) " +
                "BEGIN " +
                "IF EXISTS (SELECT * FROM #multiPoint WHERE groupid = @part4counter) " +
                "BEGIN " +
                "SET @part42STARTERUSERID = NULL " +
                "SET @part42STARTERSITEID = NULL " +
                "SET @part42STARTERDEPARTMENTID = NULL " +
                "SELECT @part42STARTERUSERID = STARTERUSERID,@part42STARTERSITEID = STARTERSITEID,@part42STARTERDEPARTMENTID = STARTERDEPTID " +
                " FROM #internalCalls " +
                "WHERE ID in (SELECT  ID FROM #multiPoint WHERE groupid = @part4counter ) AND " +
                "STARTEREXT = CDRFIELDCHARG " +
                " AND STATUS = 1 " +
                "IF OBJECT_ID('tempdb.dbo.#meetingTables', 'U') IS NOT NULL DROP TABLE #meetingTables " +
                "SELECT * INTO #meetingTables FROM " +
                "(SELECT ID, STARTDATETIME, ENDEXT, ENDDEVICE, DATEADD(SECOND, TOTALDURATION, STARTDATETIME) AS ENDDATETIME " +
                "FROM Meetings " +
                "WHERE  STARTDATETIME <=  (SELECT MAX(ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter)  AND DATEADD(SECOND, TOTALDURATION, STARTDATETIME) >=  (SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter) AND ENDEXT = (SELECT TOP 1 ENDTEXT collate Turkish_CI_AS FROM #multiPoint WHERE groupid = @part4counter) AND ENDDEVICE = (SELECT TOP 1 ENDDEVICE collate Turkish_CI_AS FROM #multiPoint WHERE groupid = @part4counter)) meetings; " +
                "IF ((SELECT COUNT(*) FROM #meetingTables) > 1) " +
                "BEGIN " +
                "INSERT INTO Meetingxcalls (MEETINGID,XXCALLSTTYPE,XXCALLSID) " +
                "SELECT (SELECT MAX(ID) FROM #meetingTables) AS MEETINGID, 3 AS XXCALLSTTYPE, ID AS XXCALLSID " +
                "FROM #multiPoint " +
                "WHERE groupid = @part4counter " +
                "UPDATE Meetingxcalls " +
                "SET MEETINGID = (SELECT MAX(ID) FROM #meetingTables) " +
                "WHERE MEETINGID IN (SELECT ID from #meetingTables) " +
                "DELETE FROM Meetings " +
                "WHERE ID IN (SELECT ID from #meetingTables) AND ID != (SELECT MAX(ID) FROM #meetingTables) " +

                "UPDATE Meetings " +
                "SET STARTDATETIME = (IIF(((SELECT MIN(STARTDATETIME) FROM #meetingTables) <= (SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter)), (SELECT MIN(STARTDATETIME) FROM #meetingTables),(SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter))), " +
                "NUMOFATTENDEE = (SELECT COUNT(*) FROM Meetingxcalls WHERE MEETINGID = (SELECT MAX(ID) FROM #meetingTables)), " +
                "ENDEXT = (SELECT TOP 1  ENDTEXT FROM #multiPoint WHERE groupid = @part4counter ), " +
                "ENDDEVICE =  (SELECT TOP 1  ENDDEVICE FROM #multiPoint WHERE groupid = @part4counter ), " +
                "STARTERUSERID = (IIF(STARTERUSERID IS NULL, @part42STARTERUSERID,STARTERUSERID)), " +
                "STARTERSITEID =  (IIF(STARTERSITEID IS NULL, @part42STARTERSITEID,STARTERSITEID)), " +
                "STARTERDEPTID =  (IIF(STARTERDEPTID IS NULL, @part42STARTERDEPARTMENTID,STARTERDEPTID)) " +
                "WHERE ID = (SELECT MAX(ID) FROM #meetingTables) " +
                "UPDATE Meetings " +
                "SET TOTALDURATION = DATEDIFF(SECOND, STARTDATETIME, (IIF(((SELECT MAX(ENDDATETIME) FROM #meetingTables) >= (SELECT MAX(ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter)), (SELECT MAX(ENDDATETIME) FROM #meetingTables), (SELECT MAX(ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter)))) "+
                "WHERE ID = (SELECT MAX(ID) FROM #meetingTables) " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "SET  @part4meetingid = NULL " +
                "(SELECT @part4meetingid = ID FROM Meetings WHERE " +
                " STARTDATETIME <=  (SELECT MAX(ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter)  AND " +
                "DATEADD(SECOND, TOTALDURATION, STARTDATETIME) >=  (SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter) AND ENDEXT = (SELECT TOP 1 ENDTEXT collate Turkish_CI_AS FROM #multiPoint WHERE groupid = @part4counter) AND ENDDEVICE = (SELECT TOP 1 ENDDEVICE collate Turkish_CI_AS FROM #multiPoint WHERE groupid = @part4counter)) " +
                "IF (@part4meetingid IS NOT NULL) " +
                "BEGIN " +
                "UPDATE Meetings " +
                "SET TOTALDURATION =datediff(SECOND, STARTDATETIME,(SELECT top 1 MAX(ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter)), " +
                "NUMOFATTENDEE = (SELECT COUNT(*) FROM #multiPoint WHERE groupid = @part4counter) + NUMOFATTENDEE, " +
                "ENDEXT = (SELECT TOP 1  ENDTEXT FROM #multiPoint WHERE groupid = @part4counter ), " +
                "ENDDEVICE =  (SELECT TOP 1  ENDDEVICE FROM #multiPoint WHERE groupid = @part4counter ), " +
                "STARTERUSERID = (IIF(STARTERUSERID IS NULL, @part42STARTERUSERID,STARTERUSERID)), " +
                "STARTERSITEID =  (IIF(STARTERSITEID IS NULL, @part42STARTERSITEID,STARTERSITEID)), " +
                "STARTERDEPTID =  (IIF(STARTERDEPTID IS NULL, @part42STARTERDEPARTMENTID,STARTERDEPTID)) " +
                "WHERE ID = @part4meetingid " +
                "END " +
                "ELSE " +
                "BEGIN " +
                "INSERT INTO Meetings(TYPE,STARTDATETIME, TOTALDURATION,NUMOFATTENDEE,ENDEXT,ENDDEVICE,STARTERUSERID,STARTERSITEID,STARTERDEPTID) " +
                "VALUES (2, (SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter ), DATEDIFF(SECOND, (SELECT MIN(STARTDATETIME) FROM #multiPoint WHERE groupid = @part4counter ), (SELECT MAX (ENDDATETIME) FROM #multiPoint WHERE groupid = @part4counter )), (SELECT COUNT(*) FROM #multiPoint WHERE groupid = @part4counter), (SELECT TOP 1 ENDTEXT FROM #multiPoint WHERE groupid = @part4counter ), (SELECT TOP 1 ENDDEVICE FROM #multiPoint WHERE groupid = @part4counter ),@part42STARTERUSERID,@part42STARTERSITEID,@part42STARTERDEPARTMENTID ) " +
                "SELECT @part4meetingid = MAX(ID) FROM Meetings " +
                "END " +
                "INSERT INTO Meetingxcalls (MEETINGID,XXCALLSTTYPE,XXCALLSID) " +

                "SELECT @part4meetingid AS MEETINGID, 3 AS XXCALLSTTYPE, ID AS XXCALLSID " +
                "FROM #multiPoint " +
                "WHERE groupid = @part4counter " +
                "END " +
                "END " +
                "SET @part4counter = @part4counter + 1 " +
                "END " +
                "UPDATE Properties SET PVALUE =  CONVERT(nvarchar(15),@newInternalID) WHERE PKEY = 'LastInternalID'; " +
                "END ";
        // The returned text must reach the server as one batch, since its variables, cursors and #
        // tables exist only there. In it, each call where neither device is model 1 becomes a TYPE
        // 1 meeting with 2 attendees plus a type 3 MeetingXCalls link. The new ID is read back
        // through OUTPUT into a table variable that is cleared on each pass. Calls to model 1
        // devices are grouped by overlap per trimmed extension and device. Each group then merges
        // into overlapping Meetings with the same ENDEXT and ENDDEVICE: several are collapsed onto
        // the highest ID, a single one is extended, and when none exists a TYPE 2 meeting is
        // inserted.
        return query;
    }


    /**
     * Spring supplies the JdbcTemplate through this constructor, the class's only one, so no
     * injection annotation is needed. The template must not be null, because every method
     * dereferences it without a check.
     */
    public MeetingEngineRepository(final JdbcTemplate jdbcTemplate) {
        // Kept as given; this class opens no connections itself, so the template's DataSource
        // decides which database receives the procedure call and the correction update.
        this.jdbcTemplate = jdbcTemplate;
    }
}
