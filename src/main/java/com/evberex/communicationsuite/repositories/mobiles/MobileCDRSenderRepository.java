/*
 * Serves mobile clients by running T-SQL against shared tables: it finds pending callbacks for a
 * phone number, stores push tokens and keep-alive details in MobileToken, and reads or stamps
 * scheduling values in the Properties key-value table. Statements with parameters go through
 * namedParameterJdbcTemplate with a MapSqlParameterSource, while fixed statements and the
 * stored-procedure call use jdbcTemplate. Every method logs its SQL at debug level before running
 * it, and also its parameters where it has any. checkPersonalContactReportCallTime compares the
 * stored personal last-control time with a timeout, and updateLastControlTimes is what moves that
 * stored time forward.
 */
package com.evberex.communicationsuite.repositories.mobiles;

import com.evberex.communicationsuite.models.mobiles.CDR;
import com.evberex.communicationsuite.models.mobiles.MobileKeepAliveRequest;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRSenderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PropertyUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;

import static java.lang.Boolean.TRUE;

/**
 * Lombok generates a constructor over the three fields in declaration order, which Spring uses to
 * inject them; the generated setters let each be replaced afterwards.
 */
@Repository
@Getter
@Setter
@AllArgsConstructor
public class MobileCDRSenderRepository implements IMobileCDRSenderRepository, LoggerSupport {

    /**
     * Used for statements with no parameters and as the connection source for the stored-procedure
     * call.
     */
    private JdbcTemplate jdbcTemplate;
    private PropertyUtil propertyUtil;
    /**
     * Used for every statement with named ":param" placeholders.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public List<CDR> getCDR(String phoneNumber) {
        String query = "DECLARE @number varchar(20) = :phoneNumber " +
                "DECLARE @UnitID bigint = " +
                "(SELECT TOP 1 USERID FROM Userextension WHERE STATUS = 1 AND EXTENSION = SUBSTRING(@number, 4, 10)) " +
                "SELECT @UnitID";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("phoneNumber", phoneNumber);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        String userId = this.namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);
        // CALLER is built per row from GROUPID. A value starting "-90" is split into characters
        // 2–3, 4–6 and 7–13, so -902121234567 becomes "+90 (212) 1234567". Other negative values
        // use characters 2–3 and 4–6 and then everything from character 8, skipping character 7.
        // Non-negative ids are looked up in Telnumbers when CallType is 3 or 5, and otherwise in
        // today's Incomingcalls rows. If no row matches, CALLER is null. Rows are kept only while
        // Timeout is in the future, no successful callback is recorded, UnitType is 1 and the
        // group differs from the unit.
        query = "DECLARE @UnitID bigint = CAST(:userId AS bigint) " +
                "SELECT FirstDateTime AS FIRSTDATETIME, " +
                " GROUPID, " +
                " CASE " +
                " WHEN LEFT(GROUPID, 3) = '-90' " +
                " THEN (SELECT CONCAT('+',SUBSTRING(CAST(GROUPID AS varchar), 2, 2),' (', " +
                " SUBSTRING(CAST(GROUPID AS varchar),4,3), ') ', " +
                " SUBSTRING(CAST(GROUPID AS varchar), 7,7))) " +
                " WHEN LEFT(GROUPID, 1) = '-' " +
                " THEN (SELECT CONCAT('+', SUBSTRING(CAST(GROUPID AS varchar), 2, 2), ' ', " +
                " '(', SUBSTRING(CAST(GROUPID AS varchar), 4, 3) , ')', " +
                " ' ', SUBSTRING " +
                " (CAST(GROUPID AS varchar),8, LEN(GROUPID)))) " +
                " WHEN LEFT(GROUPID, 1) != '-' AND (CallType = 3 OR CallType = 5) " +
                " THEN (SELECT TOP 1 CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) " +
                " FROM Telnumbers WHERE Telnumbers.USERID = tb.GROUPID " +
                " AND (TYPE = 3 OR TYPE = 5) ORDER BY TMPTYPE ASC) " +
                " WHEN LEFT(GROUPID, 1) != '-' AND (CallType != 3 AND CallType != 5) " +
                " THEN (SELECT TOP 1 CONCAT('+',COUNTRYCODE, ' (', AREACODE, ') ', TELNO) FROM Incomingcalls " +
                " WHERE CAST(STARTDATETIME AS date) = CAST(SYSDATETIME() AS date) AND Incomingcalls.GROUPID = tb.GroupID) " +
                " END AS CALLER, " +
                " dbo.getUserDefinitionString(GroupID, CallType) AS DESCRIPTION " +
                " FROM (SELECT GROUPID, FirstDateTime, CallType" +
                " FROM WaitingForCallBack" +
                " WHERE UnitID = @UnitID AND" +
                " FirstDateTime BETWEEN DATEADD(HOUR, -24, FirstDateTime) AND DATEADD(HOUR, 24, FirstDateTime)" +
                " AND Timeout > SYSDATETIME()" +
                " AND SuccessfulCallBackTime IS NULL AND UnitID != GroupID AND UnitType = 1) tb";
        // The same parameter source still holds phoneNumber, but the second query references only
        // :userId, which it casts back to bigint.
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // Each row becomes a CDR holding only the date-time, caller and description, all read as
        // strings.
        return this.namedParameterJdbcTemplate.query(query, mapParams, (resultSet, rowNum) ->
                CDR.builder()
                        .dateTime(resultSet.getString("FIRSTDATETIME"))
                        .caller(resultSet.getString("CALLER"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .build());
    }

    /**
     * Only updates an existing active MobileToken row for the extension, stamping both the token
     * time and the last-seen time. It never inserts, so false means no active row matched.
     */
    @Override
    public boolean saveToken(String extension, String token) {
        String query = "UPDATE MobileToken " +
                "SET TOKEN=:token " +
                ",TOKENGETDATETIME = GETDATE(), LASTSEENDATE = GETDATE() WHERE EXTENSION = :mobileExtension AND STATUS = 1";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("mobileExtension", extension);
        mapParams.addValue("token", token);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = this.namedParameterJdbcTemplate.update(query, mapParams);
        return count > 0;
    }

