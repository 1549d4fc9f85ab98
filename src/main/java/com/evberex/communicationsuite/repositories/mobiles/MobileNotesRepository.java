package com.evberex.communicationsuite.repositories.mobiles;

import com.evberex.communicationsuite.models.mobiles.MobileNoteCallInfo;
import com.evberex.communicationsuite.models.mobiles.MobileNoteRequest;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileNotesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * MobileNotesRepository implementation of DAO layer.
 */
@Repository
@AllArgsConstructor
public class MobileNotesRepository implements IMobileNotesRepository, LoggerSupport {

    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Check if the call to be noted is outgoing or internal.
     * Return a model containing the call id and the name of the table it was found in.
     *
     * @param request Model with the parameters for get call ID from outgoingcalls or internalcalls table
     * @return MobileNoteCallInfo model with call id from outgoingcalls or internalcalls table
     */
    @Override
    public MobileNoteCallInfo getOutgoingOrInternalEndCallInfo(MobileNoteRequest request) {
        // Exactly one branch runs. Matching Outgoingcalls rows win; Internalcalls is searched only
        // when none match. TABLENAME tells updateCallTable which table callId belongs to. Internal
        // rows report USERID 0, and GROUPID is the other party: the starter when the current user
        // is the end user, otherwise the end user.
        String sql = "IF EXISTS (SELECT ID FROM Outgoingcalls WHERE STARTDATETIME = :startDateTime AND DIALEDTELNO = :extension) " +
                "BEGIN SELECT 'Outgoingcalls' AS TABLENAME, ID, USERID, GROUPID, CALLTYPE FROM Outgoingcalls " +
                "WHERE STARTDATETIME = :startDateTime AND DIALEDTELNO = :extension " +
                "END " +
                "ELSE BEGIN SELECT 'Internalcalls' AS TABLENAME, ID,0 AS USERID, " +
                "CASE WHEN ENDUSERID = :userId THEN STARTERUSERID ELSE ENDUSERID END AS GROUPID, CALLTYPE FROM Internalcalls " +
                "WHERE STARTDATETIME = :startDateTime AND ENDEXT = :telno " +
                "END ";

        // These parameters are shared with the incoming lookup; startDateTimeForInternal is bound
        // here but not used by this query.
        MapSqlParameterSource mapParams = this.setCallTableParameters(request);

        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(mapParams));

        List<MobileNoteCallInfo> callInfo = namedParameterJdbcTemplate.query(sql, mapParams,
                (rs, rowNum) -> MobileNoteCallInfo.builder()
                        .tableName(rs.getString("TABLENAME"))
                        .callId(rs.getString("ID"))
                        .userId(rs.getString("USERID"))
                        .groupId(rs.getString("GROUPID"))
                        .callType(rs.getString("CALLTYPE"))
                        .build());

