/*
 * Stores, lists, validates and soft-deletes scheduled report rows in a SQL Server database through
 * a named-parameter JDBC template, and reshapes their stored JSON parameters for callers. save
 * picks update when the report has an id and insert otherwise. The list query is built from a
 * filter-driven WHERE clause plus an optional organization clause that keeps rows added by users
 * matching the given companies, sites, departments or user ids, or by the caller. Deleting marks
 * the row with status 2, removes its favourite report links and, when someone other than the
 * creator deleted it, queues a localized HTML notice to the creator through the export report
 * repository. The current user, locale, login type and request version all come from
 * ContextManager, so every method here needs a request context to be set.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.schedulars.NotificationUserEntity;
import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.filters.reports.ScheduledReportFilterSelector;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.IScheduledReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.reports.favourite.FavouriteReportRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean built through the single constructor below; all four collaborators are
 * set there and never replaced.
 */
@Repository
public class ScheduledReportRepository implements IScheduledReportRepository, LoggerSupport {

    /**
     * Used only by the list mapper, to ask what permission level the caller has over each report's
     * owner.
     */
    private IUserRepository userRepository;
    /**
     * Used only to queue the deletion notice mail as an EmailQueueEntity.
     */
    private IExportReportRepository exportReportRepository;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used to load full favourite report details for each report linked to a scheduled report when
     * building the JSON detail view.
     */
    private FavouriteReportRepository favouriteReportRepository;

    /**
     * Keywords are padded with a space on both sides so clauses can be chained without extra
     * spacing; the trailing-INTERSECT removal in createOrganizationConditionClause relies on
     * INTERSECT being exactly 11 characters long.
     */
    private static final String INTERSECT = " INTERSECT ";
    private static final String OR = " OR ";
    private static final String AND = " AND ";


