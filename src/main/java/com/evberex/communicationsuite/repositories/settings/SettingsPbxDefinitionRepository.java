/*
 * Builds every statement as SQL text with named parameters, logs it at debug level and runs it
 * through one NamedParameterJdbcTemplate. The list and summary reads put LAST_CDR_TIME_UPDATE in
 * front of their SELECT, so ADJUSTED_STATUS is judged on freshly stamped LASTCDRDATETIME values.
 * addPaging supplies the OFFSET/FETCH window and orderBy the sort column. savePbx inserts the Pbxs
 * row first and only then links sites and adds CDR patterns, since both need the generated ID,
 * while updatePbx writes only non-null request fields through addSet. Passwords are shown as ***
 * in the save and update logs, and read back only through getPbxConnectionInfoByHuntMember and
 * getPbxPasswordByPbxId.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.filters.reports.PbxReportFilterSelector;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.reports.requests.PbxReportRequest;
import com.evberex.communicationsuite.models.settings.CDRPatterns;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.settings.Pbx;
import com.evberex.communicationsuite.models.settings.PbxInfo;
import com.evberex.communicationsuite.models.settings.PbxRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.settings.DepartmentSqlStatements;
import com.evberex.communicationsuite.persistence.statements.settings.SiteSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * PBX definitions (Pbxs), their site links (Pbxsites) and CDR patterns (CDRPatterns). The list
 * and summary queries are those of SettingsPbxDefinitionNuxtRepository, filtered by
 * PbxReportFilterSelector and paged by the request's start and length.
 */
