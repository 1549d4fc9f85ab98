/*
 * Stores and reads call notes in SQL Server tables through Spring JDBC, links notes to incoming,
 * outgoing or internal calls, lists calls that still lack a note, pages notes within the viewer's
 * permission scope, and keeps callback-wait rows up to date. The flag values 1, 2 and 3 pick the
 * call table throughout, and the same numbers are written to a note's DIRECTION. The company,
 * department and site repositories supply the authorised ID lists that become SQL fragments. The
 * header map built by getCallNotesHeaders is keyed by header ID as a string. getNoteList and
 * getRelatedNotes use it to turn TITLE into text, so callers fetch the headers first. saveNote
 * takes the acting user from ContextManager, so it only works where that context is set.
 */
package com.evberex.communicationsuite.repositories.calls.note;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.models.calls.note.CallNotesResponse;
import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;
import com.evberex.communicationsuite.models.entities.table.CallNoteHeadersEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.calls.note.ICallNotesRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.CallNoteMailUtility;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * This class and containing methods will use for returning necessary data.
 *
 * Implements the interface {@link ICallNotesRepository}.
 */
@Repository
@AllArgsConstructor
public class CallNotesRepository implements ICallNotesRepository, LoggerSupport {

    /**
     * Plain template, used only for the unparameterised note count in getNoteList; every other
     * statement goes through the named-parameter template.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the viewer's authorised site IDs, which become LIKE patterns in getCallNotesHeaders
     * and an IN list in getUsersString.
     */
    private ISettingsSiteRepository siteRepository;

    /**
     * Sends the notification mail after a note is saved or linked to a call; it receives the
     * recipient, the note taker, the counterpart, the note text, the header text and a resource
     * bundle.
     */
    private CallNoteMailUtility callNoteMailUtility;

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * Supplies the authorised company IDs for a read right. They are bound as a list parameter in
     * getCallNotesHeaders and inlined as text in getUsersString and getRelatedNotes.
     */
    private ISettingsCompanyRepository companyRepository;

    private ISettingsDepartmentRepository departmentRepository;

    /**
     * Looked up only in saveNote, to get the recipient's locale for the mail text.
     */
    private IUserRepository userRepository;

    /**
     * Call-direction flags. They double as table selectors and as the DIRECTION value stored on a
     * note. Outgoing is 1, incoming 2 and internal 3, so the range check "flag between
     * OUTGOINGCALLS and INTERNALCALLS" covers exactly these three tables.
     */
    public static final Integer INCOMINGCALLS = 2;
    public static final Integer INTERNALCALLS = 3;
    public static final Integer OUTGOINGCALLS = 1;