    /**
     * Loads one row by primary key. queryForObject throws when no row matches, so callers get an
     * exception rather than null. TIME must hold text that LocalTime.parse accepts, such as
     * "09:30" or "09:30:00", which is the form insert and update write through LocalTime.toString.
     */
    @Override
    public ScheduledReport getScheduledReportById(Long scheduledReportId) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("id", scheduledReportId);
        return namedParameterJdbcTemplate.queryForObject("SELECT * FROM ScheduledReport WHERE ID=:id", mapSqlParameterSource,
                (rs, rowNum) -> ScheduledReport.builder()
                        .id(rs.getLong("ID"))
                        .name(rs.getString("NAME"))
                        .description(rs.getString("DESCRIPTION"))
                        .time(LocalTime.parse(rs.getString("TIME")))
                        .addDateTimeStr(rs.getString("ADDDATETIME"))
                        .addUserId(rs.getLong("ADDUSERID"))
                        .build());
    }

    /**
     * The id alone decides the path: a report with a null id is inserted and the generated key is
     * returned, while any non-null id is updated in place and that same id is returned.
     */
    @Override
    public long save(ScheduledReport scheduledReport)  {
        if (Objects.nonNull(scheduledReport.getId())){
            return update(scheduledReport);
        }
        return insert(scheduledReport);
    }

    /**
     * Validates a scheduled report's JSON parameters before saving. The text of parameter is
     * parsed as a JSON object; recipients are checked first, then either the e-mail settings or
     * the FTP settings depending on reportType. A missing recipients, email_settings or
     * ftp_settings key makes JSONObject.get throw JSONException, which is turned into an
     * Insufficient_Parameters error, while errors raised by the helpers pass through with their
     * own messages.
     */
    @Override
    public  void checkReceiver(Object parameter, Integer reportType) throws BadRequestException {
        User user = ContextManager.get().getUser();
        // Error texts come from the messages bundle in the caller's locale, so the same failure
        // reads differently per user.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject jsonObject = new JSONObject(parameter.toString());
        try {
            redundantControl(Formatter.getValue(jsonObject.get("recipients").toString()));
            // Any report type other than 5 must carry a non-empty e-mail subject; type 5 must
            // instead carry the four FTP keys.
            if (reportType != 5) {
                eMailControl(Formatter.getValue(jsonObject.get("email_settings").toString()),bundle);
            } else {
                ftpSettingsControl(Formatter.getValue(jsonObject.get("ftp_settings").toString()),bundle);
            }
        }catch (JSONException e){
            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }
    }

    /**
     * Returns the report list for the caller. The query comes from scheduledReportQuery, which
     * also fills dayOfDate on the passed report; the organization clause is added only when the
     * request names at least one company, site, department or user. The :userId value is bound
     * here because the organization clause refers to it.
     */
    @Override
    public List<ScheduledReport> getScheduledReportList(ScheduledReport scheduledReport,CallListReportRequest request) {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", user.getUserId());
        StringBuilder query = scheduledReportQuery(scheduledReport);
        StringBuilder organizationFilter= createOrganizationConditionClause(request);
        // An empty organization clause means no organization restriction at all, so every row the
        // WHERE clause accepts is returned.
        if (!organizationFilter.toString().equals("")) {
            query.append(AND).append(organizationFilter);
        }
        getLogger().debug("QUERY:: " + query.toString());
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // Each row becomes one ScheduledReport; column names match the aliases chosen in
        // scheduledReportQuery, so renaming an alias there breaks the mapping here.
        return namedParameterJdbcTemplate.query(
                query.toString(),
                mapSqlParameterSource,
                (RowMapper<ScheduledReport>) (rs, rowNum) -> ScheduledReport.builder()
                            .id(rs.getLong("id"))
                            .status(rs.getInt("status"))
                            .subject(rs.getString("subject"))
                            .body(rs.getString("body"))
                            .addDateTime(rs.getDate("add_datetime"))
                            .addUser(rs.getString("add_user"))
                            .addUserId(rs.getLong("ADDUSERID"))
                            .reportType(rs.getInt("report_type"))
                            .parameters(rs.getObject("parameters"))
                            .scheduleType(rs.getLong("schedule_type"))
                            .frequency(rs.getInt("frequency"))
                            .lastTime(rs.getString("lasttime"))
                            .reportCount(rs.getInt("reportCount"))
                            .editable(((Control) () ->{
                                // Editable is worked out per row with one permission lookup each,
                                // so a list of N rows makes N extra calls to the user repository.
                                Integer reportOwnerUserId = rs.getInt("ADDUSERID");
                                Integer writePermission =
                                        userRepository.getPermissionLevelToExecuteOverUser("report.scheduled",
                                                user.getUserId(), reportOwnerUserId, true);
                                // The caller may edit their own reports. For someone else's
                                // report, a permission level at or below the USER level gives a
                                // null editable value; anything above it gives 1. For example, the
                                // owner always gets 1 regardless of the looked-up level.
                                if(!user.getUserId().equals(reportOwnerUserId) &&
                                        writePermission <= PermissionTypeEnums.USER.getValue()){
                                    return null;
                                }
                                return 1;
                            }).process())
                            .build());
    }

    /**
     * Runs a parameterless query and reads its day column as integers, so a formatted day such as
     * "05" comes back as 5.
     */
    private List<Integer> getDateRange(String query){
        return namedParameterJdbcTemplate.query(
                query,
                new MapSqlParameterSource(),
                (RowMapper<Integer>) (rs, rowNum) -> rs.getInt("day"));
    }
    /**
     * Builds the SELECT for the report list and, as a side effect, sets dayOfDate on the passed
     * report first, so the where-clause builder receives it already filled with the current week's
     * days of the month.
     */
    public StringBuilder scheduledReportQuery(ScheduledReport scheduledReport) {

        StringBuilder query = new StringBuilder();
        // Sets dayOfDate to the days of the month from Monday to Sunday of the current week. The
        // days since Monday are computed with @@DATEFIRST, so the range does not depend on that
        // setting. On a Wednesday the range is today-2 to today+4. On a Sunday it is today-6 to
        // today.
        scheduledReport.setDayOfDate(getDateRange("SELECT FORMAT(Date, 'dd') as day FROM Dim_Date WHERE Date BETWEEN " +
                "(SELECT FORMAT(DATEADD(DAY, -((DATEPART(WEEKDAY, GETDATE()) + @@DATEFIRST + 5) % 7), GETDATE()), 'yyyy-MM-dd')) " +
                "AND (SELECT FORMAT(DATEADD(DAY, 6 - ((DATEPART(WEEKDAY, GETDATE()) + @@DATEFIRST + 5) % 7), GETDATE()), 'yyyy-MM-dd'));"));
        // The returned clause text is appended directly after "WHERE sr.status < 2 ", so a
        // non-empty clause has to start with a connector such as AND.
        StringBuilder clauses = ScheduledReportFilterSelector.createWhereClause(scheduledReport);

        // DISTINCT is needed because the LEFT JOINs to ScheduledFavouriteReport and
        // FavouriteReport yield one row per linked favourite report; their columns are not
        // selected but remain available to the filter clauses. reportCount comes from a correlated
        // subquery, and ISNULL turns a report with no links into 0. Status below 2 hides rows that
        // deleteScheduledReport has marked with status 2. A null description is returned as an
        // empty string.
        query.append("SELECT DISTINCT sr.ADDUSERID, sr.ID AS id, " +
                "sr.STATUS AS status, "+
                "sr.FREQUENCY as frequency, "+
                "CONVERT(VARCHAR(5),sr.LASTTIME,108) as lasttime, " +
                "sr.NAME AS subject, " +
                "ISNULL((SELECT COUNT(*) FROM ScheduledFavouriteReport sfr  WHERE sfr.SCHEDULEDREPORTID = sr.ID " +
                "GROUP BY sfr." +
                "SCHEDULEDREPORTID), 0) AS reportCount, " +
                "CAST(CASE WHEN sr.DESCRIPTION IS NOT NULL THEN sr.DESCRIPTION ELSE '' END AS NVARCHAR(MAX)) AS body, " +
                "sr.ADDDATETIME AS add_datetime, " +
                "(SELECT u.FIRSTNAME FROM Users u WHERE u.USERID = sr.ADDUSERID ) AS add_user, " +
                "sr.REPORTTYPE AS report_type, " +
                "CAST(sr.PARAMETERS AS NVARCHAR(MAX)) AS parameters, " +
                "sr.SCHEDULETYPE AS schedule_type " +
                "FROM ScheduledReport sr " +
                "LEFT JOIN ScheduledFavouriteReport S on sr.ID = S.SCHEDULEDREPORTID " +
                "LEFT JOIN FavouriteReport FR on S.FAVOURITEREPORTID = FR.ID " +
                "LEFT JOIN Users ss ON ss.USERID = sr.ADDUSERID " +
                "WHERE sr.status < 2 ").append(clauses);
        return  query;
    }

    /**
     * Rejects a subject that is the empty string or the text "null". A missing subject key makes
     * get throw, and the catch turns that, like every other failure here, into the same subject
     * error.
     */
    private void eMailControl(JSONObject emailObject,ResourceBundle bundle) throws BadRequestException {
        try {
            if (emailObject.get("subject").equals("") ||emailObject.get("subject").equals("null")){
                throw new BadRequestException(bundle.getString("favourite_error_subject_can_not_be_empty"));
            }
        } catch (Exception e){
            throw new BadRequestException(bundle.getString("favourite_error_subject_can_not_be_empty"));
        }
    }

    /**
     * Only checks that ftp_target, file_format, file_type and ftp_path are present; their values
     * are not inspected, so an empty string passes.
     */
    private void ftpSettingsControl(JSONObject ftpSettings,ResourceBundle bundle) throws BadRequestException {
        try {
            if (!ftpSettings.has("ftp_target")||!ftpSettings.has("file_format")
                    ||!ftpSettings.has("file_type")||!ftpSettings.has("ftp_path")){
                throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
            }
        } catch (Exception e){
            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }
    }
    /**
     * Fails only when all five receiver groups are unusable, so one group with at least one entry
     * and no blank entries is enough. For example, empty company, site, department and profile
     * lists with users ["12"] pass. A missing group key throws inside the try and ends in the same
     * receiver-empty error.
     */
    public void redundantControl(JSONObject recipientsList) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // The conditions are joined with &&, so evaluation stops at the first group that is
            // usable.
            if (isRedundantList((Formatter.parseString(recipientsList.
                    get("company").toString()))) && isRedundantList((Formatter.parseString(recipientsList.
                    get("site").toString()))) && isRedundantList((Formatter.parseString(recipientsList.
                    get("department").toString()))) && isRedundantList((Formatter.parseString(recipientsList.
                    get("users").toString()))) && isRedundantList((Formatter.parseString(recipientsList.
                    get("profile").toString())))) {
                throw new BadRequestException(bundle.getString("favourite_error_receiver_can_not_be_empty"));
            }
        } catch (Exception e){
            throw new BadRequestException(bundle.getString("favourite_error_receiver_can_not_be_empty"));
        }
    }

    /**
     * A list counts as unusable when it is empty or when any entry is null, "" or "null". For
     * example, ["3","4"] gives false, while ["3","null"] gives true, because one blank entry marks
     * the whole group unusable.
     */
    public boolean isRedundantList(String[] list){
        if (list.length==0){
            return true;
        }
        for (String row : list) {
            if (Objects.isNull(row) || row.equals("") ||row.equals("null")){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new row and returns its generated key. Time and parameters must be non-null because
     * toString is called on both. A missing last time is stored as "23:45".
     */
    @Override
    public long insert(ScheduledReport scheduledReport) {
        String loginType = ContextManager.get().getLoginType();
        String query = "INSERT INTO ScheduledReport (NAME, DESCRIPTION,TIME, PARAMETERS, ADDUSERID, SCHEDULETYPE," +
                " SCHEDULEDAYS, REPORTTYPE,STATUS,LASTTIME,FREQUENCY,DONTSENDBEFORE, APPLICATION, VERSION) " +
                "VALUES (:reportName, :description, :reportTime, :parameters, :userId, :scheduledType, :scheduledDays, :reportType,:status, :lastTime, :frequency, :dontSendBefore, :app, :version)";

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("reportName", scheduledReport.getName());
        mapSqlParameterSource.addValue("description", scheduledReport.getDescription());
        mapSqlParameterSource.addValue("reportType", scheduledReport.getReportType());
        mapSqlParameterSource.addValue("scheduledType", scheduledReport.getScheduleType());
        mapSqlParameterSource.addValue("scheduledDays", scheduledReport.getScheduleDays());
        mapSqlParameterSource.addValue("reportTime", scheduledReport.getTime().toString());
        mapSqlParameterSource.addValue("parameters", scheduledReport.getParameters().toString());
        mapSqlParameterSource.addValue("userId", scheduledReport.getOperationUserId());
        mapSqlParameterSource.addValue("status", scheduledReport.getStatus());
        mapSqlParameterSource.addValue("lastTime", scheduledReport.getLastTime() != null ? scheduledReport.getLastTime() : "23:45");
        mapSqlParameterSource.addValue("frequency", scheduledReport.getFrequency());
        mapSqlParameterSource.addValue("dontSendBefore", scheduledReport.getDontSendBefore());
        // Login type and request version are written only on insert; update leaves APPLICATION and
        // VERSION as they were.
        mapSqlParameterSource.addValue("app", loginType);
        mapSqlParameterSource.addValue("version", ContextManager.get().getRequestVersion());

        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        namedParameterJdbcTemplate.update(query, mapSqlParameterSource, generatedKeyHolder);
        getLogger().info("Scheduled report created: " + scheduledReport.getName());
        // The generated key is narrowed to int before being widened back to long, so the returned
        // id is limited to the int range.
        return generatedKeyHolder.getKey().intValue();
    }

    /**
     * Overwrites every editable column of the row with the given id and stamps EDITUSERID and
     * EDITDATETIME; ADDUSERID, APPLICATION and VERSION stay untouched. The id passed in is
     * returned as is; the affected row count is not read, so an id with no row still returns
     * normally.
     */
    @Override
    public long update(ScheduledReport scheduledReport) {
        String query = "UPDATE ScheduledReport SET NAME = :reportName, " +
                "DESCRIPTION = :description, " +
                "REPORTTYPE = :reportType ," +
                "SCHEDULETYPE = :scheduledType," +
                "SCHEDULEDAYS = :scheduledDays, " +
                "TIME = :reportTime, " +
                "PARAMETERS = :parameters, " +
                "EDITUSERID = :userId, " +
                "EDITDATETIME = getdate()," +
                "STATUS = :status, " +
                "LASTTIME = :lastTime, " +
                "FREQUENCY= :frequency, " +
                "DONTSENDBEFORE = :dontSendBefore " +
                "WHERE ID = :id";

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("reportName", scheduledReport.getName());
        mapSqlParameterSource.addValue("description", scheduledReport.getDescription());
        mapSqlParameterSource.addValue("reportType", scheduledReport.getReportType());
        mapSqlParameterSource.addValue("scheduledType", scheduledReport.getScheduleType());
        mapSqlParameterSource.addValue("scheduledDays", scheduledReport.getScheduleDays());
        mapSqlParameterSource.addValue("reportTime", scheduledReport.getTime().toString());
        mapSqlParameterSource.addValue("parameters", scheduledReport.getParameters().toString());
        mapSqlParameterSource.addValue("userId", scheduledReport.getOperationUserId());
        mapSqlParameterSource.addValue("id", scheduledReport.getId());
        mapSqlParameterSource.addValue("status", scheduledReport.getStatus());
        // Same "23:45" default as insert, so saving a report without a last time resets it to that
        // value.
        mapSqlParameterSource.addValue("lastTime", scheduledReport.getLastTime() != null ? scheduledReport.getLastTime() : "23:45");
        mapSqlParameterSource.addValue("frequency", scheduledReport.getFrequency());
        mapSqlParameterSource.addValue("dontSendBefore", scheduledReport.getDontSendBefore());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        namedParameterJdbcTemplate.update(query, mapSqlParameterSource);
        getLogger().info("Scheduled report updated: " + scheduledReport.getName());
        return scheduledReport.getId();
    }
    /**
     * Sets only STATUS; unlike updateScheduledReportStatus it leaves the edit user and edit time
     * unchanged.
     */
    @Override
    public void changeStatus(int status, long scheduledId) {
        String query = "UPDATE ScheduledReport SET STATUS = :status WHERE ID = :scheduledId ";
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("status", status);
        mapSqlParameterSource.addValue("scheduledId", scheduledId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        namedParameterJdbcTemplate.update(query, mapSqlParameterSource);
    }
    /**
     * Builds the JSON detail view of one report. The row is read with its creator's first name,
     * the linked favourite report ids are read in [ORDER] order and each is loaded through the
     * favourite report repository as the current user, and then the stored PARAMETERS JSON is
     * reshaped. The inner join to Users means a report whose creator row is missing throws instead
     * of returning.
     */
    @Override
    public JSONObject getScheduledReportListById(Integer userId, Integer id) {

        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("id", id);
        getLogger().debug("QUERY:: SELECT sr.STATUS,NAME, sr.DESCRIPTION, sr.PARAMETERS AS parameters," +
                "CONVERT(VARCHAR(5),sr.LASTTIME,108) as LASTTIME,FREQUENCY,DONTSENDBEFORE,  u.FIRSTNAME " +
                " FROM ScheduledReport sr " +
                " JOIN  Users u on u.USERID = sr.ADDUSERID " +
                " WHERE sr.Id = :id");
        getLogger().debug(getParameterString(mapSqlParameterSource));
        ScheduledReport scheduledReport = namedParameterJdbcTemplate.queryForObject("SELECT sr.STATUS,NAME, sr.DESCRIPTION, " +
                        "sr.PARAMETERS AS parameters,CONVERT(VARCHAR(5),sr.LASTTIME,108) as LASTTIME," +
                        "FREQUENCY,DONTSENDBEFORE,  u.FIRSTNAME " +
                        " FROM ScheduledReport sr " +
                        " JOIN  Users u on u.USERID = sr.ADDUSERID " +
                        " WHERE sr.Id = :id",
                mapSqlParameterSource,
                (resultSet, rowNum) -> ScheduledReport.builder()
                        .name(resultSet.getString("NAME"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .status(resultSet.getInt("STATUS"))
                        .parameters(resultSet.getString("parameters"))
                        .dontSendBefore(resultSet.getObject("DONTSENDBEFORE") == null ? null : Integer.valueOf(resultSet.getInt("DONTSENDBEFORE")))
                        .lastTime(resultSet.getString("LASTTIME"))
                        .frequency(resultSet.getInt("FREQUENCY"))
                        .creatorFirstName(resultSet.getString("FIRSTNAME"))
                        .build());
        List<Integer> favList = namedParameterJdbcTemplate.queryForList(
                "select FAVOURITEREPORTID from ScheduledFavouriteReport where SCHEDULEDREPORTID = :id order by [ORDER]",
                mapSqlParameterSource, Integer.class);
        List<FavouriteReport> favRepList = new ArrayList<>();
        favList.forEach(reportId -> favRepList.add(favouriteReportRepository.getFavouriteById(ContextManager.get()
                .getUser(), reportId, false, null)));
        // The stored parameters must contain email_settings with copy and blind_copy keys, and a
        // report_time key; getJSONObject, get and getString throw JSONException when any of them
        // is missing.
        JSONObject result = new JSONObject(scheduledReport.getParameters().toString());
        // The schedule keys kept inside the stored JSON are dropped here and written again from
        // the table columns, so the columns win over the JSON copy.
        result.remove("dont_send_before");
        result.remove("frequency");
        result.remove("last_time");
        JSONObject emilSettings = result.getJSONObject("email_settings");
        // copy is renamed to cc and blind_copy to bcc.
        emilSettings.put("cc",emilSettings.get("copy"));
        emilSettings.remove("copy");
        emilSettings.put("bcc",emilSettings.get("blind_copy") );
        emilSettings.remove("blind_copy");
        result.remove("email_settings");
        result.put("email_settings",emilSettings);
        result.put("name", scheduledReport.getName());
        result.put("description", scheduledReport.getDescription());
        // The favourite reports keep the [ORDER] order read from ScheduledFavouriteReport.
        result.put("favourite_reports", favRepList);
        result.put("frequency",scheduledReport.getFrequency());
        result.put("last_time",scheduledReport.getLastTime());
        // first_time is a copy of the stored report_time value.
        result.put("first_time",result.getString("report_time"));
        result.put("creator_user_name", scheduledReport.getCreatorFirstName());
        result.put("status", scheduledReport.getStatus());

        // dont_send_before appears in the result only when the column is not NULL.
        if (Objects.nonNull(scheduledReport.getDontSendBefore())) {
            result.put("dont_send_before", scheduledReport.getDontSendBefore());
        }
        return result;
    }

    /**
     * Returns one entity per favourite report linked to the scheduled report, in [ORDER] order;
     * each entity repeats the scheduled report's own columns. The inner joins drop links whose
     * favourite report or scheduled report row is missing, so an unlinked report gives an empty
     * list.
     */
    @Override
    public List<ScheduledFavouriteReportEntity> getRelatedSReports(Integer srId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("srid", srId);

        getLogger().trace("QUERY:: SELECT sr.ID, sr.NAME AS srName, sr.DESCRIPTION AS srDesc, sr.SCHEDULEDAYS, " +
                "sr.SCHEDULETYPE, sr.TIME, sr.PARAMETERS, sr.REPORTTYPE, sr.ADDUSERID, sr.LASTRUNTIME, sr.LASTTIME, " +
                "sr.FREQUENCY, sr.DONTSENDBEFORE, f.URL, f.ID AS favId, f.NAME AS fName, f.DESCRIPTION AS fDesc FROM" +
                " ScheduledFavouriteReport AS sfr JOIN favouriteReport AS f ON sfr.FAVOURITEREPORTID = f.ID JOIN " +
                "ScheduledReport sr ON sfr.SCHEDULEDREPORTID = sr.ID " +
                "WHERE sfr.SCHEDULEDREPORTID = :srid ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]");
        return namedParameterJdbcTemplate.query(
                "SELECT sr.ID, sr.NAME AS srName, sr.DESCRIPTION AS srDesc, sr.SCHEDULEDAYS, sr.SCHEDULETYPE, sr.TIME, sr.PARAMETERS, sr.REPORTTYPE, sr.ADDUSERID, sr.LASTRUNTIME, sr.LASTTIME, sr.FREQUENCY, sr.DONTSENDBEFORE, f.URL, f.ID AS favId, f.NAME AS fName, f.DESCRIPTION AS fDesc FROM ScheduledFavouriteReport AS sfr JOIN favouriteReport AS f ON sfr.FAVOURITEREPORTID = f.ID JOIN ScheduledReport sr ON sfr.SCHEDULEDREPORTID = sr.ID WHERE sfr.SCHEDULEDREPORTID = :srid ORDER BY sfr.SCHEDULEDREPORTID, sfr.[ORDER]",
                param,
                (RowMapper<ScheduledFavouriteReportEntity>) (resultSet, rowNum) -> {
                    return ScheduledFavouriteReportEntity.builder()
                            .id(resultSet.getLong("ID"))
                            .scheduledReportName(resultSet.getString("srName"))
                            .scheduledReportDescription(resultSet.getString("srDesc"))
                            .scheduleDays(resultSet.getString("SCHEDULEDAYS"))
                            .scheduleType(resultSet.getInt("SCHEDULETYPE"))
                            .time(resultSet.getString("TIME"))
                            .parameters(resultSet.getString("PARAMETERS"))
                            .reportType(resultSet.getInt("REPORTTYPE"))
                            .userId(resultSet.getLong("ADDUSERID"))
                            .lastRuntime(resultSet.getString("LASTRUNTIME"))
                            .lastTime(resultSet.getString("LASTTIME"))
                            .frequency(resultSet.getInt("FREQUENCY"))
                            .dontSendBefore(resultSet.getInt("DONTSENDBEFORE"))
                            .favouriteReportId(resultSet.getLong("favId"))
                            .favouriteReportName(resultSet.getString("fName"))
                            .favouriteReportDescription(resultSet.getString("fDesc"))
                            .url(resultSet.getString("URL")).build();

                });
    }

    /**
     * Soft-deletes a report. The row is marked with status 2 and with the deleting user and time,
     * its favourite links are deleted, and the creator is notified when the deleter is someone
     * else. With a non-empty organization clause the update only matches reports added by users in
     * that scope or by the caller.
     */
    @Override
    public void deleteScheduledReport(Integer id, CallListReportRequest request) throws UnprocessableEntityException {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("id", id);
        mapSqlParameterSource.addValue("userId", user.getUserId());
        StringBuilder query1 = new StringBuilder();
        StringBuilder query3 = new StringBuilder();
        StringBuilder organizationFilter = createOrganizationConditionClause(request);

        query1.append("UPDATE ScheduledReport SET STATUS = 2, DELETEUSERID = :userId," +
                " DELETEDATETIME = GETDATE() WHERE ID = :id");
        query3.append("DELETE FROM ScheduledFavouriteReport WHERE SCHEDULEDREPORTID = :id");
        if (!organizationFilter.toString().equals("")) {
            query1.append(" AND ").append(organizationFilter);
            // The organization clause refers to the list query's alias sr, which this UPDATE does
            // not have, so every "sr." in the statement is rewritten to the table name.
            query1 = new StringBuilder(query1.toString().replace("sr.", "ScheduledReport."));
        }
        getLogger().debug("QUERY:: " + query1);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        getLogger().debug(getParameterString(mapSqlParameterSource));
        int srAffected = namedParameterJdbcTemplate.update(query1.toString(), mapSqlParameterSource);
        // No matched row means the id is unknown or outside the caller's scope. The exception is
        // thrown before the favourite links are removed, so nothing changes in that case.
        if (srAffected == 0) {
            throw new UnprocessableEntityException(bundle.getString("Schedule_report_permission_error"));
        }
        namedParameterJdbcTemplate.update(query3.toString(), mapSqlParameterSource);

        // Gives 1 when the deleter is the creator and 0 otherwise. For example, a report added by
        // user 7 and deleted by user 7 gives 1 and no mail, while the same report deleted by user
        // 9 gives 0 and a mail to user 7.
        Integer ownerCount = namedParameterJdbcTemplate.queryForObject(
                "SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END COUNT FROM ScheduledReport WHERE ID = :id AND DELETEUSERID = ADDUSERID",
                mapSqlParameterSource, Integer.class);
        if (ownerCount == 0) {
            sendMailNotification(user, id.toString());
        }
    }
    /**
     * Finds users whose SEARCH column starts with the given text, so "ann" becomes the pattern
     * "ann%"; % or _ typed by the caller also act as wildcards. Each result is "first
     * name|site|department|company|profile", and the inner joins leave out users missing any of
     * those links.
     */
    @Override
    public List<String> getReceiverFilterAsTotalString(String search) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("search", search + "%");
        String query = "SELECT DISTINCT FIRSTNAME + '|' + SITENAME + '|' + DEPARTMENTNAME  + '|' + COMPANYNAME  + '|' + PROFILENAME AS COLUMN1  " +
                " FROM Users u1 JOIN Userextension u2 on u1.USERID = u2.USERID " +
                " JOIN Sites s on u2.SITEID = s.SITEID " +
                " JOIN Company c on s.COMPANYID = c.COMPANYID " +
                " JOIN Department d on d.DEPARTMENTID = u2.DEPARTMENTID " +
                " JOIN Profiles p on p.PROFILEID = u1.PROFILEID " +
                " WHERE u1.SEARCH like :search ";
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(
                query,
                parameterSource,
                (RowMapper<String>) (rs, rw) -> rs.getString("COLUMN1"));
    }


    /**
     * Turns a list of ids into a comma-joined list of display names for one unit kind. The kind is
     * matched case-insensitively; for example, "Site" with ids [3, 5] returns two site names such
     * as "A,B", in the order the database returns them rather than the input order. Any failure,
     * including an unknown kind, a non-numeric id or an empty id list, which leaves an invalid "IN
     * ()", is logged as a warning and gives an empty string.
     */
    @Override
    public String getOrganizationUnit(List<Object> unitList, String unitName) {
        String result = "";
        StringBuilder query = new StringBuilder();
        try {
            // Lower-casing with an English locale keeps keys such as "SITE" matching under locales
            // with special casing rules, such as Turkish dotted and dotless i.
            switch (unitName.toLowerCase(new Locale("en"))) {
                case "users": {
                    query.append("SELECT FIRSTNAME AS NAME FROM Users WHERE USERID in (");
                    break;
                }
                case "report": {
                    query.append("SELECT NAME AS NAME FROM FavouriteReport WHERE ID in (");
                    break;
                }
                case "site": {
                    query.append("SELECT SITENAME AS NAME FROM Sites WHERE SITEID in (");
                    break;
                }
                case "department": {
                    query.append("SELECT DEPARTMENTNAME AS NAME FROM Department WHERE DEPARTMENTID in (");
                    break;
                }
                case "company": {
                    query.append("SELECT COMPANYNAME AS NAME FROM Company WHERE COMPANYID in (");
                    break;
                }
                case "profile": {
                    query.append("SELECT PROFILENAME AS NAME FROM Profiles WHERE PROFILEID in (");
                    break;
                }
            }
            // Ids are parsed as integers before being put into the IN list
            for (int i = 0; i < unitList.size(); i++) {
                if (i > 0) {
                    query.append(",");
                }
                query.append(Integer.parseInt(unitList.get(i).toString()));
            }
            query.append(")");
            List<String> list = namedParameterJdbcTemplate.query(
                    query.toString(),
                    new MapSqlParameterSource(),
                    (RowMapper<String>) (rs, rowNo) -> rs.getString("NAME"));
            return String.join(",", list);
        } catch (Exception e) {
            getLogger().warn(
                    "Erroneous data point found in receiver group \"" + unitName
                            + "\". Receiver won't be included. Error: "
                            + e.getMessage());
            return "";
        }
    }
    /**
     * Builds the organization restriction. Each non-empty filter adds the set of active users
     * (STATUS = 1) matching it, and the sets are joined with INTERSECT, so a user must match every
     * given filter. For example, companies [1] and sites [4] keep users whose default site belongs
     * to company 1 and is site 4. The result is empty when no filter is given, and a non-empty
     * result needs :userId bound by the caller.
     */
    private static StringBuilder createOrganizationConditionClause(CallListReportRequest form) {
        StringBuilder tempCondition = new StringBuilder();
        StringBuilder condition = new StringBuilder();
        if (!CollectionUtils.isEmpty(form.getCompanies())) {
            tempCondition.append(" (SELECT USERID FROM Users WHERE STATUS = 1 and " +
                    "DEFAULTSITEID in ( SELECT SITEID FROM Sites WHERE COMPANYID in (").append(
                            joinIds(form.getCompanies())).append(")))").append(INTERSECT);
        }
        if (!CollectionUtils.isEmpty(form.getSites())) {
            tempCondition.append(" (SELECT USERID FROM Users WHERE STATUS = 1 and DEFAULTSITEID in (")
                    .append(joinIds(form.getSites())).append(")) ").append(INTERSECT);
        }
        if (!CollectionUtils.isEmpty(form.getDepartments())) {
            tempCondition.append(" (SELECT USERID FROM Users WHERE STATUS = 1 and DEFAULTDEPARTMENTID in (")
                    .append(joinIds(form.getDepartments())).append(")) ").append(INTERSECT);
        }
        if (!CollectionUtils.isEmpty(form.getUsers())) {
            tempCondition.append(" (SELECT USERID FROM Users WHERE STATUS = 1 and USERID in (")
                    .append(joinIds(form.getUsers())).append("))").append(INTERSECT);
        }
        // Drop the trailing INTERSECT keyword
        if(tempCondition.toString().endsWith("INTERSECT ")){
            // " INTERSECT " is 11 characters long; deleting from length-11 to length-1 removes "
            // INTERSECT" and keeps the final space, so the last subquery stays closed and
            // separated.
            tempCondition.delete(tempCondition.length()-11, tempCondition.length()-1);
        }
        if (Objects.nonNull(tempCondition) && !tempCondition.toString().equals("")) {
            // The OR makes the caller's own reports match even when the caller falls outside the
            // filtered users.
            condition.append(" (sr.ADDUSERID in ( ").
                    append(tempCondition).
                    append(" )").append(OR).append("sr.ADDUSERID = (:userId))");
        }
        return condition;
    }

    // Ids are parsed as numbers before being put into the IN list
    private static String joinIds(Collection<?> ids) {
        // For example, [3, "7"] gives "3,7". A non-numeric id makes Long.parseLong throw
        // NumberFormatException, so the whole clause fails before any SQL is built.
        StringBuilder joined = new StringBuilder();
        for (Object id : ids) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(Long.parseLong(String.valueOf(id)));
        }
        return joined.toString();
    }

    /**
     * Queues a deletion notice to the report's creator and returns the elapsed milliseconds, or 0
     * when it stops early. The report row supplies the name, creation date, creator and deleter;
     * the creator's locale picks the date language and the message bundle, so the mail is in the
     * creator's language, not the caller's. The user argument is used only in the final log line.
     */
    public long sendMailNotification(User user, String scheduleReportId) {
        long start = System.currentTimeMillis();
        long result = 0L;
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", scheduleReportId);
        getLogger().trace("QUERY:: SELECT ADDDATETIME, NAME, DESCRIPTION, ADDUSERID, DELETEUSERID, DELETEDATETIME  FROM ScheduledReport WHERE ID = :id");
        getLogger().trace(getParameterString(mapParams));
        ScheduledReport scheduledReport = namedParameterJdbcTemplate.queryForObject(
                "SELECT ADDDATETIME, NAME, DESCRIPTION, ADDUSERID, DELETEUSERID, DELETEDATETIME  FROM ScheduledReport WHERE ID = :id",
                mapParams,
                (resultSet, rowNum) -> ScheduledReport.builder()
                        .addDateTime(resultSet.getDate("ADDDATETIME"))
                        .name(resultSet.getString("NAME"))
                        .deleteUserId(resultSet.getLong("DELETEUSERID"))
                        .deleteDateTime(resultSet.getDate("DELETEDATETIME"))
                        .addUserId(resultSet.getLong("ADDUSERID"))
                        .build());

        // queryForObject throws when the creator row is missing, which ends the notification with
        // an exception.
        String locale = namedParameterJdbcTemplate.queryForObject("SELECT Locale FROM Users WHERE USERID = :userId", new MapSqlParameterSource("userId", scheduledReport.getAddUserId()),String.class);
        // An empty or null locale falls back to "tr".
        locale = StringUtils.isEmpty(locale) ? "tr" : locale;
        SimpleDateFormat sdf = null;
        // Only Turkish or English month names are produced; any other locale gets English dates,
        // while the bundle below still follows the creator's locale.
        if (locale.equalsIgnoreCase("tr")) {
            sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
        } else {
            sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("en"));
        }
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(locale));

        String query = "SELECT EMAIL, CASE WHEN LASTNAME IS NOT NULL THEN CONCAT(FIRSTNAME, ' ', LASTNAME) ELSE FIRSTNAME END AS NAME "
                + " FROM Users WHERE USERID = :userId";
        // The same parameter map is reused, so it now carries both the report id and the creator's
        // user id.
        mapParams.addValue("userId", scheduledReport.getAddUserId());
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(getParameterString(mapParams));
        NotificationUserEntity entityUser = namedParameterJdbcTemplate.queryForObject(query, mapParams,
                (resultSet, rowNum) -> NotificationUserEntity.builder()
                        .eMail(resultSet.getString("EMAIL"))
                        .firstName(resultSet.getString("NAME"))
                        .build());
        if (Objects.isNull(entityUser)) {
            return result;
        }
        StringBuilder message = new StringBuilder();
        // The deleter's first name is looked up from DELETEUSERID, which deleteScheduledReport has
        // just set, so this method must run after the soft delete.
        String userName = namedParameterJdbcTemplate.queryForObject("SELECT FIRSTNAME FROM Users WHERE USERID = :userId", new MapSqlParameterSource("userId", scheduledReport.getDeleteUserId()), String.class);
        // ADDDATETIME was read with getDate, so only the date part is formatted: a two-digit day,
        // the full month name in the chosen language and a four-digit year.
        String createTime = sdf.format(scheduledReport.getAddDateTime());
        // The bundle text's placeholders 0, 1 and 2 receive the report name, the creation date and
        // the deleter's first name, in that order.
        String mailBody = MessageFormat.format(resourceBundle.getString("Delete_scheduled_report_content"), scheduledReport.getName(), createTime, userName);

        String subject = resourceBundle.getString("Scheduled_Mail_Header");
        String title = resourceBundle.getString("Your_scheduled_report_deleted");


        // The formatted body is inserted into the HTML as it stands, inside a single table row
        // that is then placed in the inner body table below.
        message.append("                       <tbody>" +
                "                              <tr>\n" +
                "                                <td class=\"content-cell\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; padding: 2px; border-top-style: solid; border-width: 1px;\">\n" +
                "                                     <p style=\"word-wrap: break-word; white-space:pre-wrap; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #3d4852; font-size: 12px; line-height: 1.5em; margin-top: 0; text-align: left;\">"
                + mailBody +
                "</p>\n" +
                "                                </td>\n" +
                "                              </tr>\n" +
                "                            </tbody>\n");


        // Full HTML document: the localized title goes in the header cell, the body row built
        // above goes in the inner table, and the footer year comes from the server clock at send
        // time.
        String content = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "</head>\n" +
                "<body style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; background-color: #f8fafc; color: #74787e; height: 100%; hyphens: auto; line-height: 1.4; margin: 0; -moz-hyphens: auto; -ms-word-break: break-all; width: 100% !important; -webkit-hyphens: auto; -webkit-text-size-adjust: none; word-break: break-word;\">\n" +
                "<style>\n" +
                "    @media  only screen and (max-width: 600px) {\n" +
                "        .inner-body {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "\u200b\n" +
                "        .footer {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "    }\n" +
                "\u200b\n" +
                "    @media  only screen and (max-width: 500px) {\n" +
                "        .button {\n" +
                "            width: 100% !important;\n" +
                "        }\n" +
                "    }\n" +
                "</style>\n" +
                "\u200b\n" +
                "<table class=\"wrapper\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; background-color: #f8fafc; margin: 0; padding: 0; width: 100%; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 100%;\">\n" +
                "    <tr>\n" +
                "        <td align=\"center\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box;\">\n" +
                "            <table class=\"content\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; margin: 0; padding: 0; width: 100%; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 100%;\">\n" +
                "                <tr>\n" +
                "                    <td class=\"header\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; height: 100px; padding: 20px 0; text-align: center;\">\n" +
                "                        <a style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; color: #bbbfc3; font-size: 19px; font-weight: bold; text-decoration: none; text-shadow: 0 1px 0 white;\">\n" +
                title +
                "                         </a>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "\u200b\n" +
                "                <!-- Email Body -->\n" +
                "                <tr>\n" +
                "                    <td class=\"body\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; " +
                "                                   box-sizing: border-box; background-color: #ffffff; border-bottom: 1px solid #edeff2; border-top: 1px solid #edeff2; margin: 0; padding: 0; width: 100%; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 100%;\">\n" +
                "                        <table class=\"inner-body\" align=\"center\" width=\"800\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; " +
                "                                        box-sizing: border-box; background-color: #ffffff; margin: 0 auto; padding: 0; width: 570px; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 570px;\">\n" +
                "                            <!-- Body content -->\n" +
                message.toString() +
                "                        </table>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "\u200b\n" +
                "                <tr>\n" +
                "                    <td style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box;\">\n" +
                "                        <table class=\"footer\" align=\"center\" width=\"570\" cellpadding=\"0\" cellspacing=\"0\" role=\"presentation\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; margin: 0 auto; padding: 0; text-align: center; width: 570px; -premailer-cellpadding: 0; -premailer-cellspacing: 0; -premailer-width: 570px;\">\n" +
                "                            <tr>\n" +
                "                                <td class=\"content-cell\" align=\"center\" style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; padding: 35px;\">\n" +
                "                                    <p style=\"font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif, 'Apple Color Emoji', 'Segoe UI Emoji', 'Segoe UI Symbol'; box-sizing: border-box; line-height: 1.5em; margin-top: 0; color: #aeaeae; font-size: 12px; text-align: center;\">\u00a9 " + LocalDate.now().getYear() + " CareCenter. All rights reserved.</p>\n" +
                "                                </td>\n" +
                "                            </tr>\n" +
                "                        </table>\n" +
                "                    </td>\n" +
                "                </tr>\n" +
                "            </table>\n" +
                "        </td>\n" +
                "    </tr>\n" +
                "</table>\n" +
                "</body>\n" +
                "</html>\n";

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // Queue time is the server's local time with milliseconds, in the "yyyy-MM-dd
        // HH:mm:ss.SSS" text form.
        String queueTime = dtf.format(LocalDateTime.now());
        // Users without an e-mail address get the entry queued with status 6
        if (StringUtils.isEmpty(entityUser.getEMail())) {
            // Both branches queue the same content with report type 20; only this branch also sets
            // status 6.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(scheduledReport.getAddUserId())
                    .queueTime(queueTime)
                    .subject(subject)
                    .title(title)
                    .params(content)
                    .reportType(20)
                    .status(6)
                    .build());
        } else {
            // Status is left unset here, so the queued entry takes whatever status the builder and
            // insert give by default.
            exportReportRepository.insert(EmailQueueEntity.builder()
                    .userId(scheduledReport.getAddUserId())
                    .queueTime(queueTime)
                    .subject(subject)
                    .title(title)
                    .params(content)
                    .reportType(20)
                    .build());
        }

        // The log names the caller's user id, while the mail itself is queued for the report's
        // creator.
        getLogger().info("Mail notification sent to user with user id: " + user.getUserId() + " at " +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        result = System.currentTimeMillis() - start;
        return result;
    }
    /**
     * Changes only the status, recording who made the change and when; unlike changeStatus it also
     * stamps EDITUSERID and EDITDATETIME.
     */
    @Override
    public void updateScheduledReportStatus(ScheduledReport report,Integer userId){
        String query = "UPDATE ScheduledReport SET STATUS = :status, " +
                "EDITUSERID = :userId, " +
                "EDITDATETIME = GETDATE() " +
                "WHERE ID = :scheduledId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("status", report.getStatus());
        map.addValue("scheduledId", report.getId());
        map.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(map));
        namedParameterJdbcTemplate.update(query,map);
    }
    /**
     * Lists the names of live scheduled and favourite reports whose stored parameters mention the
     * given id. UNION removes duplicate names across both tables. The [^0-9] class needs one more
     * character after the id, so an occurrence at the very end of the text is not matched.
     */
    @Override
    public List<SearchResponse> getFavouriteAndScheduledReportsWithFavouriteReportFilterById(Integer id) {
        String query = "SELECT NAME FROM ScheduledReport WHERE PARAMETERS LIKE :id AND DELETEUSERID IS NULL "
                + "UNION "
                + "SELECT NAME FROM FavouriteReport WHERE PARAMS LIKE :id AND DELETEUSERID IS NULL ";

        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        // For id 12 the pattern is "%-12[^0-9]%": any PARAMETERS or PARAMS text that contains "-12"
        // not followed by a digit, so not longer ids such as -120 or -123.
        String searchId = "%-".concat(String.valueOf(id).concat("[^0-9]%"));
        parameterSource.addValue("id", searchId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(
                query,
                parameterSource,
                (RowMapper<SearchResponse>) (rs, rowN) -> SearchResponse.builder().text(rs.getString("NAME")).build());
    }

    /**
     * Spring injects the dependencies through this constructor, the class's only one.
     */
    public ScheduledReportRepository(final IUserRepository userRepository,
                                     final IExportReportRepository exportReportRepository,
                                     final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                     final FavouriteReportRepository favouriteReportRepository) {
        this.userRepository = userRepository;
        this.exportReportRepository = exportReportRepository;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.favouriteReportRepository = favouriteReportRepository;
    }


    // Lets a row mapper run a block that may throw SQLException
    @FunctionalInterface
    interface Control {
        /**
         * Called right away inside the builder chain, so an SQLException from the permission
         * lookup leaves through the row mapper, whose mapRow method is allowed to throw it.
         */
        Integer process() throws SQLException;
    }
}