        // Only the first matching row is used; null when neither table matches.
        return callInfo.stream().findFirst().orElse(null);
    }

    /**
     * Check if the call to be noted is incoming or internal.
     * Return a model containing the call id and the name of the table it was found in.
     *
     * @param request Model with the parameters for get call ID from incomingcalls or internalcalls table
     * @return MobileNoteCallInfo model with call id from incomingcalls or internalcalls table
     */
    @Override
    public MobileNoteCallInfo getIncomingOrInternalEndCallInfo(MobileNoteRequest request) {
        // The Internalcalls fallback matches on the starter extension and a window that excludes
        // both ends. For a start of 10:15:05 it accepts 10:14:56 to 10:15:04, and the latest one
        // wins. The :startDateTimeForInternal value is bound only when the call direction is 2.
        String sql = "IF EXISTS (SELECT ID FROM Incomingcalls WHERE STARTDATETIME = :startDateTime AND DIALEDTELNO = :extension) " +
                "BEGIN SELECT 'Incomingcalls' AS TABLENAME, ID, USERID, GROUPID, CALLTYPE  FROM Incomingcalls " +
                "WHERE STARTDATETIME = :startDateTime AND DIALEDTELNO = :extension " +
                "END " +
                "ELSE BEGIN SELECT TOP 1 'Internalcalls' AS TABLENAME, ID,0 AS USERID, " +
                "CASE WHEN ENDUSERID = :userId THEN STARTERUSERID " +
                "ELSE ENDUSERID END AS GROUPID, CALLTYPE FROM Internalcalls " +
                "WHERE (STARTDATETIME < :startDateTime AND STARTDATETIME > :startDateTimeForInternal) AND STARTEREXT = :telno " +
                "ORDER BY STARTDATETIME DESC " +
                "END ";

        MapSqlParameterSource mapParams = this.setCallTableParameters(request);

        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(mapParams));

        List<MobileNoteCallInfo> callInfo = namedParameterJdbcTemplate.query(sql, mapParams,
                (rs, rowNum) -> MobileNoteCallInfo.builder()
                        .tableName(rs.getString("TABLENAME"))
                        .callId(rs.getString("ID"))
                        .userId(rs.getString("USERID"))
                        .groupId(rs.getString("GROUPID"))
                        .callType(rs.getString("CALLTYPE"))
                        .build());

        return callInfo.stream().findFirst().orElse(null);
    }

    /**
     * Save the mobile note in the DB.
     *
     * @param callInfo MobileNoteCallInfo model providing the call id and the interviewed group
     * @param request  MobileNoteRequest with information to save the note into DB
     * @return Boolean: true if note has been saved, false if has not
     */
    @Override
    public Boolean saveNote(MobileNoteCallInfo callInfo, MobileNoteRequest request) {
        // SOURCE is fixed at 1 and NOTELEAVETIME comes from the database clock. callDate and
        // callBackTime arrive as strings and are cast to datetime by SQL Server.
        String sql = "INSERT INTO NewNotes (TITLE, NOTE, NOTELEAVETIME, DIRECTION, UNITID, UNITTYPE, CALLID, CALLDATE, " +
                "NOTETAKERID, CALLBACKREQUEST, SOURCE, CALLBACKTIME, INTERVIEWED) " +
                "VALUES (:title, :note, SYSDATETIME(), :direction, :unitId, :unitType, :callId, cast(:callDate as datetime), :noteTakerId, " +
                ":callBackRequest, 1, cast(:callBackTime as datetime), :interviewed) ";

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("note", request.getBody());
        map.addValue("title", request.getHeader());
        map.addValue("direction", request.getCallDirection());
        map.addValue("unitId", request.getTo());
        map.addValue("unitType", request.getUnitType());
        map.addValue("callId", callInfo.getCallId());
        map.addValue("callDate", request.getStartDateTime());
        // The note taker is the user in the current request context, not a field of the request.
        map.addValue("noteTakerId", ContextManager.get().getUser().getUserId());
        map.addValue("callBackRequest", request.getCallBackRequest());
        if (request.getTimestamp() == null) {
            map.addValue("callBackTime", 91);
        } else {
            map.addValue("callBackTime", request.getTimestamp());
        }
        // A null group id stores NULL. A non-numeric group id throws NumberFormatException before
        // any insert.
        map.addValue("interviewed", callInfo.getGroupId() == null ? null : Long.parseLong(callInfo.getGroupId()));

        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(map));

        Integer validation = namedParameterJdbcTemplate.update(sql, map);

        // True only when exactly one row was inserted.
        return Boolean.TRUE.equals(validation == 1);
    }

    /**
     * Get note leave time saved previously of new mobile note.
     *
     * @param request MobileNoteRequest with information to get the new note leave time from DB
     * @return Map <String, String> with noteId, noteLeaveTime and header saved on DB
     */
    @Override
    public Map<String, String> getNewNoteInfo(MobileNoteRequest request) {
        // The newest note with exactly this body is taken. Notes whose TITLE has no
        // CallNoteHeaders row are never found, because of the inner join.
        String sql = "SELECT TOP 1 NOTEID, NOTELEAVETIME, CallNoteHeaders.HEADER AS HEADER " +
                "FROM NewNotes INNER JOIN CallNoteHeaders ON NewNotes.TITLE = CallNoteHeaders.ID " +
                "WHERE NOTETAKERID = :noteTakerId " +
                "AND UNITID = :unitId " +
                "AND CAST(NOTE AS nvarchar(max)) = CAST(:body AS nvarchar(max)) ORDER BY NOTEID DESC";

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("noteTakerId", ContextManager.get().getUser().getUserId());
        map.addValue("unitId", request.getTo());
        map.addValue("body", request.getBody());

        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(map));

        // queryForObject throws EmptyResultDataAccessException when no saved note matches, rather
        // than returning null.
        return namedParameterJdbcTemplate.queryForObject(sql, map, (rc, rowNum) -> {
            Map<String, String> note = new HashMap<>();
            note.put("noteId", rc.getString("NOTEID"));
            note.put("noteLeaveTime", rc.getString("NOTELEAVETIME"));
            note.put("header", rc.getString("HEADER"));
            return note;
        });
    }

    /**
     * Update tables Outgoingcalls, Incomingcalls or Internalcalls after note action.
     *
     * @param tableName name of the calls table to update
     * @param noteID    note Id to update table
     * @param callId    call id to update table
     * @param userId    User id to update table
     * @return Boolean: true if table has been updated, false if has not
     */
    @Override
    public Boolean updateCallTable(String tableName, String noteID, String callId, String userId) {
        String sql;
        // tableName must be non-null. Any value other than the two outgoing/incoming names goes to
        // the Internalcalls branch. The DIRECTION set on the note is 3 for outgoing, 1 for
        // incoming and 2 for internal.
        if (tableName.equals("Outgoingcalls")) {
            sql = "UPDATE Outgoingcalls SET NOTEID = :noteId WHERE ID = :callId " +
                    "UPDATE NewNotes SET DIRECTION = 3 WHERE CALLID = :callId AND UNITID = :id";
        } else if (tableName.equals("Incomingcalls")) {
            sql = "UPDATE Incomingcalls SET NOTEID = :noteId WHERE ID = :callId " +
                    "UPDATE NewNotes SET DIRECTION = 1 WHERE CALLID = :callId AND UNITID = :id";
        } else {
            sql = "UPDATE Internalcalls SET NOTEID = :noteId WHERE ID = :callId " +
                    "UPDATE NewNotes SET DIRECTION = 2 WHERE CALLID = :callId AND UNITID = :id";
        }

        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("noteId", noteID);
        map.addValue("callId", callId);
        map.addValue("id", userId);

        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(map));

        // Get the count of the number of rows updated
        Integer validation = namedParameterJdbcTemplate.update(sql, map);

        // True only when the reported update count is exactly 1.
        return Boolean.TRUE.equals(validation == 1);
    }

    /**
     * Prepare the QueryParameters for the corresponding Calls Table.
     *
     * @param request Model containing the query parameters.
     * @return MapSqlParameterSource parameters' list to be used in the query.
     */
    private MapSqlParameterSource setCallTableParameters(MobileNoteRequest request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("startDateTime", request.getStartDateTime());
        mapParams.addValue("userId", ContextManager.get().getUser().getUserId());
        mapParams.addValue("extension", request.getExtension());
        mapParams.addValue("telno", request.getTelNo());

        // The call direction must be non-null; a null direction throws here.
        if (request.getCallDirection().equals(2)) {
            // Lower bound of a 10-second window for matching the Internalcalls start time
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The start time must match "yyyy-MM-dd HH:mm:ss" exactly, otherwise
            // DateTimeParseException is thrown.
            LocalDateTime startDate = LocalDateTime.parse(request.getStartDateTime(), formatter);
            // Crossing minute or day boundaries is handled, e.g. 00:00:05 becomes 23:59:55 of the
            // previous day.
            startDate = startDate.minusSeconds(10);
            String startDateTimeForInternalcalls = startDate.format(formatter);
            mapParams.addValue("startDateTimeForInternal", startDateTimeForInternalcalls);
        }
        return mapParams;
    }
}