@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class SettingsPbxDefinitionRepository implements ISettingsPbxDefinitionRepository, LoggerSupport {

    /**
     * Set once through the Lombok constructor that Spring autowires; every read and write in this
     * class goes through it.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Static and shared by all calls, which ObjectMapper supports once configured; NON_NULL leaves
     * null uploader parameter fields out of the JSON stored in UPLOADERPARAMS.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private static final String PBX_ID = "pbxId";
    private static final String SITE_ID = "siteId";
    /**
     * Page key that getPbxWriteAdmins looks up in Pages to find the URL whose rights it checks.
     */
    private static final String PAGE_ID = "settings.pbx.list";

    // Refreshes each PBX's last CDR time from the newest call record before reading
    private static final String LAST_CDR_TIME_UPDATE =
            "UPDATE p SET p.LASTCDRDATETIME = v.LASTCDR FROM Pbxs p " +
                    "OUTER APPLY (SELECT MAX(STARTDATETIME) AS LASTCDR FROM ( " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME FROM Incomingcalls WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() ORDER BY STARTDATETIME DESC) ic " +
                    "UNION ALL " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME FROM Outgoingcalls WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() ORDER BY STARTDATETIME DESC) oc " +
                    "UNION ALL " +
                    "SELECT * FROM (SELECT TOP 1 STARTDATETIME FROM Internalcalls WHERE SOURCEID = p.ID AND STARTDATETIME < GETDATE() ORDER BY STARTDATETIME DESC) ints " +
                    ") AS X ) v WHERE p.STATUS IS NOT NULL; ";

    /**
     * 1 CDRs within the control interval, 2 passive PBX, 3 CDRs delayed, 4 no CDR or unknown.
     */
    private static final String ADJUSTED_STATUS =
            "CASE WHEN (p.LASTCDRDATETIME > DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND p.LASTCDRDATETIME < GETDATE()) " +
                    "AND p.STATUS = 1 THEN 1 " +
                    "WHEN p.STATUS = 0 THEN 2 " +
                    "WHEN (p.LASTCDRDATETIME IS NOT NULL " +
                    "AND p.LASTCDRDATETIME < DATEADD(MINUTE, -p.CONTROLINTERVAL, GETDATE())) AND p.STATUS = 1 THEN 3 " +
                    "ELSE 4 END AS ADJUSTEDSTATUS ";

    /**
     * Opens a derived table it doesn't close: the caller appends the filter clause and then ")
     * list". Each OUTER APPLY sums DURATION over the last CONTROLINTERVAL minutes, or over the
     * same span one week earlier. With CONTROLINTERVAL 30 at 10:00 that is 09:30 to 10:00 now and
     * 09:30 to 10:00 a week back. OUTER APPLY keeps a PBX with no calls, and its sums are then
     * NULL. The ...Count aliases hold these summed durations, not row counts.
     */
    private static final String PBX_LIST_SELECT =
            "SELECT * FROM (SELECT p.ID, " +
                    "currentIncoming.TOTALDURATION AS IncomingCallCurrentCount, " +
                    "lastWeekIncoming.TOTALDURATION AS IncomingCallLastWeekCount, " +
                    "currentOutgoing.TOTALDURATION AS OutgoingCallCurrentCount, " +
                    "lastWeekOutgoing.TOTALDURATION AS OutgoingCallLastWeekCount, " +
                    "currentInternal.TOTALDURATION AS InternalCallCurrentCount, " +
                    "lastWeekInternal.TOTALDURATION AS InternalCallLastWeekCount, " +
                    "p.STATUS, p.NAME, p.CONTROLTIMEBEGIN, p.CONTROLTIMEEND, p.CONTROLWEEKEND, p.CONTROLINTERVAL, " +
                    "p.LASTCDRDATETIME, p.TIMEOFFSET, " +
                    ADJUSTED_STATUS + ", " +
                    "dbo.CalculateCallDifference(currentIncoming.TOTALDURATION, lastWeekIncoming.TOTALDURATION) AS IncomingDifference, " +
                    "dbo.CalculateCallDifference(currentOutgoing.TOTALDURATION, lastWeekOutgoing.TOTALDURATION) AS OutgoingDifference, " +
                    "dbo.CalculateCallDifference(currentInternal.TOTALDURATION, lastWeekInternal.TOTALDURATION) AS InternalDifference, " +
                    "dbo.CalculateTotalDifference(currentIncoming.TOTALDURATION, lastWeekIncoming.TOTALDURATION, currentOutgoing.TOTALDURATION, lastWeekOutgoing.TOTALDURATION, currentInternal.TOTALDURATION, lastWeekInternal.TOTALDURATION) AS TotalDifference " +
                    "FROM Pbxs p " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM IncomingCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentIncoming " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM IncomingCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekIncoming " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM OutgoingCalls oc WHERE oc.SOURCEID = p.ID AND oc.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentOutgoing " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM OutgoingCalls oc WHERE oc.SOURCEID = p.ID AND oc.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekOutgoing " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM InternalCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE()) AND GETDATE()) currentInternal " +
                    "OUTER APPLY (SELECT SUM(DURATION) AS TOTALDURATION FROM InternalCalls ic WHERE ic.SOURCEID = p.ID AND ic.STARTDATETIME BETWEEN DATEADD(WEEK, -1, DATEADD(MINUTE, -(p.CONTROLINTERVAL), GETDATE())) AND DATEADD(WEEK, -1, GETDATE())) lastWeekInternal " +
                    "WHERE p.STATUS IS NOT NULL ";

    /**
     * Opens the same unclosed derived table as the list but carries no call sums, which is why
     * orderBy falls back to NAME ASC for summary column indexes above 3.
     */
    private static final String PBX_SUMMARY_SELECT =
            "SELECT * FROM (SELECT p.ID, " + ADJUSTED_STATUS + ", " +
                    "p.STATUS, p.NAME, p.CONTROLTIMEBEGIN, p.CONTROLTIMEEND, p.CONTROLWEEKEND, p.CONTROLINTERVAL, p.TIMEOFFSET " +
                    "FROM Pbxs p WHERE p.STATUS IS NOT NULL ";

    /**
     * Counts without paging, on the same STATUS IS NOT NULL base that the list and summary use;
     * the filter clause is appended directly because no derived table is opened here.
     */
    private static final String COUNT_QUERY = "SELECT COUNT(*) FROM Pbxs p WHERE p.STATUS IS NOT NULL ";

    @Override
    public List<Pbx> findAll() {
        // A null STATUS marks a row this class treats as not defined; findAll, isPbxsValid,
        // getInfo and the list and summary reads all leave such rows out.
        final String query = "SELECT ID, NAME, STATUS FROM Pbxs WHERE STATUS IS NOT NULL ORDER BY NAME ASC";
        getLogger().debug("QUERY:: " + query);
        // Names are trimmed on the way out, matching the trimmed comparison in
        // checkIfPbxExistsHasSameName.
        return parameterJdbcTemplate.query(query, new MapSqlParameterSource(), (rs, rowNum) -> Pbx.builder()
                .id(rs.getLong("ID"))
                .name(trim(rs.getString("NAME")))
                .status(rs.getInt("STATUS"))
                .build());
    }

    /**
     * Removes the PBX with its CDR patterns. The callers first make sure it has no call records
     * and no active sites, and remove its site links.
     */
    @Override
    public Boolean delete(Integer pbxId) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        final String patternQuery = "DELETE FROM CDRPatterns WHERE PBXID = :pbxId";
        final String query = "DELETE FROM Pbxs WHERE ID = :pbxId";
        getLogger().debug("QUERY:: " + patternQuery + "; " + query);
        getLogger().debug(getParameterString(params));
        // Patterns are deleted first and only the Pbxs delete decides the result, so for an id
        // with patterns but no PBX row the patterns still go and false comes back.
        parameterJdbcTemplate.update(patternQuery, params);
        return parameterJdbcTemplate.update(query, params) > 0;
    }

    @Override
    public Boolean deleteSites(Integer pbxId) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        final String query = "DELETE FROM Pbxsites WHERE PBXID = :pbxId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // False both for an unknown PBX and for one that had no links, so the result can't tell
        // the two apart.
        return parameterJdbcTemplate.update(query, params) > 0;
    }

    /**
     * True when an active site is linked to the PBX.
     */
    @Override
    public Boolean hasSites(Integer id) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, id);
        // Only sites with STATUS 1 count; links to inactive sites don't make this true.
        final String query = "SELECT COUNT(*) FROM Pbxsites ps INNER JOIN Sites s ON s.SITEID = ps.SITEID " +
                "WHERE ps.PBXID = :pbxId AND s.STATUS = 1";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        final Integer count = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
        // The null check keeps a null COUNT from failing when it is unboxed for the comparison.
        return Objects.nonNull(count) && count > 0;
    }

    /**
     * True when an incoming, outgoing or internal call came from the PBX.
     */
    @Override
    public Boolean hasCallRecord(Integer id) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, id);
        // Each EXISTS needs only one matching row, and the CASE folds the three tests into 1 or 0.
        final String query = "SELECT CASE WHEN EXISTS (SELECT 1 FROM Incomingcalls WHERE SOURCEID = :pbxId) " +
                "OR EXISTS (SELECT 1 FROM Outgoingcalls WHERE SOURCEID = :pbxId) " +
                "OR EXISTS (SELECT 1 FROM Internalcalls WHERE SOURCEID = :pbxId) THEN 1 ELSE 0 END";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        final Integer exists = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
        return Objects.equals(exists, 1);
    }

    /**
     * True when every given id is a defined PBX.
     */
    @Override
    public boolean isPbxsValid(List<Integer> pbxIds) {
        // A null or empty list is valid without any query.
        if (CollectionUtils.isEmpty(pbxIds)) {
            return true;
        }
        // Nulls are dropped from distinctIds but still counted on the right, so any null makes the
        // sizes differ: [1, null, 1] gives 1 against 2 and returns false. Repeats alone pass: [1,
        // 1] gives 1 against 1.
        final List<Integer> distinctIds = pbxIds.stream().filter(Objects::nonNull).distinct().toList();
        if (distinctIds.size() != pbxIds.stream().distinct().count()) {
            return false;
        }
        final MapSqlParameterSource params = new MapSqlParameterSource("pbxIds", distinctIds);
        final String query = "SELECT COUNT(*) FROM Pbxs WHERE ID IN (:pbxIds) AND STATUS IS NOT NULL";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        final Integer count = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
        // Each distinct id must match a defined row: for [1, 2] with only 1 defined, COUNT is 1
        // against a size of 2 and the result is false.
        return Objects.equals(count, distinctIds.size());
    }

    @Override
    public void deleteBySiteId(Long id) {
        // Same as deleteFromPbxsitesBySiteId; both names reach one DELETE.
        deleteFromPbxsitesBySiteId(id);
    }

    /**
     * Links one site to each of the given PBXs. The site services call it with the site id first
     * and the site's PBX ids second.
     */
    @Override
    public void insert(Integer siteId, List<Integer> pbxIds) {
        // Returns without writing when there is no site or no PBX id.
        if (Objects.isNull(siteId) || CollectionUtils.isEmpty(pbxIds)) {
            return;
        }
        final String query = "INSERT INTO Pbxsites (PBXID, SITEID) VALUES (:pbxId, :siteId)";
        // Nulls and repeats are dropped first, so the batch holds one row per distinct PBX; unlike
        // connectSites, the statement has no NOT EXISTS check against existing links.
        final MapSqlParameterSource[] batch = pbxIds.stream().filter(Objects::nonNull).distinct()
                .map(pbxId -> new MapSqlParameterSource(PBX_ID, pbxId).addValue(SITE_ID, siteId))
                .toArray(MapSqlParameterSource[]::new);
        getLogger().debug("QUERY:: " + query);
        // Logged by hand because the batch has no single parameter source to pass to
        // getParameterString.
        getLogger().debug("siteId: " + siteId + ", pbxIds: " + pbxIds);
        parameterJdbcTemplate.batchUpdate(query, batch);
    }

    @Override
    public Integer getPbxCount(PbxReportRequest pbxReport, boolean isSummary) {
        // The filter clause is appended to the SQL text, not bound, so an empty parameter source
        // is enough.
        final String query = COUNT_QUERY + PbxReportFilterSelector.getClauseString(pbxReport, isSummary);
        getLogger().debug("QUERY:: " + query);
        final Integer count = parameterJdbcTemplate.queryForObject(query, new MapSqlParameterSource(), Integer.class);
        // A null count becomes 0, so callers always get a number.
        return Objects.isNull(count) ? 0 : count;
    }

    @Override
    public List<Pbx> getPbxList(PbxReportRequest pbxReport, boolean isSummary) {
        final MapSqlParameterSource params = new MapSqlParameterSource();
        // addPaging binds :start and :length. When no row is left in the window, the method
        // returns an empty list without running anything, not even the LAST_CDR_TIME_UPDATE.
        if (!addPaging(pbxReport, params)) {
            return new ArrayList<>();
        }
        // The UPDATE comes before the SELECT in one statement text, so the adjusted status reads
        // the refreshed LASTCDRDATETIME. The filter clause lands inside the derived table and ")
        // list" closes it, which lets ORDER BY use aliases such as ADJUSTEDSTATUS. SQL Server
        // requires that ORDER BY for OFFSET ... FETCH.
        final String query = LAST_CDR_TIME_UPDATE + PBX_LIST_SELECT
                + PbxReportFilterSelector.getClauseString(pbxReport, isSummary)
                + ") list ORDER BY " + orderBy(pbxReport, false)
                + " OFFSET :start ROWS FETCH NEXT :length ROWS ONLY";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));

        // Turns a ratio into a whole percentage, with "+" for positive values
        final Function<BigDecimal, String> formatPercent = value -> {
            if (value == null) {
                return null;
            }
            // Example: 0.125 becomes 12.5 and rounds to 13, giving "+13%"; -0.04 gives "-4%". Zero
            // gives "0%" with no sign, and so does -0.005, since Math.round(-0.5) is 0.
            final long rounded = Math.round(value.multiply(BigDecimal.valueOf(100)).doubleValue());
            return (rounded > 0 ? "+" : "") + rounded + "%";
        };
        // The status shown is ADJUSTEDSTATUS, not the stored STATUS. getLong turns a NULL sum into
        // 0, so a PBX without calls in a window shows 0. The current-window sums are not mapped
        // and serve only orderBy's sort.
        return parameterJdbcTemplate.query(query, params, (rs, rowNum) -> Pbx.builder()
                .id(rs.getLong("ID"))
                .name(trim(rs.getString("NAME")))
                .status(rs.getInt("ADJUSTEDSTATUS"))
                .controlTimeBegin(rs.getString("CONTROLTIMEBEGIN"))
                .controlTimeEnd(rs.getString("CONTROLTIMEEND"))
                .controlWeekend(rs.getInt("CONTROLWEEKEND"))
                .controlInterval(rs.getInt("CONTROLINTERVAL"))
                .timeOffset(rs.getInt("TIMEOFFSET"))
                .lastCdrDateTime(rs.getString("LASTCDRDATETIME"))
                .incomingCallLastWeekCount(rs.getLong("IncomingCallLastWeekCount"))
                .outgoingCallLastWeekCount(rs.getLong("OutgoingCallLastWeekCount"))
                .internalCallLastWeekCount(rs.getLong("InternalCallLastWeekCount"))
                .incomingDifference(formatPercent.apply(rs.getBigDecimal("IncomingDifference")))
                .outgoingDifference(formatPercent.apply(rs.getBigDecimal("OutgoingDifference")))
                .internalDifference(formatPercent.apply(rs.getBigDecimal("InternalDifference")))
                .totalDifference(formatPercent.apply(rs.getBigDecimal("TotalDifference")))
                .build());
    }

    @Override
    public List<Pbx> getPbxSummary(PbxReportRequest pbxReport, boolean isSummary) {
        final MapSqlParameterSource params = new MapSqlParameterSource();
        // Same paging rule as getPbxList: an exhausted window returns an empty list and skips the
        // update.
        if (!addPaging(pbxReport, params)) {
            return new ArrayList<>();
        }
        // Same shape as getPbxList's query, with the summary select and ") summary" closing its
        // derived table.
        final String query = LAST_CDR_TIME_UPDATE + PBX_SUMMARY_SELECT
                + PbxReportFilterSelector.getClauseString(pbxReport, isSummary)
                + ") summary ORDER BY " + orderBy(pbxReport, true)
                + " OFFSET :start ROWS FETCH NEXT :length ROWS ONLY";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // Unlike the list, no call sums, differences or last CDR time are mapped.
        return parameterJdbcTemplate.query(query, params, (rs, rowNum) -> Pbx.builder()
                .id(rs.getLong("ID"))
                .name(trim(rs.getString("NAME")))
                .status(rs.getInt("ADJUSTEDSTATUS"))
                .controlTimeBegin(rs.getString("CONTROLTIMEBEGIN"))
                .controlTimeEnd(rs.getString("CONTROLTIMEEND"))
                .controlWeekend(rs.getInt("CONTROLWEEKEND"))
                .controlInterval(rs.getInt("CONTROLINTERVAL"))
                .timeOffset(rs.getInt("TIMEOFFSET"))
                .build());
    }

    @Override
    public List<CDRPatterns> getPbxCdrPatterns(Integer pbxId) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        // LEFT JOIN keeps patterns whose creator has no Users row; their FIRSTNAME is null and
        // stays null through trim. ORDER is bracketed because it is a reserved word, and ID breaks
        // ties between equal orders.
        final String query = "SELECT c.ID, c.STATUS, c.TYPE, c.REGEXSTR, c.DESCRIPTION, c.PBXID, c.[ORDER], " +
                "c.CREATEDATETIME, u.FIRSTNAME FROM CDRPatterns c LEFT JOIN Users u ON u.USERID = c.CREATEUSERID " +
                "WHERE c.PBXID = :pbxId ORDER BY c.[ORDER] ASC, c.ID ASC";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.query(query, params, (rs, rowNum) -> CDRPatterns.builder()
                .patternId(rs.getLong("ID"))
                .status(rs.getInt("STATUS"))
                .type(rs.getInt("TYPE"))
                .regexStr(rs.getString("REGEXSTR"))
                .description(rs.getString("DESCRIPTION"))
                .pbxId(rs.getInt("PBXID"))
                .order(rs.getInt("ORDER"))
                .createDateTime(rs.getString("CREATEDATETIME"))
                .userFullName(trim(rs.getString("FIRSTNAME")))
                .build());
    }

    /**
     * The stored definition, or null for an unknown id. The password is not read here; the
     * uploader parameters come as their stored JSON text.
     */
    @Override
    public PbxInfo getInfo(Integer pbxId) {
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        // Only defined PBXs are read, so an id whose STATUS is null also ends in the empty-result
        // branch.
        final String query = "SELECT ID, NAME, CONTROLTIMEBEGIN, CONTROLTIMEEND, CONTROLINTERVAL, TIMEOFFSET, CONTROLWEEKEND, " +
                "NOTES, CDRCOLUMNS, UPLOADERPARAMS, ADDRESS, USERNAME, VERSION FROM Pbxs WHERE ID = :pbxId AND STATUS IS NOT NULL";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        try {
            return parameterJdbcTemplate.queryForObject(query, params, (rs, rowNum) -> PbxInfo.builder()
                    .pbxId(rs.getLong("ID"))
                    .pbxName(trim(rs.getString("NAME")))
                    .controlTimeBegin(rs.getString("CONTROLTIMEBEGIN"))
                    .controlTimeEnd(rs.getString("CONTROLTIMEEND"))
                    .controlInterval(rs.getInt("CONTROLINTERVAL"))
                    .timeOffSet(rs.getInt("TIMEOFFSET"))
                    .controlWeekends(rs.getInt("CONTROLWEEKEND"))
                    .notes(rs.getString("NOTES"))
                    .cdrColumns(rs.getString("CDRCOLUMNS"))
                    .uploaderParamString(rs.getString("UPLOADERPARAMS"))
                    .connectionProperties(ConnectionProperties.builder()
                            .address(rs.getString("ADDRESS"))
                            .username(rs.getString("USERNAME"))
                            .version(rs.getString("VERSION"))
                            .build())
                    .build());
        } catch (EmptyResultDataAccessException e) {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and that
            // becomes null here.
            return null;
        }
    }

    /**
     * Names are compared trimmed; with a pbxId, that PBX itself is left out.
     */
    @Override
    public Boolean checkIfPbxExistsHasSameName(String pbxName, Integer pbxId) {
        // A null name binds NULL, and NAME = NULL is never true, so the count is 0 and the result
        // false. STATUS is not checked, so rows with a null status still block a name.
        final MapSqlParameterSource params = new MapSqlParameterSource("name", Objects.isNull(pbxName) ? null : pbxName.trim());
        final StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM Pbxs WHERE LTRIM(RTRIM(NAME)) = :name");
        if (Objects.nonNull(pbxId)) {
            // Leaving out the PBX's own id lets an update keep its current name.
            query.append(" AND ID <> :pbxId");
            params.addValue(PBX_ID, pbxId);
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        final Integer count = parameterJdbcTemplate.queryForObject(query.toString(), params, Integer.class);
        return Objects.nonNull(count) && count > 0;
    }

    /**
     * Inserts the PBX, then links its connected sites and adds its CDR patterns. Control times
     * are taken from startHourInt and endHourInt.
     */
    @Override
    public Boolean savePbx(PbxRequest pbx) {
        final ConnectionProperties connection = pbx.getConnectionProperties();
        // Blank connection strings are stored as NULL through emptyToNull, and a missing
        // connection stores NULL in all four connection columns.
        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("name", pbx.getPbxName())
                .addValue("status", pbx.getStatus())
                .addValue("controlTimeBegin", pbx.getStartHourInt())
                .addValue("controlTimeEnd", pbx.getEndHourInt())
                .addValue("controlWeekend", pbx.getControlWeekend())
                .addValue("controlInterval", pbx.getControlInterval())
                .addValue("timeOffset", pbx.getTimeOffset())
                .addValue("notes", pbx.getNotes())
                .addValue("address", Objects.isNull(connection) ? null : emptyToNull(connection.getAddress()))
                .addValue("username", Objects.isNull(connection) ? null : emptyToNull(connection.getUsername()))
                .addValue("password", Objects.isNull(connection) ? null : emptyToNull(connection.getPassword()))
                .addValue("version", Objects.isNull(connection) ? null : emptyToNull(connection.getVersion()))
                .addValue("uploaderParams", toJson(pbx))
                .addValue("cdrColumns", pbx.getCdrColumns());
        final String query = "INSERT INTO Pbxs (NAME, STATUS, CONTROLTIMEBEGIN, CONTROLTIMEEND, CONTROLWEEKEND, CONTROLINTERVAL, " +
                "TIMEOFFSET, NOTES, ADDRESS, USERNAME, PASSWORD, VERSION, UPLOADERPARAMS, CDRCOLUMNS) VALUES (:name, :status, " +
                ":controlTimeBegin, :controlTimeEnd, :controlWeekend, :controlInterval, :timeOffset, :notes, :address, :username, " +
                ":password, :version, :uploaderParams, :cdrColumns)";
        getLogger().debug("QUERY:: " + query);
        // Logs a masked copy; params itself still carries the real password for the insert.
        getLogger().debug(getParameterString(masked(params)));
        final KeyHolder keyHolder = new GeneratedKeyHolder();
        // Naming the ID column asks the driver for the generated key. With no row or no key,
        // nothing is linked and false is returned.
        if (parameterJdbcTemplate.update(query, params, keyHolder, new String[]{"ID"}) < 1 || Objects.isNull(keyHolder.getKey())) {
            return false;
        }
        // getKey returns a Number; intValue narrows it to the Integer that the link and pattern
        // methods take.
        final Integer pbxId = keyHolder.getKey().intValue();
        // Sites are linked before patterns are added, both with the new id. A fresh PBX has no
        // patterns, so added patterns without an order start at 1.
        connectSites(pbxId, pbx.getConnectedSites());
        addCdrPatterns(pbx, pbxId);
        return true;
    }

    /**
     * Changes only the fields the request carries (a blank connection field keeps the stored one)
     * and links and unlinks the given sites. False when no PBX has this id.
     */
    @Override
    public Boolean updatePbx(Integer id, PbxRequest pbx) {
        final MapSqlParameterSource params = new MapSqlParameterSource("id", id);
        final List<String> sets = new ArrayList<>();
        final ConnectionProperties connection = pbx.getConnectionProperties();
        // Each addSet adds a SET clause only for a non-null value, so this method can't clear a
        // column to NULL.
        addSet(sets, params, "NAME", "name", pbx.getPbxName());
        addSet(sets, params, "STATUS", "status", pbx.getStatus());
        addSet(sets, params, "CONTROLTIMEBEGIN", "controlTimeBegin", pbx.getStartHourInt());
        addSet(sets, params, "CONTROLTIMEEND", "controlTimeEnd", pbx.getEndHourInt());
        addSet(sets, params, "CONTROLWEEKEND", "controlWeekend", pbx.getControlWeekend());
        addSet(sets, params, "CONTROLINTERVAL", "controlInterval", pbx.getControlInterval());
        addSet(sets, params, "TIMEOFFSET", "timeOffset", pbx.getTimeOffset());
        addSet(sets, params, "NOTES", "notes", pbx.getNotes());
        addSet(sets, params, "CDRCOLUMNS", "cdrColumns", pbx.getCdrColumns());
        // toJson gives null when the request carries no uploader parameters, which leaves
        // UPLOADERPARAMS as stored.
        addSet(sets, params, "UPLOADERPARAMS", "uploaderParams", toJson(pbx));
        if (Objects.nonNull(connection)) {
            // emptyToNull turns a blank field into null, which addSet then skips, keeping the
            // stored value.
            addSet(sets, params, "ADDRESS", "address", emptyToNull(connection.getAddress()));
            addSet(sets, params, "USERNAME", "username", emptyToNull(connection.getUsername()));
            addSet(sets, params, "PASSWORD", "password", emptyToNull(connection.getPassword()));
            addSet(sets, params, "VERSION", "version", emptyToNull(connection.getVersion()));
        }

        // With nothing to set, a COUNT stands in for the UPDATE to tell whether the id exists, so
        // a request that only changes site links still works. For example, connectedSites [5]
        // alone gives COUNT 1, and the link is added.
        final String query = sets.isEmpty()
                ? "SELECT COUNT(*) FROM Pbxs WHERE ID = :id"
                : "UPDATE Pbxs SET " + String.join(", ", sets) + " WHERE ID = :id";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(masked(params)));
        final int rows;
        if (sets.isEmpty()) {
            final Integer count = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
            rows = Objects.isNull(count) ? 0 : count;
        } else {
            rows = parameterJdbcTemplate.update(query, params);
        }
        // An unknown id stops here, before any site link changes.
        if (rows < 1) {
            return false;
        }

        // Unlinking runs before linking, so a site in both lists is deleted, inserted again and
        // ends up linked.
        if (!CollectionUtils.isEmpty(pbx.getDisconnectedSites())) {
            final MapSqlParameterSource siteParams = new MapSqlParameterSource(PBX_ID, id)
                    .addValue("siteIds", pbx.getDisconnectedSites());
            final String siteQuery = "DELETE FROM Pbxsites WHERE PBXID = :pbxId AND SITEID IN (:siteIds)";
            getLogger().debug("QUERY:: " + siteQuery);
            getLogger().debug(getParameterString(siteParams));
            parameterJdbcTemplate.update(siteQuery, siteParams);
        }
        // CDR patterns are not touched here; their own methods handle them.
        connectSites(id, pbx.getConnectedSites());
        return true;
    }

    @Override
    public void deleteFromPbxsitesBySiteId(Long siteId) {
        final MapSqlParameterSource params = new MapSqlParameterSource(SITE_ID, siteId);
        // Removes every link of the site, whatever the PBX.
        final String query = "DELETE FROM Pbxsites WHERE SITEID = :siteId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    @Override
    public List<SiteEntity> getPbxSites(Integer pbxId, OrganizationFilterRequest orgFilter) {
        // A null id returns an empty list without a query.
        if (Objects.isNull(pbxId)) {
            return new ArrayList<>();
        }
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        // orgFilter is dereferenced, so it must not be null. companyId is bound only when set, and
        // SiteSqlStatements builds the statement text from the same filter.
        if (Objects.nonNull(orgFilter.getCompanyId())) {
            params.addValue("companyId", orgFilter.getCompanyId());
        }
        final StringBuilder query = SiteSqlStatements.getPbxSiteByPermissionAndRequest(orgFilter);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // A null SITECODE or DESCRIPTION is shown as "-".
        return parameterJdbcTemplate.query(query.toString(), params, (rs, rowNum) -> SiteEntity.builder()
                .siteId(rs.getInt("SITEID"))
                .siteName(rs.getString("SITENAME"))
                .siteCode(Objects.nonNull(rs.getString("SITECODE")) ? rs.getString("SITECODE") : "-")
                .status(rs.getInt("STATUS"))
                .description(Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "-")
                .companyId(rs.getInt("COMPANYID"))
                .build());
    }

    @Override
    public List<DepartmentEntity> getPbxDepartments(Integer pbxId, OrganizationFilterRequest orgFilter) {
        // Same rules as getPbxSites: a null id gives an empty list, companyId is bound only when
        // set, and a null code or description becomes "-".
        if (Objects.isNull(pbxId)) {
            return new ArrayList<>();
        }
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId);
        if (Objects.nonNull(orgFilter.getCompanyId())) {
            params.addValue("companyId", orgFilter.getCompanyId());
        }
        final StringBuilder query = DepartmentSqlStatements.getPbxDepartmentByPermissionAndRequest(orgFilter);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.query(query.toString(), params, (rs, rowNum) -> DepartmentEntity.builder()
                .departmentId(rs.getInt("DEPARTMENTID"))
                .departmentName(rs.getString("DEPARTMENTNAME"))
                .departmentCode(Objects.nonNull(rs.getString("DEPARTMENTCODE")) ? rs.getString("DEPARTMENTCODE") : "-")
                .status(rs.getInt("STATUS"))
                .description(Objects.nonNull(rs.getString("DESCRIPTION")) ? rs.getString("DESCRIPTION") : "-")
                .companyId(rs.getInt("COMPANYID"))
                .build());
    }

    /**
     * The connection of the PBX of the hunt group's first active extension. No such PBX throws
     * EmptyResultDataAccessException; a member without a hunt group throws
     * UnprocessableEntityException.
     */
    @Override
    public ConnectionProperties getPbxConnectionInfoByHuntMember(HuntMember huntMember)
            throws UnprocessableEntityException, EmptyResultDataAccessException {
        if (Objects.isNull(huntMember) || Objects.isNull(huntMember.getHuntId())) {
            throw new UnprocessableEntityException("The hunt member has no hunt group.");
        }
        final MapSqlParameterSource params = new MapSqlParameterSource("huntId", huntMember.getHuntId());
        // The hunt id is matched against Userextension.USERID among active rows. When the subquery
        // finds none, ID = NULL matches nothing and queryForObject throws.
        final String query = "SELECT NAME, ADDRESS, USERNAME, PASSWORD, VERSION FROM Pbxs WHERE ID = " +
                "(SELECT TOP 1 PBXID FROM Userextension WHERE USERID = :huntId AND STATUS = 1)";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        // Unlike getInfo, this returns the stored password along with the connection.
        return parameterJdbcTemplate.queryForObject(query, params, (rs, rowNum) -> ConnectionProperties.builder()
                .pbxName(trim(rs.getString("NAME")))
                .address(rs.getString("ADDRESS"))
                .username(rs.getString("USERNAME"))
                .password(rs.getString("PASSWORD"))
                .version(rs.getString("VERSION"))
                .build());
    }

    /**
     * These four getters each read one column through getPbxColumn, which, unlike getInfo, does
     * not require a non-null STATUS.
     */
    @Override
    public String getPbxPasswordByPbxId(Integer id) {
        return getPbxColumn(id, "PASSWORD");
    }

    @Override
    public String getPbxUserNameByPbxId(Integer id) {
        return getPbxColumn(id, "USERNAME");
    }

    @Override
    public String getPbxAddressByPbxId(Integer id) {
        return getPbxColumn(id, "ADDRESS");
    }

    @Override
    public String getPbxVersionByPbxId(Integer id) {
        return getPbxColumn(id, "VERSION");
    }

    @Override
    public void deleteCdrPatterns(List<Long> patternIds, Integer pbxId) {
        // The PBXID condition keeps another PBX's patterns from being deleted; such ids are passed
        // over without an error.
        updatePatterns("DELETE FROM CDRPatterns WHERE ID IN (:patternIds) AND PBXID = :pbxId", patternIds, pbxId);
    }

    /**
     * Adds the request's added patterns. A pattern without an order goes after the last one; a
     * pattern without a status is active (1).
     */
    @Override
    public void addCdrPatterns(PbxRequest pbx, Integer pbxId) {
        // Nothing is queried when no patterns were added.
        if (CollectionUtils.isEmpty(pbx.getAddedCdrPatterns())) {
            return;
        }
        final MapSqlParameterSource orderParams = new MapSqlParameterSource(PBX_ID, pbxId);
        // COALESCE gives 0 for a PBX with no patterns, so the first generated order is 1.
        final String orderQuery = "SELECT COALESCE(MAX([ORDER]), 0) FROM CDRPatterns WHERE PBXID = :pbxId";
        getLogger().debug("QUERY:: " + orderQuery);
        getLogger().debug(getParameterString(orderParams));
        final Integer lastOrder = parameterJdbcTemplate.queryForObject(orderQuery, orderParams, Integer.class);
        // Example: stored orders 1 to 3 give lastOrder 3. Added patterns with orders null, 2 and
        // null get 4, 2 and 5, since nextOrder advances only for null orders. Given orders are
        // used as they are, even when they repeat stored ones.
        int nextOrder = Objects.isNull(lastOrder) ? 1 : lastOrder + 1;

        // Without a request context, or without a user in it, CREATEUSERID is stored as NULL.
        final User user = Objects.isNull(ContextManager.get()) ? null : ContextManager.get().getUser();
        final Integer userId = Objects.isNull(user) ? null : user.getUserId();
        final List<MapSqlParameterSource> batch = new ArrayList<>();
        for (CDRPatterns pattern : pbx.getAddedCdrPatterns()) {
            // Null entries are skipped rather than inserted.
            if (Objects.isNull(pattern)) {
                continue;
            }
            batch.add(new MapSqlParameterSource(PBX_ID, pbxId)
                    .addValue("type", pattern.getType())
                    .addValue("regexStr", pattern.getRegexStr())
                    .addValue("description", pattern.getDescription())
                    .addValue("status", Objects.isNull(pattern.getStatus()) ? 1 : pattern.getStatus())
                    .addValue("order", Objects.isNull(pattern.getOrder()) ? nextOrder++ : pattern.getOrder())
                    .addValue("userId", userId));
        }
        // CREATEDATETIME comes from the database clock through GETDATE(), not from the
        // application.
        final String query = "INSERT INTO CDRPatterns (PBXID, TYPE, REGEXSTR, DESCRIPTION, STATUS, [ORDER], CREATEUSERID, CREATEDATETIME) " +
                "VALUES (:pbxId, :type, :regexStr, :description, :status, :order, :userId, GETDATE())";
        getLogger().debug("QUERY:: " + query);
        parameterJdbcTemplate.batchUpdate(query, batch.toArray(new MapSqlParameterSource[0]));
    }

    /**
     * Changes type, expression and description of the request's edited patterns; a null field
     * keeps the stored value.
     */
    @Override
    public void editCdrPatterns(PbxRequest pbxToEdit, Integer pbxId) {
        if (CollectionUtils.isEmpty(pbxToEdit.getEditedCdrPatterns())) {
            return;
        }
        // Status and order are not changed here; the suspend, unsuspend and order methods set
        // them.
        final String query = "UPDATE CDRPatterns SET TYPE = COALESCE(:type, TYPE), REGEXSTR = COALESCE(:regexStr, REGEXSTR), " +
                "DESCRIPTION = COALESCE(:description, DESCRIPTION) WHERE ID = :patternId AND PBXID = :pbxId";
        // Null patterns and patterns without an id are skipped, and PBXID in the WHERE clause
        // leaves another PBX's patterns untouched.
        final MapSqlParameterSource[] batch = pbxToEdit.getEditedCdrPatterns().stream()
                .filter(pattern -> Objects.nonNull(pattern) && Objects.nonNull(pattern.getPatternId()))
                .map(pattern -> new MapSqlParameterSource(PBX_ID, pbxId)
                        .addValue("patternId", pattern.getPatternId())
                        .addValue("type", pattern.getType(), java.sql.Types.INTEGER)
                        .addValue("regexStr", pattern.getRegexStr(), java.sql.Types.NVARCHAR)
                        .addValue("description", pattern.getDescription(), java.sql.Types.NVARCHAR))
                .toArray(MapSqlParameterSource[]::new);
        getLogger().debug("QUERY:: " + query);
        parameterJdbcTemplate.batchUpdate(query, batch);
    }

    @Override
    public void suspendCdrPatterns(List<Long> patternSuspended, Integer pbxId) {
        // Suspending sets STATUS 0 and unsuspending sets 1, both through updatePatterns and only
        // for this PBX's patterns.
        updatePatterns("UPDATE CDRPatterns SET STATUS = 0 WHERE ID IN (:patternIds) AND PBXID = :pbxId", patternSuspended, pbxId);
    }

    @Override
    public void unsuspendCdrPatterns(List<Long> patternSuspended, Integer pbxId) {
        updatePatterns("UPDATE CDRPatterns SET STATUS = 1 WHERE ID IN (:patternIds) AND PBXID = :pbxId", patternSuspended, pbxId);
    }

    /**
     * The patterns take the order of the list, starting at 1.
     */
    @Override
    public void orderCdrPatterns(List<Long> patternIds, Integer pbxId) {
        if (CollectionUtils.isEmpty(patternIds)) {
            return;
        }
        // Example: [7, 3, 9] sets order 1 on 7, 2 on 3 and 3 on 9. Patterns not in the list keep
        // their order, and ids of another PBX match no row.
        final String query = "UPDATE CDRPatterns SET [ORDER] = :order WHERE ID = :patternId AND PBXID = :pbxId";
        final MapSqlParameterSource[] batch = new MapSqlParameterSource[patternIds.size()];
        for (int i = 0; i < patternIds.size(); i++) {
            batch[i] = new MapSqlParameterSource(PBX_ID, pbxId)
                    .addValue("patternId", patternIds.get(i))
                    .addValue("order", i + 1);
        }
        getLogger().debug("QUERY:: " + query);
        parameterJdbcTemplate.batchUpdate(query, batch);
    }

    /**
     * Active users whose profile has the administrator write right (6) on the PBX settings page.
     */
    @Override
    public List<User> getPbxWriteAdmins() {
        final MapSqlParameterSource params = new MapSqlParameterSource("pageId", PAGE_ID);
        // If the page key has no Pages row, URLID = NULL matches nothing and the list is empty.
        // DISTINCT keeps a user once when several rights match.
        final String query = "SELECT DISTINCT USERID, FIRSTNAME, USERNAME, EMAIL, LOCALE FROM Users WHERE STATUS = 1 " +
                "AND PROFILEID IN (SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights " +
                "WHERE WRITEF = 6 AND URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = :pageId)))";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.query(query, params, (rs, rowNum) -> User.builder()
                .userId(rs.getInt("USERID"))
                .name(rs.getString("FIRSTNAME"))
                .userName(rs.getString("USERNAME"))
                .mail(rs.getString("EMAIL"))
                .locale(rs.getString("LOCALE"))
                .build());
    }

    /**
     * Binds start and length, capped at top. False when no row is left to fetch.
     */
    private static boolean addPaging(PbxReportRequest pbxReport, MapSqlParameterSource params) {
        // A missing or negative start becomes 0, and a missing length means no limit.
        final int start = Objects.isNull(pbxReport.getStart()) ? 0 : Math.max(0, pbxReport.getStart());
        int length = Objects.isNull(pbxReport.getLength()) ? Integer.MAX_VALUE : pbxReport.getLength();
        if (Objects.nonNull(pbxReport.getTop())) {
            // Example: top 50, start 40 and length 20 give min(20, 10) = 10. Start 60 with top 50
            // gives -10, so the result is false; a length of 0 also gives false.
            length = Math.min(length, pbxReport.getTop() - start);
        }
        params.addValue("start", start);
        params.addValue("length", length);
        return length > 0;
    }

    /**
     * Sort column by the grid's column index: status, name, work time, time offset, control
     * interval, last CDR time and the four differences (list only). Name ascending by default.
     */
    private static String orderBy(PbxReportRequest pbxReport, boolean isSummary) {
        // Anything but "desc", in any case and including null, sorts ascending.
        final String direction = "desc".equalsIgnoreCase(pbxReport.getOrderSortKeyword()) ? " DESC" : " ASC";
        final Integer index = pbxReport.getOrderColumnIndex();
        // A missing index, or a summary index above 3, falls back to NAME ASC and ignores the
        // direction, as does any index outside 0 to 9.
        if (Objects.isNull(index) || (isSummary && index > 3)) {
            return "NAME ASC";
        }
        // Only fixed column names are concatenated, never text from the request.
        switch (index) {
            case 0:
                return "ADJUSTEDSTATUS" + direction;
            case 1:
                return "NAME" + direction;
            case 2:
                return "CONTROLWEEKEND" + direction;
            case 3:
                return "TIMEOFFSET" + direction;
            case 4:
                return "CONTROLINTERVAL" + direction;
            case 5:
                return "LASTCDRDATETIME" + direction;
            case 6:
                return "IncomingCallCurrentCount" + direction + ", IncomingCallLastWeekCount" + direction;
            case 7:
                return "OutgoingCallCurrentCount" + direction + ", OutgoingCallLastWeekCount" + direction;
            case 8:
                return "InternalCallCurrentCount" + direction + ", InternalCallLastWeekCount" + direction;
            case 9:
                // Index 9 sorts by all six window sums in turn: incoming current and last week,
                // then outgoing, then internal.
                return "IncomingCallCurrentCount" + direction + ", IncomingCallLastWeekCount" + direction
                        + ", OutgoingCallCurrentCount" + direction + ", OutgoingCallLastWeekCount" + direction
                        + ", InternalCallCurrentCount" + direction + ", InternalCallLastWeekCount" + direction;
            default:
                return "NAME ASC";
        }
    }

    private void connectSites(Integer pbxId, List<Integer> siteIds) {
        // Null or empty site lists return without a statement.
        if (CollectionUtils.isEmpty(siteIds)) {
            return;
        }
        // NOT EXISTS means linking an already linked pair adds nothing, which lets updatePbx
        // resend sites that are already connected.
        final String query = "INSERT INTO Pbxsites (PBXID, SITEID) SELECT :pbxId, :siteId " +
                "WHERE NOT EXISTS (SELECT 1 FROM Pbxsites WHERE PBXID = :pbxId AND SITEID = :siteId)";
        // Nulls and repeated site ids are dropped before batching.
        final MapSqlParameterSource[] batch = siteIds.stream().filter(Objects::nonNull).distinct()
                .map(siteId -> new MapSqlParameterSource(PBX_ID, pbxId).addValue(SITE_ID, siteId))
                .toArray(MapSqlParameterSource[]::new);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("pbxId: " + pbxId + ", siteIds: " + siteIds);
        parameterJdbcTemplate.batchUpdate(query, batch);
    }

    private void updatePatterns(String query, List<Long> patternIds, Integer pbxId) {
        // Null or empty id lists return without running the statement.
        if (CollectionUtils.isEmpty(patternIds)) {
            return;
        }
        // The id list expands into the IN list, and pbxId limits the change to that PBX's
        // patterns.
        final MapSqlParameterSource params = new MapSqlParameterSource(PBX_ID, pbxId).addValue("patternIds", patternIds);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * One connection column of the PBX; null for an unknown id.
     */
    private String getPbxColumn(Integer id, String column) {
        final MapSqlParameterSource params = new MapSqlParameterSource("id", id);
        // The column name is concatenated into the SQL; the four getters pass only fixed names.
        final String query = "SELECT " + column + " FROM Pbxs WHERE ID = :id";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        try {
            // A NULL column value comes back as null, the same as an unknown id.
            return parameterJdbcTemplate.queryForObject(query, params, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    private static void addSet(List<String> sets, MapSqlParameterSource params, String column, String name, Object value) {
        // Null values add neither a SET clause nor a parameter, so updatePbx writes only what the
        // request carries.
        if (Objects.nonNull(value)) {
            sets.add(column + " = :" + name);
            params.addValue(name, value);
        }
    }

    /**
     * The request's uploader parameters as the JSON stored in UPLOADERPARAMS, or null.
     */
    private String toJson(PbxRequest pbx) {
        if (Objects.isNull(pbx.getCdrUploaderParameters())) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(pbx.getCdrUploaderParameters());
        } catch (JsonProcessingException e) {
            getLogger().warn("Uploader parameters could not be written as JSON.", e);
            return null;
        }
    }

    /**
     * A copy for the debug log with the password hidden.
     */
    private static MapSqlParameterSource masked(MapSqlParameterSource params) {
        // Copies the values so that the parameters sent to the database keep the real password.
        final MapSqlParameterSource copy = new MapSqlParameterSource(params.getValues());
        // In savePbx the key is always present, so the log shows *** even when no password was
        // given.
        if (copy.hasValue("password")) {
            copy.addValue("password", "***");
        }
        return copy;
    }

    private static String emptyToNull(String value) {
        // Null, empty and whitespace-only text all become null.
        return StringUtils.hasText(value) ? value : null;
    }

    private static String trim(String value) {
        // Null stays null instead of throwing.
        return Objects.isNull(value) ? null : value.trim();
    }
}
