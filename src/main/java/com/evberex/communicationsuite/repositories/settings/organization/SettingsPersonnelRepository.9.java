package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.settings.UserHistory;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.joborders.JobOrderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private IPermissionsRepository permissionsRepository;
    private PersonnelListFilterSelector filterSelector;
    private IUserExtensionRepository userExtensionRepository;

    private ISettingsCompanyRepository companyRepository;
    private ISettingsGsmRepository gsmRepository;
    private JobOrderRepository jobOrderRepository;


    /**
     * Builds one UNION ALL query from the history parts named in type. Matching uses contains, so
     * a value like "cdr,login" selects both parts, and any value containing "all" selects every
     * part.
     */
    private StringBuilder userHistoryReportBuilder(String type, Integer top, Map<String, Map<String, List<Integer>>> orgFiltered, String date) {
        StringBuilder query = new StringBuilder("");
        List<String> types = new ArrayList<>();
        types.add("cdr");
        types.add("mail");
        types.add("login");
        types.add("page");
        query.append(" SELECT ")
                .append(" * FROM ( ");
        int count = 0;
        if (type.contains("all")) {
            query
                    .append(cdrQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(mailQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(pageQuery(orgFiltered, top))
                    .append(" UNION ALL ")
                    .append(loginQuery(orgFiltered, top, date));
        } else {
            // Parts are always appended in the fixed order of the types list, whatever order they
            // appear in within type.
            for (String s : types) {
                if (type.contains(s)) {
                    // count puts UNION ALL only between parts, never before the first one.
                    if ((count > 0)) {
                        query.append(" UNION ALL ");
                    }
                    if (s.equals("cdr")) {
                        query.append(cdrQuery(orgFiltered, top));
                    } else if (s.equals("mail")) {
                        query.append(mailQuery(orgFiltered, top));
                    } else if (s.equals("page")) {
                        query.append(pageQuery(orgFiltered, top));
                    } else if (s.equals("login")) {
                        query.append(loginQuery(orgFiltered, top, date));
                    }
                    count++;
                }
            }
        }
        // The outer ORDER BY sorts the combined rows of all parts, newest ZAMAN1 first.
        query.append(" )TOTAL ORDER BY  ZAMAN1 DESC");
        return query;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<UserHistory> getUserHistory(Integer userId, String type, Integer top, Map<String, Map<String, List<Integer>>> orgFiltered, String date) {
        // The only named parameter bound below is userId, so each part must refer to nothing but
        // :userId.
        StringBuilder query = userHistoryReportBuilder(type, top, orgFiltered, date);
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        getLogger().debug("QUERYHISTORY :: " + query);
        try {
            // UNION ALL matches columns by position and takes names from the first part, so every
            // part has to return these columns in the same order.
            return jdbcTemplateNamed.query(query.toString(), param, (RowMapper<UserHistory>) (resultSet, i) -> UserHistory
                    .builder()
                    .operation(resultSet.getString("ISLEM"))
                    .explanation(resultSet.getString("ACIKLAMA"))
                    .time(resultSet.getString("ZAMAN1"))
                    .areaCode(resultSet.getString("AREACODE"))
                    .countryCode(resultSet.getString("COUNTRYCODE"))
                    .telNo(resultSet.getString("TELNO"))
                    .duration(resultSet.getString("DURATION"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public List<String> getCallerName(String telNo) {

        StringBuilder query = new StringBuilder("");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("telNo", telNo);
        query
                .append(" SELECT DESCRIPTION ")
                .append("FROM Telnumbers WHERE TELNO = :telNo ");
        // Returns every matching description. The list is empty when the number is unknown.
        return jdbcTemplateNamed
                .query(query.toString(), param,
                        (resultSet, rowNum) -> resultSet.getString("DESCRIPTION"));
    }

    @Override
    public boolean checkLinesConflict(String gsmNumber, String updateDate, Integer defaultCompanyId) {
        // True when a Lines row for this number, billed on or after updateDate, belongs to a
        // company other than defaultCompanyId.
        String sql = "SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM Lines WHERE GSMNO = ? AND BILLDATE >= ? AND COMPANYID != ?";

        return jdbcTemplate.queryForObject(
                sql,
                Boolean.class,
                new Object[]{gsmNumber, updateDate, defaultCompanyId}
        );
    }

    /**
     * Unlike the public overload, this also moves USERID.
     */
    private void updateLines(String gsmNumber, String updateDate, Integer newUserId, Integer newSiteId, Integer newDepartmentId) {
        String sql = "UPDATE Lines SET USERID = ?, SITEID = ?, DEPARTMENTID = ? WHERE GSMNO = ? AND BILLDATE >= ?";
        jdbcTemplate.update(sql, newUserId, newSiteId, newDepartmentId, gsmNumber, updateDate);
    }

    private void updateAllGSMLines(String gsmNumber, String updateDate, Integer newUserId, Integer defaultCompanyId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        // Only the first row is used if more than one row shares a GSMNO.
        List<String> results = (List<String>) jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        // The ids are compared as strings. If the line already belongs to newUserId, nothing
        // changes.
        if (existingUserId != null && !existingUserId.equals(newUserId.toString())) {
            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    " SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            // This must run before the update below, because it copies the row as it stands now.
            // The archived row gets LASTSEEN = updateDate and ARCHIVEDATE = today.
            jdbcTemplate.update(insertHistorySql, updateDate, today, gsmNumber);

            // The CASE keeps the later of the stored LASTSEEN and updateDate, so a backdated
            // reassignment never shortens LASTSEEN.
            String updateAllGSMLinesSql = "UPDATE AllGSMLines SET STATUS=1, USERID = ?, FIRSTSEEN = ?, LASTSEEN = CASE WHEN LASTSEEN > ? THEN LASTSEEN ELSE ? END WHERE GSMNO = ?";
            jdbcTemplate.update(updateAllGSMLinesSql, newUserId, updateDate, updateDate, updateDate, gsmNumber);

        } else if (existingUserId == null) {

            // This number has no row yet, so it starts with FIRSTSEEN = LASTSEEN = updateDate
            // under the default company.
            String insertAllGSMLinesSql = "INSERT INTO AllGSMLines (GSMNO, COMPANYID, USERID, FIRSTSEEN, LASTSEEN) VALUES (?, ?, ?, ?, ?)";
            jdbcTemplate.update(insertAllGSMLinesSql, gsmNumber, defaultCompanyId, newUserId, updateDate, updateDate);
        }
    }

    /**
     * Writes a terminate entry and a create entry with the same timestamp, in that order.
     */
    private void insertGSMLogs(String gsmNumber, String updateDate, Integer userId) {
        String insertLogSql = "INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) VALUES (?, ?, ?, ?, ?)";
        jdbcTemplate.update(insertLogSql, gsmNumber, updateDate, userId, "terminate", "phonebook");
        jdbcTemplate.update(insertLogSql, gsmNumber, updateDate, userId, "create", "phonebook");
    }

    private void deleteOldGSMLogs(String gsmNumber, String updateDate) {
        // The comparison is strict, so entries at exactly updateDate are kept.
        String deleteSql = "DELETE FROM GSMLogs WHERE GSMNO = ? AND DATETIME > ? AND OPERATIONCODE IN ('create', 'terminate')";
        jdbcTemplate.update(deleteSql, gsmNumber, updateDate);
    }

    private void updateCurrentUsageAndTariffs(String gsmNumber, String updateDate, Integer newUserId) {
        String updateUsageSql = "UPDATE CurrentUsage SET USERID = ? WHERE GSMNO = ? AND DATE >= ?";
        String updateTariffsSql = "UPDATE CurrentTariffs SET USERID = ? WHERE GSMNO = ? AND DATE >= ?";
        jdbcTemplate.update(updateUsageSql, newUserId, gsmNumber, updateDate);
        jdbcTemplate.update(updateTariffsSql, newUserId, gsmNumber, updateDate);
    }

    /**
     * Acts only while the line is still held by newUserId. Otherwise the call does nothing.
     */
    private void updateAllGSMLinesDelete(String gsmNumber, Long newUserId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = (List<String>) jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {

            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    "  SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            // The archive copy must come before the delete. Here both LASTSEEN and ARCHIVEDATE are
            // today.
            jdbcTemplate.update(insertHistorySql, today, today, gsmNumber);

            String updateAllGSMLinesSql = "DELETE FROM AllGSMLines WHERE GSMNO = ?";
            jdbcTemplate.update(updateAllGSMLinesSql, gsmNumber);

        }
    }

    /**
     * Acts only when the line is held by newUserId. The line is archived, then its row is kept
     * with USERID 0 and STATUS 0.
     */
    private void updateAllGSMLinesSuspend(String gsmNumber, Long newUserId) {
        String today = LocalDate.now().toString();

        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = (List<String>) jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {

            String insertHistorySql = "INSERT INTO GSMLinesHistory (GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, LASTSEEN,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,ARCHIVEDATE)" +
                    "  SELECT GSMNO,LINETYPE,OPERATORID, COMPANYID, USERID, FIRSTSEEN, ?,LASTBILLDATE,MINDATA,MAXDATA,DATALIMIT,VOICELIMIT,DOMESTICCOSTLIMIT,PERMINENTTARIFFS,NOTES,? FROM AllGSMLines WHERE GSMNO = ? ";
            jdbcTemplate.update(insertHistorySql, today, today, gsmNumber);

            String updateAllGSMLinesSql = "UPDATE AllGSMLines SET USERID=0, STATUS=0, LASTSEEN=? WHERE GSMNO = ?";
            jdbcTemplate.update(updateAllGSMLinesSql, today,gsmNumber);
            // Only today's tariff row is changed, and today comes from the database clock. The
            // LASTSEEN above uses the JVM's local date instead.
            jdbcTemplate.update("UPDATE CurrentTariffs SET STATUS=0 WHERE GSMNO=? AND DATE=CAST(GETDATE() AS DATE)",gsmNumber);


        }
    }


    @Override
    public boolean checkLinesAndTariffsConflict(String gsmNumber, String updateDate, Integer defaultCompanyId) {
        // The six placeholders are bound in pairs (number, date, company), Lines first and
        // CurrentTariffs second. Tariffs are compared on STARTDATE, not BILLDATE.
        String sql =
                "SELECT CASE WHEN EXISTS (" +
                        "SELECT 1 FROM Lines WHERE GSMNO = ? AND BILLDATE >= ? AND COMPANYID != ? " +
                        " UNION ALL " +
                        " SELECT 1 FROM CurrentTariffs WHERE GSMNO = ? AND STARTDATE >= ? AND COMPANYID != ?" +
                        ") THEN 1 ELSE 0 END ";
        return jdbcTemplate.queryForObject(sql, Boolean.class, gsmNumber, updateDate, defaultCompanyId, gsmNumber, updateDate, defaultCompanyId);
    }

    /**
     * Nothing is deleted here. This writes one terminate entry dated with today's ISO date.
     */
    private void deleteGSMLogs(String gsmNumber, Integer userId) {
        String insertLogSql = "INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL) VALUES (?, ?, ?, ?, ?)";
        jdbcTemplate.update(insertLogSql, gsmNumber, LocalDate.now().toString(), userId, "terminate", "phonebook");
    }

    @Override
    public Integer getDefaultCompanyIdForSite(Integer siteId) {
        String sql = "SELECT COMPANYID FROM Sites WHERE SITEID = ?";
        // queryForObject throws EmptyResultDataAccessException when the site does not exist,
        // rather than returning null.
        return jdbcTemplate.queryForObject(sql, Integer.class, siteId);
    }

    @Override
    public String getCompanyName(Integer companyId) {
        String sql = "SELECT COMPANYNAME FROM Company WHERE COMPANYID = ?";

        // Throws EmptyResultDataAccessException when no company has this id.
        return jdbcTemplate.queryForObject(sql, String.class, companyId);
    }

    @Override
    public List<TelNumberEntity> getBusinessTelNumbersByUserId(int userId) {
        // Only AREACODE and TELNO are mapped, and the other fields of the entity stay at their
        // defaults.
        String sql = "SELECT * FROM TelNumbers WHERE USERID = ? AND TMPTYPE = 10 ";
        return jdbcTemplate.query(sql, new Object[]{userId}, (rs, rowNum) -> {
            TelNumberEntity entity = new TelNumberEntity();
            entity.setAreaCode(rs.getInt("AREACODE"));
            entity.setTelNo(rs.getLong("TELNO"));
            return entity;
        });
    }

    @Override
    public List<TelNumberEntity> getTelNumbersByUserId(int userId) {
        String sql = "SELECT * FROM TelNumbers WHERE USERID = ? ";
        return jdbcTemplate.query(sql, new Object[]{userId}, (rs, rowNum) -> {
            TelNumberEntity entity = new TelNumberEntity();
            entity.setAreaCode(rs.getInt("AREACODE"));
            entity.setTelNo(rs.getLong("TELNO"));
            return entity;
        });
    }

    @Override
    public void updateAllGSMLines(String gsmNumber, Long newUserId, Integer companyId) {
        String existingUserSql = "SELECT USERID FROM AllGSMLines WHERE GSMNO = ?";
        List<String> results = (List<String>) jdbcTemplate.query(existingUserSql, (rs, rowNum) -> rs.getString("USERID"), gsmNumber);

        String existingUserId = results.isEmpty() ? null : results.get(0);

        // The company changes only while the line is still held by newUserId.
        if (existingUserId != null && existingUserId.equals(newUserId.toString())) {
            String updateAllGsmLinesSql = " UPDATE AllGSMLines SET COMPANYID = ? WHERE GSMNO = ? ";
            jdbcTemplate.update(updateAllGsmLinesSql, companyId, gsmNumber);
        }
    }

    @Override
    public void updateLines(String gsmNumber, String updateDate, Integer newSiteId, Integer newDepartmentId) {
        // USERID is left untouched. Only rows billed on or after updateDate move to the new site
        // and department.
        String sql = "UPDATE Lines SET SITEID = ?, DEPARTMENTID = ? WHERE GSMNO = ? AND BILLDATE >= ?";
        jdbcTemplate.update(sql, newSiteId, newDepartmentId, gsmNumber, updateDate);
    }

    @Override
    public void updateTelNumbers(TelNumberEntity telNumberEntity, UserProfileResponse userModal) {
        // Rows are matched on the area code and number pair, so the same number under another area
        // code is not changed.
        String sql = "UPDATE Telnumbers SET SITEID = ?, COMPANYID = ? WHERE AREACODE = ? AND TELNO = ?";
        jdbcTemplate.update(sql, userModal.getSiteId(), userModal.getDefaultCompanyId(), telNumberEntity.getAreaCode(), telNumberEntity.getTelNo());
    }
}
