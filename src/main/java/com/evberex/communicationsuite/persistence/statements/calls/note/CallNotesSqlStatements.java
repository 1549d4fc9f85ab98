/*
 * Holds SQL Server (T-SQL) statements for call notes. They find a saved note, read a user's name
 * and e-mail, load one call by id from the incoming, outgoing or internal call table, list a
 * user's calls that have no note, create a note, and link a note to a call. Most statements use
 * named ":x" parameters, but the user queries use a positional "?". Callers must bind each
 * constant in the style it uses. In this file the direction codes are 2 for incoming, 3 for
 * internal and 1 for outgoing. UPDATE_CALL_NOTES treats any value other than 1 or 2 as internal.
 */
package com.evberex.communicationsuite.persistence.statements.calls.note;

public class CallNotesSqlStatements {

    /**
     * Returns only the newest note (by NOTELEAVETIME) from this taker for this unit. The match
     * uses LIKE, so % or _ in the bound :note value act as wildcards. The inner join leaves out
     * notes whose TITLE has no header row.
     */
    public static final String GET_NEWNOTE =
            "SELECT TOP 1 NOTEID, NOTELEAVETIME, CallNoteHeaders.HEADER AS HEADER " +
            "FROM NewNotes " +
            "INNER JOIN CallNoteHeaders " +
            "ON NewNotes.TITLE = CallNoteHeaders.ID " +
            "WHERE NOTETAKERID = :noteTakerId " +
            "AND UNITID = :unitId " +
            "AND NOTE LIKE CAST(:note AS text) " +
            "ORDER BY NOTELEAVETIME DESC";

    /**
     * NAME is FIRSTNAME and LASTNAME joined by a space, or just FIRSTNAME when LASTNAME is NULL.
     */
    public static final String GET_USER_INFO = "SELECT (SELECT CASE WHEN LASTNAME IS NOT NULL THEN CONCAT(FIRSTNAME, ' ', LASTNAME) ELSE FIRSTNAME END) AS NAME, EMAIL " +
            "FROM Users " +
            "WHERE USERID = ?";

    public static final String GET_USER_NAME = "SELECT CASE WHEN LASTNAME IS NOT NULL THEN FIRSTNAME ELSE FIRSTNAME END FROM Users WHERE USERID = ? ";

    public static final String GET_CALL_NOTE_HEADERS = "SELECT ID, HEADER FROM CallNoteHeaders WHERE  ";

    public static final String GET_INCOMMING_CALLS = "SELECT USERID, GROUPID, STARTDATETIME, CALLTYPE FROM Incomingcalls WHERE ID = :callId";

    public static final String GET_OUTGOUNG_CALLS = "SELECT USERID, GROUPID, STARTDATETIME, CALLTYPE FROM Outgoingcalls WHERE ID = :callId";

    /**
     * The first column is the viewer id itself, so the row has the same shape as the incoming and
     * outgoing queries. groupid is the other party: with STARTERUSERID 5, ENDUSERID 9 and viewer
     * 9, groupid is 5.
     */
    public static final String GET_INTERNAL_CALLS = "SELECT :viewerId, CASE WHEN ENDUSERID = :viewerId THEN STARTERUSERID ELSE ENDUSERID END AS groupid, STARTDATETIME, CALLTYPE FROM Internalcalls WHERE ID = :callId";

    /**
     * Lists the user's calls between :start and :end (BETWEEN includes both ends) whose NOTEID is
     * NULL or 0. Internal calls appear twice over: once where the user started the call, showing
     * ENDUSERID, and once where the user received it, showing STARTERUSERID. temp is the first 16
     * characters of the datetime2 text, i.e. down to the minute, and it is also the newest-first
     * sort key. UNION drops identical rows, and DURATION is shown as "<n> sec.".
     */
    public static final String GET_PHONE_CALLS_DETAILS = "SELECT * " +
            "FROM " +
            "(SELECT 2 AS flag, ID AS CALLID, " +
            "LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, " +
            "dbo.getUserDefinitionString(Incomingcalls.GROUPID, Incomingcalls.CALLTYPE) AS Aranan, " +
            "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION " +
            "FROM Incomingcalls " +
            "WHERE (STARTDATETIME BETWEEN :start AND :end) " +
            "AND (NOTEID IS NULL OR NOTEID = 0) " +
            "AND USERID = :userId " +
            "UNION " +
            "SELECT 3 AS flag, ID AS CALLID, " +
            "LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, " +
            "dbo.getUserDefinitionString(Internalcalls.ENDUSERID, 3) AS Aranan, " +
            "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION " +
            "FROM Internalcalls " +
            "WHERE (STARTDATETIME BETWEEN :start AND :end) " +
            "AND (NOTEID IS NULL OR NOTEID = 0) " +
            "AND (STARTERUSERID = :userId)" +
            "UNION " +
            "SELECT 3 AS flag, ID AS CALLID, " +
            "LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, " +
            "dbo.getUserDefinitionString(Internalcalls.STARTERUSERID, 3) AS Aranan, " +
            "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION " +
            "FROM Internalcalls " +
            "WHERE (STARTDATETIME BETWEEN :start AND :end) " +
            "AND (NOTEID IS NULL OR NOTEID = 0) " +
            "AND (ENDUSERID = :userId )" +
            "UNION " +
            "SELECT 1 AS flag, ID AS CALLID, " +
            "LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, " +
            "dbo.getUserDefinitionString(Outgoingcalls.GROUPID, Outgoingcalls.CALLTYPE) AS Aranan, " +
            "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION " +
            "FROM Outgoingcalls " +
            "WHERE (STARTDATETIME BETWEEN :start AND :end) " +
            "AND (NOTEID IS NULL OR NOTEID = 0) " +
            "AND USERID = :userId " +
            ") tb order by temp desc";

