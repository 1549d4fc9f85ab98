/*
 * Reads and writes FTP connection settings in the FTPProperties table, using the
 * NamedParameterJdbcTemplate given to the constructor. Both read methods map each row to an
 * FtpProperties with the same column mapping, and both log the SQL and its parameters at debug
 * level before running it. Inserts replace missing text and numbers with defaults. Updates build
 * their SET clause only from the fields that are filled in. isFtpInUse looks inside the JSON
 * parameters of scheduled reports to count those with STATUS '1' that point at a given FTP entry.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.settings.FtpProperties;
import com.evberex.communicationsuite.repositories.interfaces.settings.IFtpPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.sql.Types;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class FtpPropertiesRepository implements IFtpPropertiesRepository, LoggerSupport {
    /**
     * Set once by the constructor and shared by every query in the class.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    @Override
    public List<FtpProperties> getFtpProperties() {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        // The map stays empty because this query has no filter, so every row in the table is
        // returned.
        final StringBuilder query = new StringBuilder("SELECT * FROM FTPProperties");
            getLogger().debug("QUERY:: " + query);
            getLogger().debug("PARAMETERS: " + getParameterString(map));
        // rs.getInt and rs.getLong return 0 for SQL NULL, so a row with no COMPANYID, CREATEDBY or
        // UPDATEDBY comes back with 0 in that field instead of null.
        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNo) ->
                FtpProperties.builder()
                        .id(rs.getLong("ID"))
                        .ip(rs.getString("FTPIP"))
                        .username(rs.getString("FTPUSERNAME"))
                        .password(rs.getString("FTPPASSWORD"))
                        .port(rs.getInt("FTPPORT"))
                        .name(rs.getString("NAME"))
                        .companyId(rs.getInt("COMPANYID"))
                        .createUserId(rs.getLong("CREATEDBY"))
                        .createDateTime(rs.getString("CREATEDON"))
                        .updateUserId(rs.getLong("UPDATEDBY"))
                        .updateDateTime(rs.getString("UPDATEDON"))
                        .build()
        );
    }

    @Override
    public List<FtpProperties> getFtpPropertiesByCompanyId(Integer companyId,boolean includeNull) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("companyId",companyId);
        // The trailing space lets the optional OR clause be appended without joining two words
        // together.
        final StringBuilder query = new StringBuilder("SELECT * FROM FTPProperties WHERE COMPANYID = :companyId ");
        // When includeNull is true, entries with no company are returned as well. For example,
        // companyId 5 gives WHERE COMPANYID = 5 OR COMPANYID IS NULL, and the NULL rows map to
        // companyId 0.
        if(includeNull){
            query.append(" OR COMPANYID IS NULL");
        }
            getLogger().debug("QUERY:: " + query);
            getLogger().debug("PARAMETERS: " + getParameterString(map));
        return parameterJdbcTemplate.query(query.toString(), map, (rs, rowNo) ->
                FtpProperties.builder()
                        .id(rs.getLong("ID"))
                        .ip(rs.getString("FTPIP"))
                        .username(rs.getString("FTPUSERNAME"))
                        .password(rs.getString("FTPPASSWORD"))
                        .port(rs.getInt("FTPPORT"))
                        .name(rs.getString("NAME"))
                        .companyId(rs.getInt("COMPANYID"))
                        .createUserId(rs.getLong("CREATEDBY"))
                        .createDateTime(rs.getString("CREATEDON"))
                        .updateUserId(rs.getLong("UPDATEDBY"))
                        .updateDateTime(rs.getString("UPDATEDON"))
                        .build()
        );
    }

    /**
     * Null or empty text fields are stored as "", a missing port or createUser is stored as 0,
     * and a missing companyId is stored as NULL. The result is the affected row count, not the
     * new ID.
     */
    @Override
    public Integer addFtpProperty(FtpProperties ftpProperties) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("username", (!StringUtils.isEmpty(ftpProperties.getUsername()) ? ftpProperties.getUsername() : ""));
        map.addValue("password", (!StringUtils.isEmpty(ftpProperties.getPassword()) ? ftpProperties.getPassword() : ""));
        map.addValue("server", (!StringUtils.isEmpty(ftpProperties.getIp()) ? ftpProperties.getIp() : ""));
        map.addValue("port", (Objects.nonNull(ftpProperties.getPort()) ? ftpProperties.getPort() : 0));
        map.addValue("name", (!StringUtils.isEmpty(ftpProperties.getName()) ? ftpProperties.getName() : ""));
        map.addValue("createUser", (Objects.nonNull(ftpProperties.getCreateUserId()) ? ftpProperties.getCreateUserId() : 0L));
        // Bound with an explicit INTEGER type so that a null companyId is sent as a typed SQL
        // NULL.
        map.addValue("companyId", ftpProperties.getCompanyId(), Types.INTEGER);
        // CREATEDON comes from the database clock through GETDATE(). UPDATEDON and UPDATEDBY are
        // not set on insert.
        return parameterJdbcTemplate.update("INSERT INTO FTPProperties(FTPUSERNAME, FTPPASSWORD, FTPIP, FTPPORT, NAME, COMPANYID, CREATEDON, CREATEDBY)  VALUES(:username, :password, :server, :port, :name, :companyId, GETDATE(), :createUser)", map);
    }

    /**
     * Partial update: a field is written only when Spring's StringUtils.isEmpty says it is neither
     * null nor an empty string, so null or empty leaves the column unchanged. For numeric fields
     * this check only tests for null, so a port of 0 is still written. Returns the affected row
     * count, which is 0 when no row has the given ID.
     */
    @Override
    public Integer updateFtpProperty(FtpProperties ftpProperties) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder(" UPDATE FTPProperties SET ");
        if(!StringUtils.isEmpty(ftpProperties.getUsername())) {
            query.append(" FTPUSERNAME = :username, ");
            map.addValue("username", ftpProperties.getUsername());
        }
        if(!StringUtils.isEmpty(ftpProperties.getPassword())) {
            query.append(" FTPPASSWORD = :password, ");
            map.addValue("password", ftpProperties.getPassword());
        }
        if(!StringUtils.isEmpty(ftpProperties.getIp())) {
            query.append(" FTPIP = :server, ");
            map.addValue("server", ftpProperties.getIp());
        }
        if(!StringUtils.isEmpty(ftpProperties.getPort())) {
            query.append(" FTPPORT = :port, ");
            map.addValue("port", ftpProperties.getPort());
        }
        if(!StringUtils.isEmpty(ftpProperties.getName())) {
            query.append(" NAME = :name, ");
            map.addValue("name", ftpProperties.getName());
        }
        if(!StringUtils.isEmpty(ftpProperties.getUpdateUserId())) {
            query.append(" UPDATEDBY = :updateUser, ");
            map.addValue("updateUser", ftpProperties.getUpdateUserId());
        }
        if(!StringUtils.isEmpty(ftpProperties.getCompanyId())) {
            query.append(" COMPANYID = :companyId, ");
            map.addValue("companyId", ftpProperties.getCompanyId());
        }
        // Every SET fragment above ends with a comma, and this UPDATEDON assignment, which is
        // always added, closes the list. The SQL therefore stays valid even when no other field is
        // set; in that case only UPDATEDON changes.
        query.append(" UPDATEDON = GETDATE() WHERE ID = :id");
        map.addValue("id", ftpProperties.getId());
        return parameterJdbcTemplate.update(query.toString(), map);
    }

    /**
     * Deletes by ID without checking for references; isFtpInUse is a separate call.
     */
    @Override
    public void deleteFtpProperty(Long id) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", (Objects.nonNull(id) ? id : ""));
        parameterJdbcTemplate.update("DELETE FROM FTPProperties WHERE ID = :id", map);
    }

    /**
     * Counts ScheduledReport rows with STATUS '1' whose PARAMETERS JSON has
     * ftp_settings.ftp_target equal to the given ID. The inner query pulls out that target with
     * JSON_VALUE for every row with non-null PARAMETERS. The join then matches it back to the
     * report rows by comparing the parameter text cast to NVARCHAR(MAX).
     */
    @Override
    public boolean isFtpInUse(Long id) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", (Objects.nonNull(id) ? id :""));
        Integer count= parameterJdbcTemplate.queryForObject("SELECT COUNT(*) from ScheduledReport  a  RIGHT JOIN (SELECT PARAMETERS, JSON_VALUE(CAST(PARAMETERS AS NVARCHAR(MAX)), '$.ftp_settings.ftp_target') ftpId  FROM (select S.PARAMETERS from ScheduledReport S WHERE S.PARAMETERS IS NOT NULL) tmp) b ON CAST(a.PARAMETERS AS NVARCHAR(MAX))=CAST(b.PARAMETERS AS NVARCHAR(MAX)) where b.ftpId = :id AND STATUS='1'",map,Integer.class);
        // A null count is treated the same as zero, meaning the entry is not in use.
        return Objects.nonNull(count) && count > 0;
    }

    /**
     * Constructor injection; the template is the only dependency and is never reassigned.
     */
    public FtpPropertiesRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