    /**
     * Inserts a note, reads back its ID, links it to its call when a call is given, and mails the
     * recipient. For flags 1 to 3 it first loads the call's owner, counterpart and start time; any
     * other flag skips that lookup and leaves callDate and groupID null. Every failure, including
     * an exception thrown by a query or a number parse, ends in the catch and returns false, so
     * callers only get success or failure.
     */
    @Override
    public Boolean saveNote(final CallNotesRequest parameters, final ResourceBundle resourceBundle) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        try {

            String header = parameters.getHeader();
            String notes = parameters.getNote();
            // Stays empty unless the call lookup runs; it then holds the call's user ID and is
            // used as UNITID when the note's direction is set on the call.
            String id = new String();
            Integer viewerID = ContextManager.get().getUser().getUserId();
            String callId = parameters.getCallId();
            String callDate = null;
            String timeStamp = parameters.getTimeStamp();
            String to = parameters.getId();
            String groupID = null;
            Integer flag = parameters.getFlag();
            Integer type = parameters.getType();
            Integer callBackRequest = parameters.getCallBackRequest();

            // A null flag is rejected before any database work is done.
            if (flag == null) {
                return false;
            }

            String query = "";
            mapParams.addValue("callId", callId);

            if (flag.equals(INCOMINGCALLS)) {

                query = "SELECT USERID, GROUPID, STARTDATETIME, CALLTYPE FROM Incomingcalls WHERE ID = :callId";

            } else if (flag.equals(OUTGOINGCALLS)) {

                query = "SELECT USERID, GROUPID, STARTDATETIME, CALLTYPE FROM Outgoingcalls WHERE ID = :callId";

            } else if (flag.equals(INTERNALCALLS)) {

                // For internal calls there is no single owner column. The viewer's own ID stands
                // in as the first column, and the counterpart is whichever end the viewer is not.
                // Example: viewer 7 on a call with STARTERUSERID 7 and ENDUSERID 12 gives groupid
                // 12; if the viewer was ENDUSERID 12, groupid is 7.
                query = "SELECT :viewerId, CASE WHEN ENDUSERID = :viewerId THEN STARTERUSERID ELSE ENDUSERID END AS groupid, STARTDATETIME, CALLTYPE FROM Internalcalls WHERE ID = :callId";
                mapParams.addValue("viewerId", viewerID);

            }

            if (flag >= OUTGOINGCALLS && flag <= INTERNALCALLS) {
                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                // queryForObject throws when no call row matches the ID, so an unknown callId
                // reaches the catch and returns false instead of reaching the null check below.
                ArrayList<String> call = jdbcTemplateNamed.queryForObject(query, mapParams, (resultSet, rowNum) ->
                        new ArrayList<>(Arrays.asList(resultSet.getString(1), resultSet.getString(2),
                                resultSet.getString(3), resultSet.getString(4))));

                if (!Objects.nonNull(call)) {
                    return false;
                }

                // A null or empty owner is normalised to "0" and then rejected, so a note is never
                // linked to a call that has no user.
                id = (Objects.nonNull(call.get(0)) && call.get(0).length() > 0) ? call.get(0) : "0";
                callDate = call.get(2);
                groupID = call.get(1);

                if (id.equals("0")) {
                    return false;
                }
            }

            // A recipient of "-1" or the text "null" means the note is addressed to the viewer. A
            // null recipient throws here and the method returns false.
            if (to.equals("-1") || to.equalsIgnoreCase("null")) {
                to = viewerID.toString();
            }

            // A fresh parameter source keeps the lookup's viewerId and callId bindings from
            // leaking into the insert.
            mapParams = new MapSqlParameterSource();
            mapParams.addValue("note", notes);
            mapParams.addValue("title", header);
            mapParams.addValue("direction", flag);
            // The recipient must be numeric; a non-numeric value throws and the method returns
            // false.
            mapParams.addValue("unitId", Integer.parseInt(to));
            mapParams.addValue("unitType", type);
            mapParams.addValue("callId", callId);
            mapParams.addValue("callDate", callDate);
            mapParams.addValue("noteTakerId", viewerID);
            mapParams.addValue("callBackRequest", callBackRequest);

            // Both branches bind the value as callBackTime, and the insert CASTs it to datetime,
            // so a supplied timestamp must be a string SQL Server can parse.
            if (timeStamp == null) {
                mapParams.addValue("callBackTime", 91);
            } else {
                mapParams.addValue("callBackTime", timeStamp);
            }
            // The counterpart ID is stored as a BIGINT. It stays null when the call lookup was
            // skipped or returned no counterpart.
            mapParams.addValue("interviewed", groupID == null ? null : Long.parseLong(groupID));

            getLogger().debug("QUERY:: " + "INSERT INTO NewNotes " +
                    "(TITLE, NOTE, NOTELEAVETIME, DIRECTION, UNITID, UNITTYPE, CALLID, CALLDATE, NOTETAKERID, CALLBACKREQUEST, SOURCE, CALLBACKTIME, INTERVIEWED) " +
                    "VALUES (:title, :note, SYSDATETIME(), :direction, :unitId, :unitType, :callId, CAST(:callDate AS datetime), " +
                    ":noteTakerId, :callBackRequest, 1, CAST(:callBackTime AS datetime), :interviewed) ");
            getLogger().debug(getParameterString(mapParams));
            // SOURCE is written as 1, and getNoteList only lists notes whose SOURCE is 1, so notes
            // saved here show up in that list. NOTELEAVETIME is set by the database clock, not by
            // the application.
            jdbcTemplateNamed.update("INSERT INTO NewNotes " +
                   "(TITLE, NOTE, NOTELEAVETIME, DIRECTION, UNITID, UNITTYPE, CALLID, CALLDATE, NOTETAKERID, CALLBACKREQUEST, SOURCE, CALLBACKTIME, INTERVIEWED) " +
                   "VALUES (:title, :note, SYSDATETIME(), :direction, :unitId, :unitType, :callId, CAST(:callDate AS datetime), " +
                   ":noteTakerId, :callBackRequest, 1, CAST(:callBackTime AS datetime), :interviewed) ", mapParams);
            getLogger().debug("QUERY:: " + "SELECT TOP 1 NOTEID, NOTELEAVETIME, CallNoteHeaders.HEADER AS HEADER FROM NewNotes" +
                    " INNER JOIN CallNoteHeaders ON NewNotes.TITLE = CallNoteHeaders.ID WHERE NOTETAKERID = :noteTakerId AND UNITID = :unitId AND CAST(NOTE AS nvarchar(max)) = CAST(:note AS nvarchar(max)) ORDER BY NOTELEAVETIME DESC");
            getLogger().debug(getParameterString(mapParams));
            // The new NOTEID is found again by note taker, recipient and exact note text, with the
            // newest first, so two identical notes from the same person resolve to the latest one.
            // The inner join requires TITLE to be an existing CallNoteHeaders ID; otherwise no row
            // comes back and queryForObject throws, so the method returns false even though the
            // insert has already run.
            ArrayList<String> newNote = jdbcTemplateNamed.queryForObject("SELECT TOP 1 NOTEID, NOTELEAVETIME, CallNoteHeaders.HEADER AS HEADER FROM NewNotes" +
                            " INNER JOIN CallNoteHeaders ON NewNotes.TITLE = CallNoteHeaders.ID WHERE NOTETAKERID = :noteTakerId AND UNITID = :unitId" +
                            " AND CAST(NOTE AS nvarchar(max)) = CAST(:note AS nvarchar(max)) ORDER BY NOTELEAVETIME DESC", mapParams,
                    (resultSet, rowNum) -> new ArrayList<>(Arrays.asList(resultSet.getString("NOTEID"),
                            resultSet.getString("NOTELEAVETIME"), resultSet.getString("HEADER"))));

            if (!Objects.nonNull(newNote)) {
                return false;
            }

            String noteID = newNote.get(0);
            String noteLeaveTime = newNote.get(1);
            // The header variable is replaced with the header text from the join, which is what
            // the mail shows instead of the title ID.
            header = newNote.get(2);

            // Linking and mailing happen only when a real call is referenced. A flag of -1 or a
            // callId of "0" ends the method here with true once the note is stored.
            if (flag != -1 && !callId.equals("0")) {
                query = "";

                if (flag >= OUTGOINGCALLS && flag <= INTERNALCALLS) {

                    if (flag.equals(INCOMINGCALLS)) {
                        // Each batch holds two statements. The first stores the note on the call
                        // row. The second sets DIRECTION on every note for that call whose UNITID
                        // equals the call's user ID.
                        query = "UPDATE Incomingcalls SET NOTEID = :noteId WHERE ID = :callId " +
                                "UPDATE NewNotes SET DIRECTION = 2 WHERE CALLID = :callId AND UNITID = :id";
                    } else if (flag.equals(INTERNALCALLS)) {
                        query = "UPDATE Internalcalls SET NOTEID = :noteId WHERE ID = :callId " +
                                "UPDATE NewNotes SET DIRECTION = 3 WHERE CALLID = :callId AND UNITID = :id";
                    } else if (flag.equals(OUTGOINGCALLS)) {
                        query = "UPDATE Outgoingcalls SET NOTEID = :noteId WHERE ID = :callId " +
                                "UPDATE NewNotes SET DIRECTION = 1 WHERE CALLID = :callId AND UNITID = :id";
                    }

                    // A separate map holds just the three names the linking batch uses, so the
                    // insert's bindings are not sent with it.
                    MapSqlParameterSource map = new MapSqlParameterSource();
                    map.addValue("noteId", noteID);
                    map.addValue("callId", callId);
                    map.addValue("id", id);
                    getLogger().debug("QUERY:: " + query);
                    getLogger().debug(getParameterString(mapParams));
                    jdbcTemplateNamed.update(query, map);
                }

                User user = userRepository.getUserInfoById(to);
                // The mail text uses the recipient's locale; the bundle passed in stands in when the
                // recipient has no organisation row, so a saved note is not reported as failed.
                ResourceBundle bundle = Objects.nonNull(user) ? ResourceBundle.getBundle("messages", new Locale(user.getLocale())) : resourceBundle;

                // Mail goes out only when the call has a real counterpart and the note is for
                // someone other than the viewer, so notes to oneself and notes without a call send
                // nothing.
                if (Objects.nonNull(groupID) && !groupID.equals("0") && !to.equalsIgnoreCase(viewerID.toString())) {
                    // The call's start time is shown when known; otherwise the note's save time
                    // from the read-back is used, which covers flags outside 1 to 3.
                    String callOrNoteTime = Objects.nonNull(callDate) ? callDate : noteLeaveTime;
                    callNoteMailUtility.sendMail(to, viewerID, groupID, notes, header, callBackRequest, timeStamp, callOrNoteTime, bundle);
                }
            }
        } catch (Exception e) {
            // The stack trace is printed rather than logged, and the failure is reported only
            // through the false return value.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Offers the user's calls that have no note yet (NOTEID null or 0) from all three call tables
     * within a time window, newest first. Each entry is a map with value = call ID, text =
     * counterpart, start time and duration, and flag = call direction, ready for a selection list.
     */
    @Override
    public ArrayList<Map<String, Object>> getConversationList(final CallNotesRequest callNotesRequest,
                                                              final Integer userId) {

        MapSqlParameterSource mParams = new MapSqlParameterSource();
        mParams.addValue("userId", userId);
        // Both bounds must be present to use the caller's window. Otherwise start is today's date
        // with no time part, which SQL Server reads as midnight, and end is the current time, so
        // only today's calls so far are offered.
        if (Objects.nonNull(callNotesRequest.getNoteStartTime()) && Objects.nonNull(callNotesRequest.getNoteEndTime())) {
            mParams.addValue("start", callNotesRequest.getNoteStartTime());
            mParams.addValue("end", callNotesRequest.getNoteEndTime());
        } else {
            DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            mParams.addValue("start", LocalDate.now().format(formatterDateTime));
            formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            mParams.addValue("end", LocalDateTime.now().format(formatterDateTime));
        }

        // Internal calls are queried twice: once where the user started the call, naming ENDUSERID
        // as counterpart, and once where the user received it, naming STARTERUSERID. temp keeps
        // the first 16 characters of the datetime2 text, "yyyy-MM-dd HH:mm", so sorting it as text
        // in descending order also sorts by time. UNION also drops rows that are exact duplicates.
        getLogger().debug("QUERY:: " + "SELECT * FROM (" +
                "SELECT 2 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Incomingcalls.GROUPID, Incomingcalls.CALLTYPE) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Incomingcalls " +
                "WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND USERID = :userId " +
                "UNION " +
                "SELECT 3 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Internalcalls.ENDUSERID, 3) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Internalcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND (STARTERUSERID = :userId)" +
                "UNION " +
                "SELECT 3 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Internalcalls.STARTERUSERID, 3) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Internalcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND (ENDUSERID = :userId )" +
                "UNION " +
                "SELECT 1 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Outgoingcalls.GROUPID, Outgoingcalls.CALLTYPE) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Outgoingcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND USERID = :userId" +
                " ) tb order by temp desc");
        getLogger().debug(getParameterString(mParams));
        // Example text: counterpart "Reception", temp "2021-01-01 09:30" and DURATION "45 sec."
        // give "Reception 2021-01-01 09:30 (45 sec.)". Collectors.toMap builds a hash map, so the
        // key order of each entry is not kept.
        List<Map<String, Object>> result =  jdbcTemplateNamed.query("SELECT * FROM (" +
                "SELECT 2 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Incomingcalls.GROUPID, Incomingcalls.CALLTYPE) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Incomingcalls " +
                "WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND USERID = :userId " +
                "UNION " +
                "SELECT 3 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Internalcalls.ENDUSERID, 3) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Internalcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND (STARTERUSERID = :userId)" +
                "UNION " +
                "SELECT 3 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Internalcalls.STARTERUSERID, 3) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Internalcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND (ENDUSERID = :userId )" +
                "UNION " +
                "SELECT 1 AS flag, ID AS CALLID, LEFT(CAST(STARTDATETIME AS datetime2), 16) AS temp, dbo.getUserDefinitionString(Outgoingcalls.GROUPID, Outgoingcalls.CALLTYPE) AS Aranan, " +
                "CONCAT(CAST(DURATION AS varchar), ' sec.') AS DURATION FROM Outgoingcalls WHERE (STARTDATETIME BETWEEN :start AND :end) AND (NOTEID IS NULL OR NOTEID = 0) AND USERID = :userId" +
                " ) tb order by temp desc", mParams, (rs, rowNum) -> Stream.of(
                new AbstractMap.SimpleEntry<>("value", rs.getString("CALLID")),
                new AbstractMap.SimpleEntry<>("text", rs.getString("Aranan") + " " + rs.getString("temp") + " (" + rs.getString("DURATION") + ")"),
                new AbstractMap.SimpleEntry<>("flag", rs.getString("flag") == null ? -1 : rs.getString("flag")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        // The result is copied into an ArrayList to match the declared return type.
        return new ArrayList<>(result);
    }


    /**
     * Returns one page of notes that the viewer may see, each carrying the total count of matching
     * notes for pagination. It builds a T-SQL batch that fills a table variable with all filtered,
     * numbered notes and then selects the requested row range. Any failure prints the stack trace
     * and returns an empty list.
     */
    @Override
    public ArrayList<CallNotesResponse> getNoteList(final String viewerID, Map<String, Object> headerList,
                                                    final CallNotesRequest parameters, final Integer readRight) {

        List<CallNotesResponse> noteList = new ArrayList<>();
        // Row numbers from ROW_NUMBER start at 1, so startIndex is shifted by one and endIndex
        // acts as a page size. Example: startIndex 20 and endIndex 10 give rows 21 to 30. With
        // neither index set, rows 0 to 10 yield the first ten notes. endIndex requires startIndex,
        // because its sum unboxes startIndex outside the try block.
        Integer start = parameters.getStartIndex() != null ? parameters.getStartIndex() + 1 : 0;
        Integer end = parameters.getEndIndex() != null ? parameters.getStartIndex() + parameters.getEndIndex() : 10;

        // The scope fragment is inlined twice into IN (...). It matches a note when either its
        // recipient or its author falls within the viewer's permission scope.
        String usersString = getUsersString(readRight, viewerID);
        try {
            String sql = "SELECT COUNT(*) FROM NewNotes";
            getLogger().debug("QUERY:: " + sql);
            // The count covers every note, not just those in scope. It only short-circuits the
            // case where the table is empty.
            Integer noteCount = jdbcTemplate.queryForObject(sql, Integer.class);
            if (noteCount == 0) {
                return new ArrayList<>();
            }
            StringBuilder query = new StringBuilder();
            // NOTERECIPIANT resolves UNITID by UNITTYPE: 1 user, 2 department, 3 site, 5 company;
            // any other type gives null. The output CALLDATE is '-' for direction -1, otherwise
            // the call date or the save time formatted with style 121. The title filter maps
            // header text to its ID and falls back to 0 when the text is unknown, so an unknown
            // title matches nothing. COUNT is computed over the whole table variable, so every
            // returned row carries the same total.
            query.append("DECLARE @return TABLE (row INT, NOTETAKERID INT, NOTEID INT, TITLE INT, NOTE VARCHAR(MAX), NOTELEAVETIME DATETIME, NOTERECIPIANT VARCHAR(200),")
                    .append(" UNITID BIGINT, NOTETAKER VARCHAR(100), INTERVIEWED BIGINT, CALLBACKREQUEST INT, CALLBACKTIME DATETIME, CALLDATE NVARCHAR(23), DIRECTION INT, CALLID BIGINT) ")
                    .append("INSERT INTO @return ")
                    .append("SELECT ROW_NUMBER() OVER (ORDER BY CALLDATE DESC) AS row, NOTETAKERID, NOTEID, TITLE, NOTE, NOTELEAVETIME, CASE WHEN UNITTYPE = 1 THEN ")
                    .append("(SELECT FIRSTNAME FROM Users WHERE Users.USERID = UNITID) WHEN UNITTYPE = 2 THEN ")
                    .append("(SELECT DEPARTMENTNAME FROM Department WHERE DEPARTMENTID = UNITID) WHEN UNITTYPE = 3 THEN ")
                    .append("(SELECT SITENAME FROM Sites WHERE SITEID = UNITID) WHEN UNITTYPE = 5 THEN ")
                    .append("(SELECT COMPANYNAME FROM Company WHERE COMPANYID = UNITID) END AS NOTERECIPIANT, UNITID, ")
                    .append("(SELECT FIRSTNAME FROM Users WHERE Users.USERID = NOTETAKERID) AS NOTETAKER, INTERVIEWED, CALLBACKREQUEST, " +
                            "CALLBACKTIME, CASE WHEN DIRECTION = :minusOne THEN '-' ELSE CASE WHEN CALLDATE IS NULL THEN CONVERT(NVARCHAR(23), NOTELEAVETIME, 121) ELSE CONVERT(NVARCHAR(23), CALLDATE, 121) END END AS CALLDATE, DIRECTION, CALLID FROM NewNotes ")
                    .append("WHERE (UNITID IN (").append(usersString).append(") OR NOTETAKERID IN (")
                    .append(usersString).append(")) AND SOURCE = 1 ")
                    .append(Objects.nonNull(parameters.getNoteTaker()) ? " AND (SELECT FIRSTNAME FROM Users WHERE Users.USERID = NOTETAKERID) LIKE :noteTaker  COLLATE SQL_Latin1_General_CP1_CI_AI " : "")
                    .append(Objects.nonNull(parameters.getNote()) ? " AND NOTE LIKE :note COLLATE SQL_Latin1_General_CP1_CI_AI " : "")
                    .append(Objects.nonNull(parameters.getCallDateType()) ? getDateTypeFilterString(parameters.getCallDateType(), "CALLDATE") : "")
                    .append(Objects.nonNull(parameters.getNoteDateType()) ? getDateTypeFilterString(parameters.getNoteDateType(), "NOTELEAVETIME") : "")
                    .append(Objects.nonNull(parameters.getInterviewee()) ? " AND dbo.getUserDefinitionString(INTERVIEWED, (SELECT CASE WHEN DIRECTION = 1 THEN (SELECT CALLTYPE FROM Outgoingcalls WHERE ID = CALLID) " +
                            " WHEN DIRECTION = 2 THEN (SELECT CALLTYPE FROM Incomingcalls WHERE ID = CALLID) WHEN DIRECTION = 3 THEN 3 ELSE 0 END AS CALLTYPE)) LIKE :interviewee COLLATE SQL_Latin1_General_CP1_CI_AI " : "")
                    .append(Objects.nonNull(parameters.getTitle()) ? " AND TITLE = CASE WHEN EXISTS(SELECT ID FROM CallNoteHeaders WHERE HEADER = :title) THEN (SELECT ID FROM CallNoteHeaders WHERE HEADER = :title) ELSE 0 END " : "")
                    .append(" SELECT * ,dbo.getUserDefinitionString(INTERVIEWED, (SELECT CASE WHEN DIRECTION = 1 THEN (SELECT CALLTYPE FROM Outgoingcalls WHERE ID = CALLID) " +
                            "WHEN DIRECTION = 2 THEN (SELECT CALLTYPE FROM Incomingcalls WHERE ID = CALLID) WHEN DIRECTION = 3 THEN 3 ELSE 0 END AS CALLTYPE)) AS INTERWIEVEDNAME, (SELECT COUNT(*) FROM @return) AS COUNT FROM @return ")
                    .append(" WHERE row BETWEEN :start AND :end ")
                    .append("ORDER BY CALLDATE DESC ");

            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            mapParams.addValue("start", start);
            mapParams.addValue("end", end);

            // The text filters are wrapped in % for substring matching. With the accent- and
            // case-insensitive collation, a filter "ozg" would also match "Özgür".
            if (Objects.nonNull(parameters.getNoteTaker())) {
                mapParams.addValue("noteTaker", "%" + parameters.getNoteTaker() + "%");
            }
            if (Objects.nonNull(parameters.getNote())) {
                mapParams.addValue("note", "%" + parameters.getNote() + "%");
            }
            if (Objects.nonNull(parameters.getInterviewee())) {
                mapParams.addValue("interviewee", "%" + parameters.getInterviewee() + "%");
            }
            if (Objects.nonNull(parameters.getTitle())) {
                mapParams.addValue("title", parameters.getTitle());
            }
            mapParams.addValue("minusOne", -1);

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            // The author column shows "author -> recipient" unless both names are equal. Example:
            // "Ann" writing to "Sales" shows "Ann -> Sales". The title is looked up in headerList
            // by TITLE. A TITLE missing from the map throws, the catch takes over, and the method
            // returns an empty list. The counterpart name falls back to null when the viewer wrote
            // the note and no name is known, and to "-" otherwise. callBackRequest is true only
            // for the value 1.
            noteList = jdbcTemplateNamed.query(query.toString(), mapParams, (rs, rowNum) ->
                    CallNotesResponse.builder()
                            .noteTaker(rs.getString("NOTETAKER") == null ? "-" : rs.getString("NOTETAKER").equals(rs.getString("NOTERECIPIANT")) ?
                                    rs.getString("NOTETAKER") : (rs.getString("NOTETAKER") + " -> " + rs.getString("NOTERECIPIANT")))
                            .noteId(rs.getString("NOTEID") == null ? "-" : rs.getString("NOTEID"))
                            .noteTitle(rs.getString("TITLE") == null ? "-" : headerList.get(rs.getString("TITLE")).toString())
                            .note(rs.getString("NOTE") == null ? "-" : rs.getString("NOTE"))
                            .noteLeaveTime(rs.getString("NOTELEAVETIME") == null ? "-" : rs.getString("NOTELEAVETIME"))
                            .unitId(rs.getString("UNITID") == null ? "-" : rs.getString("UNITID"))
                            .groupId(rs.getString("INTERVIEWED") == null ? "-" : rs.getString("INTERVIEWED"))
                            .contactTime(rs.getString("CALLDATE") == null ? "-" : rs.getString("CALLDATE"))
                            .notesInterview(rs.getString("INTERWIEVEDNAME") != null && !rs.getString("INTERWIEVEDNAME").equals("-") ?
                                    rs.getString("INTERWIEVEDNAME") : rs.getString("NOTETAKERID").equals(viewerID) ? null : "-")
                            .callBackRequest(rs.getInt("CALLBACKREQUEST") == 1)
                            .count(rs.getInt("COUNT"))
                            .build());

        } catch (Exception e) {
            // noteList keeps its initial empty list when the query or the mapping fails, so the
            // caller receives an empty page.
            e.printStackTrace();
        }
        return new ArrayList<>(noteList);
    }


    /**
     * Returns the given note together with up to 15 other notes about the same counterpart (the
     * same INTERVIEWED value), limited by the read right, as maps ordered by save time, newest
     * first. Titles are resolved through headerList, and any failure returns an empty list.
     */
    @Override
    public ArrayList<Map<String, Object>> getRelatedNotes(final String viewerID, final String noteId,
                                                          final Integer readRight, final Map<String, Object> headerList) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            mapParams.addValue("noteID", noteId);

            getLogger().debug("QUERY:: " + "SELECT COUNT(*) FROM NewNotes WHERE NOTEID = :noteID AND NOTELEAVETIME > DATEADD(DAY, -2, SYSDATETIME())");
            getLogger().debug(getParameterString(mapParams));
            Integer newNotesCount = jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM NewNotes " +
                            "WHERE NOTEID = :noteID AND NOTELEAVETIME > DATEADD(DAY, -2, SYSDATETIME())"
                    , mapParams, Integer.class);

            if (newNotesCount < 0) {
                return new ArrayList<>();
            }

            // With the COMPANY right, an empty company list ends the method with an empty result.
            // The list's toString, for example "[4, 9]", loses its brackets to become the SQL list
            // "4, 9".
            List<Integer> companyList = companyRepository.getAuthorisedCompanyList(Integer.parseInt(viewerID), readRight);
            StringBuilder userListString = new StringBuilder();
            if (readRight == PermissionTypeEnums.COMPANY.ordinal()) {
                if (companyList.isEmpty()) return new ArrayList<>();
                userListString.append(" AND UNITID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (")
                        .append(companyList.toString().substring(1, companyList.toString().length() - 1)).append(")))");
            } else if (readRight == PermissionTypeEnums.UNIT.ordinal()) {
                // With the UNIT right, notes are limited to recipients whose default department is
                // one of the viewer's active departments, taken from both the extension table and
                // the user's own default.
                userListString.append(" AND UNITID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN(")
                        .append("SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl")
                        .append("))");
            } else if (readRight == 3) {
                // Right 3 limits recipients by site in the same way, and right 2 requires both the
                // site and the department to match. Right 1 limits notes to the viewer as
                // recipient. Any other value adds no restriction.
                userListString.append(" AND UNITID IN (SELECT USERID FROM Users WHERE DEFAULTSITEID IN(")
                        .append("SELECT DISTINCT * FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1) tbl")
                        .append("))");
            } else if (readRight == 2) {
                userListString.append(" AND UNITID IN (SELECT USERID FROM Users WHERE DEFAULTSITEID IN(")
                        .append("SELECT DISTINCT * FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1) tbl").append(")")
                        .append("AND DEFAULTDEPARTMENTID IN (").append("SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl")
                        .append("))");
            } else if (readRight == 1) {
                userListString.append(" and UNITID = ").append(viewerID);
            }
            StringBuilder query = new StringBuilder();
            // userId is bound only for the UNIT, 3 and 2 fragments; the other fragments ignore it.
            mapParams.addValue("userId", viewerID);
            // The batch reads the note's INTERVIEWED value into @groupId and takes up to 15 notes
            // with that value, unioned with the note itself. ROW_NUMBER partitioned by NOTEID
            // keeps one row per note, so when the note itself appears in both halves only one copy
            // is returned. The scope fragment is appended to both halves, so a note outside the
            // viewer's scope is left out even when it is the requested one.
            query.append("DECLARE @groupId BIGINT; DECLARE @noteId BIGINT = :noteID" +
                    " SELECT @groupId = INTERVIEWED from NewNotes where NOTEID = @noteId " +
                    " SELECT * from ( SELECT *,ROW_NUMBER() OVER(partition by NOTEID ORDER BY NOTEID DESC) as ranks  from ( SELECT TOP 15 NOTEID, TITLE, NOTE, NOTELEAVETIME," +
                    "CASE WHEN CALLDATE IS NULL THEN CONVERT(NVARCHAR(23), NOTELEAVETIME, 121) ELSE CONVERT(NVARCHAR(23), CALLDATE, 121) END AS CALLDATE," +
                    " CONCAT(FIRSTNAME, ' ', LASTNAME) AS note_taker, COMMENTS " +
                    " FROM (SELECT NOTEID, NewNotes.TITLE, NOTE, NOTELEAVETIME ,CALLDATE, FIRSTNAME, LASTNAME,COMMENTS FROM NewNotes " +
                    " INNER JOIN Users ON Users.USERID = NewNotes.NOTETAKERID WHERE INTERVIEWED = @groupId " + userListString + " ) LIST " +
                    " UNION ALL SELECT TOP 1 NOTEID, NewNotes.TITLE, NOTE, NOTELEAVETIME,CASE WHEN CALLDATE IS NULL THEN CONVERT(NVARCHAR(23), NOTELEAVETIME, 121) ELSE CONVERT(NVARCHAR(23), CALLDATE, 121) END AS CALLDATE," +
                    " CONCAT(FIRSTNAME, ' ', LASTNAME) AS note_taker, COMMENTS " +
                    " FROM NewNotes " +
                    "         INNER JOIN Users ON Users.USERID = NewNotes.NOTETAKERID WHERE NOTEID = @noteId  " + userListString + " )a  )b WHERE ranks = 1  ORDER BY NOTELEAVETIME desc");
            getLogger().debug("QUERY:: " + query.toString());
            // Columns are read by position in the order of the outer SELECT *: ID, title, note,
            // save time, contact time, author name and comments. The ranks column is not read.
            list = jdbcTemplateNamed.query(query.toString(), mapParams, (resultSet, rowNum) -> {
                Stream<Map.Entry<String, Object>> entryStream = Stream.of(
                        new AbstractMap.SimpleEntry<>("note_id", resultSet.getInt(1)),
                        new AbstractMap.SimpleEntry<>("title", headerList.get(resultSet.getString(2)).toString()),
                        new AbstractMap.SimpleEntry<>("note", resultSet.getString(3)),
                        new AbstractMap.SimpleEntry<>("note_leave_time", resultSet.getString(4)),
                        new AbstractMap.SimpleEntry<>("concact_time", resultSet.getString(5)),
                        new AbstractMap.SimpleEntry<>("note_taker", resultSet.getString(6)));
                // The "comments" key is added only when comments exist, so callers must treat the
                // key as optional.
                if (resultSet.getString(7) != null) {
                    entryStream = Stream.concat(entryStream, Stream.of(
                            new AbstractMap.SimpleEntry<>("comments", resultSet.getString(7))));
                }
                return entryStream.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>(list);

    }

    /**
     * Builds an insertion-ordered map from header ID (as a string) to header text, sorted by
     * header text. In modal mode, SITEID and DEPARTMENTID hold comma-delimited ID lists, matched
     * by pattern against the viewer's sites and departments. Otherwise headers are chosen by
     * company. The string keys match the TITLE values that getNoteList and getRelatedNotes look
     * up.
     */
    @Override
    public Map<String, Object> getCallNotesHeaders(final Integer userId, final int type,
                                                   final Integer readRight, final Integer modal) {

        LinkedHashMap<String, Object> callNoteHeaders = new LinkedHashMap<>();

        List<Integer> companyList = companyRepository.getAuthorisedCompanyList(userId, readRight);
        List<Integer> departmentList = departmentRepository.getUserAuthorizedDepartments(userId);
        List<Integer> siteList = siteRepository.getUserAuthorizedSites(userId);

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("type", type);
        String query = "SELECT ID, HEADER FROM CallNoteHeaders WHERE  ";

        if (Objects.nonNull(modal) && modal == 1) {
            // Rows with site and department '0' and type 0 are available to everyone. Rows with a
            // null site or department are also included whatever their type. Rows with '0' for
            // both and the requested type are included too.
            query = query.concat("(SITEID = '0' AND DEPARTMENTID = '0' AND TYPE = 0) OR SITEID IS NULL OR DEPARTMENTID IS NULL" +
                    " OR  (SITEID = '0' AND DEPARTMENTID = '0' AND TYPE = :type) ");

            if (!siteList.isEmpty()) {
                StringBuilder siteIdCondition = new StringBuilder();
                for (int i = 0; i < siteList.size(); i++) {
                    String paramName = "siteId" + i;
                    siteIdCondition.append(" SITEID LIKE :").append(paramName);
                    // The pattern needs commas on both sides, so stored lists must start and end
                    // with a comma. Example: site 5 gives "%,5,%", which matches ",3,5," but not
                    // ",15,".
                    mapParams.addValue(paramName, "%," + String.valueOf(siteList.get(i)) + ",%");
                    // Add "OR" operator for all conditions except the last one
                    if (i < siteList.size() - 1) {
                        siteIdCondition.append(" OR");
                    }
                }
                // All site patterns are joined with OR inside one parenthesised group and combined
                // with the type, so a header matching any authorised site of the right type is
                // included.
                query = query.concat(" OR (( ").concat(siteIdCondition.toString()).concat(") AND TYPE = :type").concat(")");
            }

            if (!departmentList.isEmpty()) {
                StringBuilder deptIdCondition = new StringBuilder();
                for (int i = 0; i < departmentList.size(); i++) {
                    String paramName = "depId" + i;
                    deptIdCondition.append(" DEPARTMENTID LIKE :").append(paramName);
                    mapParams.addValue(paramName, "%," + String.valueOf(departmentList.get(i)) + ",%");
                    // Add "OR" operator for all conditions except the last one
                    if (i < departmentList.size() - 1) {
                        deptIdCondition.append(" OR");
                    }
                }
                query = query.concat(" OR (( ").concat(deptIdCondition.toString()).concat(") AND TYPE = :type").concat(")");
            }
        } else {
            // Company 0 with type 0 marks headers shared by all companies. Authorised companies
            // add their headers of the requested type.
            query = query.concat(" (COMPANYID = 0 AND TYPE = 0) ");
            if (!companyList.isEmpty()) {
                // The list is bound as one parameter; NamedParameterJdbcTemplate expands it into
                // one placeholder per element inside IN (:compId).
                mapParams.addValue("compId", companyList);
                mapParams.addValue("type", type);
                query = query.concat(" OR (COMPANYID IN (:compId) AND TYPE = :type) ");
            }
        }
        query = query.concat(" ORDER BY HEADER ASC ");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        List<CallNoteHeadersEntity> headersEntityList = jdbcTemplateNamed.query(query, mapParams,
                (RowMapper) (resultSet, rowNum) ->
                        CallNoteHeadersEntity.builder()
                                .header(resultSet.getString("HEADER"))
                                .id(resultSet.getInt("ID"))
                                .build());

        for (CallNoteHeadersEntity entity : headersEntityList) {
            // LinkedHashMap keeps the HEADER ASC order of the query. A duplicate ID would
            // overwrite the earlier text without changing its position.
            callNoteHeaders.put(entity.getId().toString(), entity.getHeader());
        }
        return callNoteHeaders;
    }

    /**
     * Attaches an existing, unlinked note to a call. The method copies the call's counterpart,
     * start time and direction onto the note, marks the call as noted, records or extends a
     * callback wait, and mails the note's recipient. Flags outside 1 to 3 return false at once.
     * Query exceptions are not caught here and reach the caller.
     */
    @Override
    public Boolean assignSingleConversation(final String callId, final String noteId,
                                            final Integer flag, final ResourceBundle bundle) {

        // flag between 1 - 3
        if (flag >= 1 && flag <= 3) {

            MapSqlParameterSource mapParams = new MapSqlParameterSource();
            mapParams.addValue("callId", callId);
            mapParams.addValue("noteId", noteId);
            mapParams.addValue("flag", flag);

            String query = "SELECT CALLID FROM NewNotes WHERE NOTEID = :noteId";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            // Only a note whose CALLID is 0 can be linked. Any other value returns false, and a
            // missing note makes queryForObject throw.
            if (jdbcTemplateNamed.queryForObject(query, mapParams,
                    Integer.class) != 0) {
                return false;
            }
            getLogger().debug("QUERY:: " + "declare @direction int, @calldate  datetime, @interviewed bigint," +
                    "@callId bigint,@noteId bigint; " +
                    "set @direction=:flag set @callId=:callId set @noteId=:noteId if(@direction = 2) begin " +
                    " select @interviewed=GROUPID,@calldate=STARTDATETIME from Incomingcalls where ID = @callId " +
                    " update Incomingcalls set NOTEID=@noteId where ID = @callId " +
                    " select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Incomingcalls where ID = @callId " +
                    "end else if(@direction = 1) begin " +
                    " select @interviewed=GROUPID,@calldate=STARTDATETIME from Outgoingcalls where ID = @callId " +
                    " update Outgoingcalls set NOTEID=@noteId where ID = @callId " +
                    " select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Outgoingcalls where ID = @callId " +
                    "end else begin " +
                    " if((select NOTETAKERID from NewNotes where NOTEID=@noteId) = (select STARTERUSERID from Internalcalls where ID = @callId)) " +
                    "  begin " +
                    "   select @interviewed=ENDUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId " +
                    "   update Internalcalls set NOTEID=@noteId where ID = @callId " +
                    "   select ENDUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId " +
                    "  end " +
                    " else " +
                    "  begin " +
                    "   select @interviewed=STARTERUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId " +
                    "   update Internalcalls set NOTEID=@noteId where ID = @callId " +
                    "   select STARTERUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId " +
                    "  end " +
                    "  end update NewNotes set DIRECTION = @direction, CALLDATE = @calldate, CALLID = @callId, INTERVIEWED=@interviewed where NOTEID = @noteId ");
            getLogger().debug(getParameterString(mapParams));
            // The batch runs one branch per direction. Each branch stores the counterpart and
            // start time in variables, sets the call's NOTEID, and selects the row read below. The
            // final update then writes direction, call date, call ID and counterpart to the note.
            // For an internal call, the counterpart is the other party relative to the note's
            // author. Example: author 7 started a call to 12, so INTERVIEWED becomes 12; had 12
            // started it, INTERVIEWED would be 12's counterpart, 7.
            Map<String, Object> callInfo = jdbcTemplateNamed.queryForObject("declare @direction int, @calldate  datetime, @interviewed bigint," +
                    "@callId bigint,@noteId bigint; " +
                    "set @direction=:flag set @callId=:callId set @noteId=:noteId if(@direction = 2) begin " +
                    " select @interviewed=GROUPID,@calldate=STARTDATETIME from Incomingcalls where ID = @callId " +
                    " update Incomingcalls set NOTEID=@noteId where ID = @callId " +
                    " select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Incomingcalls where ID = @callId " +
                    "end else if(@direction = 1) begin " +
                    " select @interviewed=GROUPID,@calldate=STARTDATETIME from Outgoingcalls where ID = @callId " +
                    " update Outgoingcalls set NOTEID=@noteId where ID = @callId " +
                    " select GROUPID as GROUPID, STARTDATETIME, CALLTYPE from Outgoingcalls where ID = @callId " +
                    "end else begin " +
                    " if((select NOTETAKERID from NewNotes where NOTEID=@noteId) = (select STARTERUSERID from Internalcalls where ID = @callId)) " +
                    "  begin " +
                    "   select @interviewed=ENDUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId " +
                    "   update Internalcalls set NOTEID=@noteId where ID = @callId " +
                    "   select ENDUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId " +
                    "  end " +
                    " else " +
                    "  begin " +
                    "   select @interviewed=STARTERUSERID,@calldate=STARTDATETIME from Internalcalls where ID = @callId " +
                    "   update Internalcalls set NOTEID=@noteId where ID = @callId " +
                    "   select STARTERUSERID AS GROUPID, STARTDATETIME, CALLTYPE from Internalcalls where ID = @callId " +
                    "  end " +
                    "  end update NewNotes set DIRECTION = @direction, CALLDATE = @calldate, CALLID = @callId, INTERVIEWED=@interviewed where NOTEID = @noteId ",
                    mapParams, (rs, rowNum) -> Stream.of(new AbstractMap.SimpleEntry<>("startDateTime", rs.getString("STARTDATETIME")),
                            new AbstractMap.SimpleEntry<>("groupId", rs.getString("GROUPID")),
                            new AbstractMap.SimpleEntry<>("callType", rs.getInt("CALLTYPE")))
                            .collect(LinkedHashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), LinkedHashMap::putAll));


            if (Objects.isNull(callInfo)) return false;

            // When a counterpart was returned, the note is updated again with that value parsed as
            // a long, the start time and the flag.
            if (Objects.nonNull(callInfo.get("groupId"))) {
                mapParams.addValue("interviewed", Long.parseLong(callInfo.get("groupId").toString()));
                mapParams.addValue("callDate", callInfo.get("startDateTime"));
                query = "UPDATE NewNotes SET INTERVIEWED = :interviewed , CALLDATE = :callDate, DIRECTION = :flag WHERE NOTEID = :noteId";
                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                jdbcTemplateNamed.update(query, mapParams);
            }

            // The note is reloaded after linking so the callback record and the mail use the
            // stored counterpart, recipient, callback data and header text. The header join means
            // a note whose TITLE is not a header ID yields no row, and queryForObject throws.
            query = "SELECT UNITID, NOTETAKERID, NOTE, CALLBACKREQUEST, CALLBACKTIME, INTERVIEWED, CallNoteHeaders.HEADER AS HEADER," +
                    " NOTELEAVETIME, UNITTYPE FROM NewNotes " +
                    " INNER JOIN CallNoteHeaders ON NewNotes.TITLE = CallNoteHeaders.ID WHERE NOTEID = :noteId";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));

            // getInt returns 0 for SQL NULL, so a note without a counterpart or recipient carries
            // 0 here rather than null.
            CallNoteEntity noteEntity = jdbcTemplateNamed.queryForObject(query, mapParams,
                    (rs, rowNum) -> CallNoteEntity.builder()
                            .unitId((long) rs.getInt("UNITID"))
                            .viewerID((long) rs.getInt("NOTETAKERID"))
                            .note(rs.getString("NOTE"))
                            .callBackRequest(rs.getInt("CALLBACKREQUEST"))
                            .callBackTime(rs.getString("CALLBACKTIME"))
                            .interviewed((long) rs.getInt("INTERVIEWED"))
                            .header(rs.getString("HEADER"))
                            .noteLeaveTime(rs.getString("NOTELEAVETIME"))
                            .unitType(rs.getInt("UNITTYPE"))
                            .build());

            if (Objects.isNull(noteEntity)) return false;

            // Source 2 is recorded for callback waits created through this path. The call type
            // comes from the batch's result row.
            createCallBackRequest(noteEntity.getViewerID().intValue(), noteEntity.getInterviewed().toString(),
                    noteId, noteEntity.getCallBackTime(), callInfo.get("callType").toString(),
                    noteEntity.getUnitId().toString(), noteEntity.getUnitType(), 2);

            callNoteMailUtility.sendMail(noteEntity.getUnitId().toString(), noteEntity.getViewerID().intValue(),
                    noteEntity.getInterviewed().toString(), noteEntity.getNote(), noteEntity.getHeader(),
                    noteEntity.getCallBackRequest(), noteEntity.getCallBackTime(),
                    noteEntity.getNoteLeaveTime(), bundle);

            return true;
        }
        return false;
    }


    /**
     * Keeps one open callback wait per recipient and counterpart. A wait counts as open while it
     * has no success time, no OutUnsuccess value, no fraud time and a timeout still in the future.
     * If one is open, its LastDateTime moves to the new callback time. Otherwise a new wait is
     * inserted when a call type is known. All errors are printed and swallowed, so the caller
     * cannot tell whether a row was written.
     */
    @Override
    public void createCallBackRequest(final Integer viewerID, final String groupID, final String noteID,
                                      final String callBackTime, final String callType,
                                      final String to, final int unitType, final int source) {
        String query;
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        try {
            query = "SELECT TOP 1 FirstDateTime FROM WaitingForCallBack WHERE SuccessfulCallBackTime IS NULL" +
                    " AND OutUnsuccess IS NULL AND FraudTime IS NULL AND (Timeout > SYSDATETIME()) AND UnitID = :unitId AND GroupID = :groupId ORDER BY FirstDateTime DESC";

            mapParams.addValue("unitId", to);
            mapParams.addValue("groupId", groupID);
            String firstDateTime;
            try {
                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                // queryForObject throws when no open wait exists; that case is turned into null so
                // the insert branch runs.
                firstDateTime = jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
            } catch (EmptyResultDataAccessException e) {
                firstDateTime = null;
            }
            if (Objects.nonNull(firstDateTime) && !firstDateTime.trim().equals("")) {
                mapParams = new MapSqlParameterSource();
                mapParams.addValue("lastDateTime", callBackTime);
                mapParams.addValue("unitId", to);
                mapParams.addValue("groupId", groupID);
                mapParams.addValue("firstDateTime", firstDateTime);
                // FirstDateTime is part of the match, so only the newest open wait found above is
                // extended, even if older open ones exist for the same pair.
                query = "UPDATE WaitingForCallBack SET LastDateTime = :lastDateTime WHERE UnitID = :unitId AND GroupID = :groupId AND FirstDateTime = :firstDateTime";
                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                jdbcTemplateNamed.update(query, mapParams);
            } else {
                // With a null call type, no new wait is created and the method ends without
                // writing anything.
                if (callType != null) {
                    mapParams = new MapSqlParameterSource();
                    mapParams.addValue("unitId", to);
                    mapParams.addValue("groupID", groupID);
                    mapParams.addValue("unitType", unitType);
                    mapParams.addValue("source", source);
                    mapParams.addValue("noteID", noteID);
                    mapParams.addValue("callBackTime", callBackTime);
                    mapParams.addValue("callType", callType);
                    // First and last time both start at the callback time. The timeout adds the
                    // ContactReportTimeout property, in minutes, to that time. Example: a property
                    // of 30 and a callback at 10:00 give a timeout of 10:30.
                    query = "INSERT INTO WaitingForCallBack (UnitID, GroupID, UnitType, Source, NOTEID, FirstDateTime, LastDateTime, " +
                            "Timeout, CALLTYPE) VALUES(:unitId, :groupID, :unitType, :source, :noteID, :callBackTime, :callBackTime, " +
                            "DATEADD(MINUTE, CAST((SELECT PVALUE FROM Properties WHERE PKEY = 'ContactReportTimeout') " +
                            "AS int), CAST(:callBackTime AS datetime)), :callType)";
                    getLogger().debug("QUERY:: " + query);
                    getLogger().debug(getParameterString(mapParams));
                    jdbcTemplateNamed.update(query, mapParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a SQL fragment for IN (...) that selects the user IDs the viewer may see under a
     * page right. It is either a subquery or, for the USER right, the viewer's ID alone. The
     * viewer ID must be numeric, because it is parsed for the repository lookups. A right matching
     * none of the listed permissions yields an empty string.
     */
    @Override
    public String getUsersString(final Integer pageRight, final String viewerID) {
        List<Integer> companyList = companyRepository.getAuthorisedCompanyList(Integer.parseInt(viewerID), pageRight);
        List<Integer> departmentList = departmentRepository.getUserAuthorizedDepartments(Integer.parseInt(viewerID));
        List<Integer> siteList = siteRepository.getUserAuthorizedSites(Integer.parseInt(viewerID));

        StringBuilder usersString = new StringBuilder();
        if (pageRight == PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            usersString.append("SELECT USERID FROM Users");
        } else if (pageRight == PermissionTypeEnums.COMPANY.ordinal()) {
            StringBuilder companyString = new StringBuilder();
            // An empty authorised list is replaced with -1119 so the IN list is never empty; the
            // other branches do the same.
            if (companyList.isEmpty()) {
                companyString.append("-1119");
            } else {
                // List.toString renders "[4, 9]", and trimming the first and last characters
                // leaves "4, 9" for the IN list.
                companyString.append(companyList.toString().substring(1, companyList.toString().length() - 1));
            }
            usersString.append("SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID IN (")
                    .append(companyString).append("))");
        } else if (pageRight == PermissionTypeEnums.UNIT.ordinal()) {
            StringBuilder departmentString = new StringBuilder();
            if (departmentList.isEmpty()) {
                departmentString.append("-1119");
            } else {
                departmentString.append(departmentList.toString().substring(1, departmentList.toString().length() - 1));
            }
            usersString.append("SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (").append(departmentString).append(")");
        } else if (pageRight == PermissionTypeEnums.SITE.ordinal()) {
            StringBuilder siteString = new StringBuilder();
            if (siteList.isEmpty()) {
                siteString.append("-1119");
            } else {
                siteString.append(siteList.toString().substring(1, siteList.toString().length() - 1));
            }
            usersString.append("SELECT USERID FROM Users WHERE DEFAULTSITEID IN (").append(siteString).append(")");
        } else if (pageRight == PermissionTypeEnums.DEPARTMENT.ordinal()) {
            // With the DEPARTMENT right, the viewer sees users who share the viewer's default
            // department, regardless of any extra departments.
            usersString.append("SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = ").append(viewerID).append(")");
        } else if (pageRight == PermissionTypeEnums.USER.ordinal()) {
            usersString.append(viewerID);
        }
        return usersString.toString();
    }

    /**
     * Returns the counterpart's display text for a note through dbo.getUserDefinitionString. The
     * call type passed in is taken from the outgoing or incoming call row for directions 1 and 2,
     * is 3 for internal calls, and 0 otherwise. The query has no FROM at its top level, so it
     * always returns one row; for an unknown note the function receives nulls.
     */
    @Override
    public String getInterviewedByGroupId(final String noteId) {
        String query = " SELECT dbo.getUserDefinitionString((SELECT INTERVIEWED FROM NewNotes WHERE NOTEID = :noteId), " +
                "(SELECT CASE WHEN DIRECTION = 1 THEN (SELECT CALLTYPE FROM Outgoingcalls WHERE ID = CALLID)" +
                " WHEN DIRECTION = 2 THEN (SELECT CALLTYPE FROM Incomingcalls WHERE ID = CALLID) " +
                "WHEN DIRECTION = 3 THEN 3 ELSE 0 END AS CALLTYPE FROM NewNotes WHERE NOTEID = :noteId)) AS Gorusulen ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("noteId", noteId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.queryForObject(query, mapParams, String.class);
    }

    @Override
    public String getTitleOfGivenNote(final Integer noteId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("noteId", noteId);
        return jdbcTemplateNamed.queryForObject("SELECT HEADER FROM CallNoteHeaders WHERE ID IN (SELECT " +
                "TITLE FROM NewNotes WHERE NOTEID = :noteId)", mapParams, String.class);
    }

    @Override
    public List<CallNoteEntity> getCallNotesInfo(final Integer id) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        query.append("SELECT NOTETAKERID , NOTELEAVETIME, COMMENTS FROM NewNotes WHERE NOTEID = :id ");
        getLogger().debug("QUERY:: " + query);
        mapParams.addValue("id", id);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query.toString(), mapParams, (resultSet, rowNum) ->
                CallNoteEntity.builder()
                        .viewerID((long) resultSet.getInt("NOTETAKERID"))
                        .noteLeaveTime(resultSet.getString("NOTELEAVETIME"))
                        .comments(resultSet.getString("COMMENTS"))
                        .build());
    }

    @Override
    public void updateCallNote(final Integer id, final CallNotesRequest request) {
        String query = "UPDATE NewNotes SET NOTE = :note WHERE NOTEID = :id";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("note", request.getNote());
        params.addValue("id", id);
        jdbcTemplateNamed.update(query, params);
    }

    /**
     * Turns a date-range code into an " AND column ..." clause with literal dates. Month and day
     * are not zero-padded, so day 5 of month 3 is written as "-3-5". Codes 1 to 6 are handled; any
     * other code returns an empty builder, and the " AND " already appended is discarded with the
     * old builder.
     */
    private StringBuilder getDateTypeFilterString(final Integer dateType,
                                                  final String column) {
        StringBuilder filter = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();
        filter.append(" AND ");
        switch (dateType) {
            case 1: {
                // Code 1 keeps values after today's midnight. Because the comparison is strict, a
                // value exactly at midnight is excluded.
                filter.append(column).append(" > '")
                        .append(now.getYear()).append("-")
                        .append(now.getMonthValue()).append("-")
                        .append(now.getDayOfMonth())
                        .append("'");
                return filter;
            }
            case 2: {
                LocalDateTime yesterday = now.minusDays(1);
                // Code 2 spans yesterday's midnight to today's midnight, so it covers yesterday
                // only.
                filter.append(column).append(" BETWEEN '")
                        .append(yesterday.getYear()).append("-")
                        .append(yesterday.getMonthValue()).append("-")
                        .append(yesterday.getDayOfMonth())
                        .append("' AND '")
                        .append(now.getYear()).append("-")
                        .append(now.getMonthValue()).append("-")
                        .append(now.getDayOfMonth())
                        .append("'");
                return filter;
            }
            case 3: {
                // Code 3 starts after Monday of the current ISO week. On a Sunday, with(MONDAY)
                // goes back six days, not forward.
                filter.append(column).append(" > '")
                        .append(now.with(DayOfWeek.MONDAY).getYear()).append("-")
                        .append(now.with(DayOfWeek.MONDAY).getMonthValue()).append("-")
                        .append(now.with(DayOfWeek.MONDAY).getDayOfMonth())
                        .append("'");
                return filter;
            }
            case 4: {
                // Code 4 runs from the previous week's Monday to the previous week's Sunday at
                // midnight. Example: on a Wednesday, this week's Monday minus one week gives last
                // Monday, and this week's Sunday minus one week gives the Sunday just past. Only
                // the time up to midnight on that Sunday falls inside the range.
                filter.append(column).append(" BETWEEN '")
                        .append(now.with(DayOfWeek.MONDAY).minusWeeks(1).getYear()).append("-")
                        .append(now.with(DayOfWeek.MONDAY).minusWeeks(1).getMonthValue()).append("-")
                        .append(now.with(DayOfWeek.MONDAY).minusWeeks(1).getDayOfMonth())
                        .append("' AND '")
                        .append(now.with(DayOfWeek.SUNDAY).minusWeeks(1).getYear()).append("-")
                        .append(now.with(DayOfWeek.SUNDAY).minusWeeks(1).getMonthValue()).append("-")
                        .append(now.with(DayOfWeek.SUNDAY).minusWeeks(1).getDayOfMonth())
                        .append("'");
                return filter;
            }
            case 5: {
                // Code 5 keeps values after the first of the current month at midnight.
                filter.append(column).append(" > '")
                        .append(now.getYear()).append("-")
                        .append(now.getMonthValue())
                        .append("-01'");
                return filter;
            }
            case 6: {
                LocalDateTime lastMonth = now.minusMonths(1);
                // Code 6 spans the first of the previous month to the first of the current month.
                // minusMonths crosses the year boundary, so in January it starts at the previous
                // December.
                filter.append(column).append(" BETWEEN '")
                        .append(lastMonth.getYear()).append("-")
                        .append(lastMonth.getMonthValue())
                        .append("-01")
                        .append("' AND '")
                        .append(now.getYear()).append("-")
                        .append(now.getMonthValue())
                        .append("-01'");
                return filter;
            }
        }
        return new StringBuilder();
    }

}