    /**
     * Counts the note only if it was left within the last two days of the server clock. A note
     * left three days ago gives 0.
     */
    public static final String GET_NEW_NOTES_COUNT = "SELECT COUNT(*) FROM NewNotes WHERE NOTEID = :noteID AND NOTELEAVETIME > DATEADD(DAY, -2, SYSDATETIME())";

    /**
     * SOURCE is fixed at 1 and NOTELEAVETIME uses the server time. The call and callback dates are
     * cast from the bound values to datetime.
     */
    public static final String CREATE_NEW_NOTES =
            "INSERT INTO NewNotes "+
            "(TITLE, NOTE, NOTELEAVETIME, DIRECTION, UNITID, UNITTYPE, CALLID, CALLDATE, NOTETAKERID, CALLBACKREQUEST, SOURCE, CALLBACKTIME, INTERVIEWED) "+
             "VALUES "+
             "(:title, :note, SYSDATETIME(), :direction, :unitId, :unitType, :callId, CAST(:callDate AS datetime), :noteTakerId, :callBackRequest, 1, CAST(:callBackTime AS datetime), :interviewed) ";
    /**
     * Two statements run in one batch: the call row gets the note id, then notes for that call and
     * unit :id get direction 2 (incoming). The two statements below do the same with 3 for
     * internal and 1 for outgoing.
     */
    public static final String UPDATE_INC_CALLS_NOTEID_AND_NOTES_DIRECTION =
            "UPDATE Incomingcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 2 WHERE CALLID = :callId AND UNITID = :id";
    public static final String UPDATE_INT_CALLS_NOTEID_AND_NOTES_DIRECTION =
            "UPDATE Internalcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 3 WHERE CALLID = :callId AND UNITID = :id";
    public static final String UPDATE_OUT_CALLS_NOTEID_AND_NOTES_DIRECTION =
            "UPDATE Outgoingcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 1 WHERE CALLID = :callId AND UNITID = :id";

    /**
     * :flag selects the call table: 2 for incoming, 1 for outgoing, anything else for internal.
     * For an internal call, the interviewed party is ENDUSERID when the note's taker started the
     * call, and STARTERUSERID otherwise. Each branch links the call, then returns one result set
     * (GROUPID, STARTDATETIME, CALLTYPE) before the final NewNotes update copies direction, call
     * date, call id and interviewed party. If no call has that id, the variables stay NULL and are
     * written as NULL.
     */
    public static final String UPDATE_CALL_NOTES = "declare @direction int, @calldate  datetime, @interviewed bigint," +
            "@callId bigint,@noteId bigint;" +
            " set @direction=:flag" +
            " set @callId=:callId" +
            " set @noteId=:noteId" +
            " if(@direction = 2)" +
           " begin" +
           "  select @interviewed=GROUPID,@calldate=STARTDATETIME from Incomingcalls where ID = @callId" +
            "  update Incomingcalls set NOTEID=@noteId where ID = @callId" +
            "  select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Incomingcalls where ID = @callId" +
           " end" +
            " else if(@direction = 1)" +
            " begin" +
            "  select @interviewed=GROUPID,@calldate=STARTDATETIME from Outgoingcalls where ID = @callId" +
            "  update Outgoingcalls set NOTEID=@noteId where ID = @callId" +
            "  select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Outgoingcalls where ID = @callId" +
            " end" +
            " else" +
            " begin" +
            "  if((select NOTETAKERID from NewNotes where NOTEID=@noteId)" +
            " = (select STARTERUSERID from Internalcalls where ID = @callId))" +
            "   begin" +
            "    select @interviewed=ENDUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId" +
            "    update Internalcalls set NOTEID=@noteId where ID = @callId" +
            "    select ENDUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId" +
            "   end" +
            "  else" +
            "   begin" +
            "    select @interviewed=STARTERUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId" +
            "    update Internalcalls set NOTEID=@noteId where ID = @callId" +
            "    select STARTERUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId" +
            "   end" +
            "   end" +
            " update NewNotes set DIRECTION = @direction, CALLDATE = @calldate, CALLID = @callId, " +
            "INTERVIEWED=@interviewed where NOTEID = @noteId ";
}