    /**
     * Counts matching rows regardless of STATUS, unlike getCDR and the MobileToken updates, which
     * require STATUS = 1; returns true for one or more matches.
     */
    @Override
    public boolean checkUserExtensionIsRecorded(String extension) {
        String query = "SELECT COUNT(*) FROM Userextension WHERE EXTENSION = :extension";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        int count = this.namedParameterJdbcTemplate.queryForObject(query, mapParams, Integer.class);
        return count > 0;
    }

    /**
     * Refreshes the last-seen time and the device details sent with the keep-alive, only for the
     * active row. The update count is not checked, so a missing row goes unnoticed.
     */
    @Override
    public void updateUserLastSeenTime(String extension, MobileKeepAliveRequest parameter) {
        String query = "UPDATE MobileToken SET LASTSEENDATE = SYSDATETIME(), " +
                "BATTERY = :battery, " +
                "RINGLEVEL = :ringLevel , " +
                "VERSION = :version , " +
                "BACKGROUNDENABLED = :backGroundEnabled , " +
                "CDRENABLED = :cdrEnabled WHERE EXTENSION = :extension AND STATUS=1";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        mapParams.addValue("battery", parameter.getBattery());
        mapParams.addValue("ringLevel", parameter.getRingLevel());
        mapParams.addValue("version", parameter.getVersion());
        // Boolean flags are stored as 1 or 0. TRUE.equals maps both false and null to 0, avoiding
        // an unboxing NullPointerException.
        mapParams.addValue("backGroundEnabled", TRUE.equals(parameter.getBackgroundEnabled()) ? 1 : 0);
        mapParams.addValue("cdrEnabled", TRUE.equals(parameter.getCdrEnabled()) ? 1 : 0);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        this.namedParameterJdbcTemplate.update(query, mapParams);
    }

    /**
     * Returns the raw PVALUE text; queryForObject throws EmptyResultDataAccessException if the key
     * has no row.
     */
    @Override
    public String getKeepAlivePeriod() {
        String query = "SELECT PVALUE FROM Properties WHERE PKEY = 'MobileKeepAlivePeriod'";
        getLogger().debug("QUERY:: " + query);
        return this.jdbcTemplate.queryForObject(query, String.class);
    }

    /**
     * Asks the database whether MinCBERunTimeout seconds have passed since
     * LastPersonalContactReportControlTime, using the database clock. With a timeout of 60 and a
     * last time of 10:00:00, a call at 10:01:01 returns true and one at 10:00:30 returns false. If
     * either property is missing, the comparison is NULL and the CASE falls through to 0.
     */
    @Override
    public Boolean checkPersonalContactReportCallTime() {
        String query = "SELECT CASE WHEN SYSDATETIME() > " +
                "DATEADD(SECOND, CAST((SELECT PVALUE FROM Properties WHERE PKEY = 'MinCBERunTimeout') AS int), " +
                "CAST((SELECT PVALUE FROM Properties WHERE PKEY = 'LastPersonalContactReportControlTime') AS datetime2)) " +
                "THEN 1 ELSE 0 END AS FLAG";
        getLogger().debug("QUERY:: " + query);
        Integer flag = jdbcTemplate.queryForObject(query, Integer.class);
        // Guards against a null result so the returned Boolean is never null.
        return flag != null && flag.equals(1);
    }

