/*
 * Holds SQL Server (T-SQL) statements for call notes made from mobile. They match a call by its
 * exact start time and dialed number, fall back to internal calls when no external call matches,
 * create a note, read it back and link it to the call. TABLENAME in the lookup results tells the
 * caller which table the returned ID belongs to. In this file the direction codes are 1 for
 * incoming, 2 for internal and 3 for outgoing.
 */
package com.evberex.communicationsuite.persistence.statements.calls.note;

public class MobileCallNotesSqlStatements {

    /**
     * Prefers outgoing calls that match the exact start time and DIALEDTELNO. Otherwise it returns
     * internal calls with the same start time and ENDEXT = :telno, with USERID fixed at 0 and
     * GROUPID set to the party other than :userId. Neither branch uses TOP, so several rows can
     * come back.
     */
    public static final String GET_OUTGOING_OR_INTERNAL_END_CALL_ID =
            "IF EXISTS (SELECT ID FROM Outgoingcalls WHERE STARTDATETIME = :startDateTime " +
            "AND DIALEDTELNO = :extension) " +
            "BEGIN " +
            "SELECT 'Outgoingcalls' AS TABLENAME, ID, USERID, GROUPID, CALLTYPE FROM Outgoingcalls " +
            "WHERE STARTDATETIME = :startDateTime " +
            "AND DIALEDTELNO = :extension " +
            "END " +
            "ELSE " +
            "BEGIN " +
            "SELECT 'Internalcalls' AS TABLENAME, ID,0 AS USERID, CASE WHEN ENDUSERID = :userId THEN STARTERUSERID ELSE ENDUSERID END AS GROUPID, CALLTYPE FROM Internalcalls " +
            "WHERE STARTDATETIME = :startDateTime " +
            "AND ENDEXT = :telno " +
            "END ";

    /**
     * The internal fallback here matches STARTEREXT inside a window strictly between
     * :startDateTimeForInternal and :startDateTime. It returns only the latest such call.
     */
    public static final String GET_INCOMING_OR_INTERNAL_STARTER_CALL_ID =
            "IF EXISTS (SELECT ID FROM Incomingcalls WHERE STARTDATETIME = :startDateTime " +
            "AND DIALEDTELNO = :extension) " +
            "BEGIN " +
            "SELECT 'Incomingcalls' AS TABLENAME, ID, USERID, GROUPID, CALLTYPE  FROM Incomingcalls WHERE STARTDATETIME = :startDateTime " +
            "AND DIALEDTELNO = :extension " +
            "END " +
            "ELSE BEGIN " +
            "SELECT TOP 1 'Internalcalls' AS TABLENAME, ID,0 AS USERID, CASE WHEN ENDUSERID = :userId THEN STARTERUSERID ELSE ENDUSERID END AS GROUPID, CALLTYPE FROM Internalcalls WHERE (STARTDATETIME < :startDateTime AND STARTDATETIME > :startDateTimeForInternal) AND STARTEREXT = :telno ORDER BY STARTDATETIME DESC " +
            "END ";

    public static final String CREATE_NOTE =
            "INSERT INTO NewNotes " +
            "(TITLE, NOTE, NOTELEAVETIME, DIRECTION, UNITID, UNITTYPE, CALLID, CALLDATE, NOTETAKERID, CALLBACKREQUEST, SOURCE, CALLBACKTIME, INTERVIEWED) " +
            "VALUES " +
            "(:title, :note, SYSDATETIME(), :direction, :unitId, :unitType, :callId, cast(:callDate as datetime), :noteTakerId, :callBackRequest, 1, cast(:callBackTime as datetime), :interviewed) ";

    /**
     * Unlike the LIKE lookup, this compares the whole note text exactly after casting both sides
     * to nvarchar(max), and it takes the highest NOTEID.
     */
    public static final String GET_NEWNOTE = "SELECT TOP 1 NOTEID, NOTELEAVETIME, CallNoteHeaders.HEADER AS HEADER FROM NewNotes INNER JOIN CallNoteHeaders ON NewNotes.TITLE = CallNoteHeaders.ID WHERE NOTETAKERID = :noteTakerId AND UNITID = :unitId AND CAST(NOTE AS nvarchar(max)) = CAST(:body AS nvarchar(max)) ORDER BY NOTEID DESC";

    public static final String UPDATE_INCOMINGCALLS = "UPDATE Incomingcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 1 WHERE CALLID = :callId AND UNITID = :id";
    public static final String UPDATE_INTERNALCALLS = "UPDATE Internalcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 2 WHERE CALLID = :callId AND UNITID = :id";
    public static final String UPDATE_OUTGOINGCALLS = "UPDATE Outgoingcalls SET NOTEID = :noteId WHERE ID = :callId " +
            "UPDATE NewNotes SET DIRECTION = 3 WHERE CALLID = :callId AND UNITID = :id";
}