    /**
     * Reads AggregateWaitingTime as an integer. When the key has no row,
     * EmptyResultDataAccessException is caught and 5 is returned instead. A row whose value is
     * NULL returns null rather than 5.
     */
    @Override
    public Integer getAggregateWaitingTime() {
        try {
            String query = "SELECT PVALUE AS VALUE FROM Properties WHERE PKEY = 'AggregateWaitingTime'";
            getLogger().debug("QUERY:: " + query);
            Integer aggregateWaitingTime = jdbcTemplate.queryForObject(query, Integer.class);
            return aggregateWaitingTime;
        } catch (EmptyResultDataAccessException ex) {
            return 5;
        }
    }

    /**
     * Constant result; the database is not consulted.
     */
    @Override
    public boolean doesAggregateWorksForPerson() {
        return false;
    }

    /**
     * Stamps the current database time into one Properties key chosen by unitType: 2 is the
     * department key, 3 the site key, 4 the company key, and any other value the personal key that
     * checkPersonalContactReportCallTime reads. When isInternal is TRUE, the matching
     * "LastInternal..." key is stamped as well; null counts as false.
     */
    @Override
    public void updateLastControlTimes(int unitType, Boolean isInternal) {
        switch (unitType) {
            case 2:
                // query is declared here and reassigned in the later cases. Java allows this
                // because all cases share the switch block's scope, and each case assigns it
                // before use.
                String query = "UPDATE Properties " +
                        "SET PVALUE = SYSDATETIME() " +
                        "WHERE PKEY = 'LastDepartmentContactReportControlTime' ";
                getLogger().debug("QUERY:: " + query);
                this.jdbcTemplate.update(query);
                if (TRUE.equals(isInternal)) {
                    query = "UPDATE Properties " +
                            "SET PVALUE = SYSDATETIME() " +
                            "WHERE PKEY = 'LastInternalDepartmentContactReportControlTime' ";
                    getLogger().debug("QUERY:: " + query);
                    this.jdbcTemplate.update(query);
                }
                break;
            case 3:
                query = "UPDATE Properties " +
                        "SET PVALUE = SYSDATETIME() " +
                        "WHERE PKEY = 'LastSiteContactReportControlTime' ";
                getLogger().debug("QUERY:: " + query);
                this.jdbcTemplate.update(query);
                if (TRUE.equals(isInternal)) {
                    query = "UPDATE Properties " +
                            "SET PVALUE = SYSDATETIME() " +
                            "WHERE PKEY = 'LastInternalSiteContactReportControlTime' ";
                    getLogger().debug("QUERY:: " + query);
                    this.jdbcTemplate.update(query);
                }
                break;
            case 4:
                query = "UPDATE Properties " +
                        "SET PVALUE = SYSDATETIME() " +
                        "WHERE PKEY = 'LastCompanyContactReportControlTime' ";
                getLogger().debug("QUERY:: " + query);
                this.jdbcTemplate.update(query);
                if (TRUE.equals(isInternal)) {
                    query = "UPDATE Properties " +
                            "SET PVALUE = SYSDATETIME() " +
                            "WHERE PKEY = 'LastInternalCompanyContactReportControlTime' ";
                    getLogger().debug("QUERY:: " + query);
                    this.jdbcTemplate.update(query);
                }
                break;
            default:
                query = "UPDATE Properties " +
                        "SET PVALUE = SYSDATETIME() " +
                        "WHERE PKEY = 'LastPersonalContactReportControlTime' ";
                getLogger().debug("QUERY:: " + query);
                this.jdbcTemplate.update(query);
                if (TRUE.equals(isInternal)) {
                    query = "UPDATE Properties " +
                            "SET PVALUE = SYSDATETIME() " +
                            "WHERE PKEY = 'LastInternalPersonalContactReportControlTime' ";
                    getLogger().debug("QUERY:: " + query);
                    this.jdbcTemplate.update(query);
                }
        }
    }


    /**
     * Runs the CDR_BAT_W4CB_SP stored procedure with BatchRun set to unitType and SRVNAME set to
     * the result of getSelectedLengthChar on the server name with length 5. It then logs the
     * finish time and the elapsed milliseconds. If the call throws, the exception propagates and
     * neither log line is written.
     */
    @Override
    public void aggregateFunction(int unitType) {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        // Timing starts before the server name is read, so the reported duration covers that
        // lookup as well as the procedure call.
        Long start = System.currentTimeMillis();
        String serverName = propertyUtil.getSelectedLengthChar(propertyUtil.getServerName(), 5);

        SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbcTemplate)
                .withProcedureName("CDR_BAT_W4CB_SP");


        SqlParameterSource in = new MapSqlParameterSource().addValue("BatchRun", unitType).addValue("SRVNAME", serverName);
        jdbcCall.execute(in);
        // The logged timestamp comes from the application's local clock, not the database's
        // SYSDATETIME used by the other methods.
        String now = dtf.format(LocalDateTime.now());
        getLogger().info("[" + now + "] W4CB PROCEDURE EXECUTE END TIME ");
        getLogger().info("Aggregation function took " + (System.currentTimeMillis() - start)
                + " ms for unitType = " + unitType);
    }
}
