/*
 * Supports import runs: it finds a saved column mapping for an uploaded header row, creates
 * ImportHistory rows for user or automatic imports, records errors, detects files already imported
 * from the same source, and clears staging tables. The insert methods return the generated key of
 * the new row, which the other methods take as their import id. ClientInfo supplies auto-updater
 * job and source ids when it has them, and lookups that can miss return null instead of throwing.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportUtilRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class ImportUtilRepository implements IImportUtilRepository, LoggerSupport {

    /**
     * Set only by the constructor and shared by every method.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public ColumnMatchEntity checkColumn( List<String> header,  User user,  Integer readPermission,  Integer type) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Each header value becomes its own parameter elem0, elem1 and so on, so SQL Server
        // computes the hash over the values in header order. Example: header [Name, Email] gives
        // CHECKSUM(:elem0,:elem1).
        int i = 0;
        StringBuilder checksum = new StringBuilder("CHECKSUM(");
        for (String elem : header) {
            checksum.append(":elem" + i + ",");
            param.addValue("elem" + i, elem);
            i++;
        }
        // Cuts the trailing comma; this assumes header is non-empty, since with no values it would
        // cut the opening parenthesis instead.
        checksum.setLength(checksum.length() - 1);
        checksum.append(")");
        // First branch, priority 1: mappings of this type and hash that the user saved.
        StringBuilder query = new StringBuilder("SELECT TOP 1 * FROM " +
                "(SELECT *, 1 AS PRIO FROM ColumnMatch  WHERE TYPE = " + type + " AND HASHCOLUMN=" + checksum.toString());
        query.append(" AND USERID = ").append(user.getUserId());
        // Second branch, priority 2: mappings belonging to the company of the user's default site.
        query.append(" UNION ALL " +
                "SELECT cm.*, 2 AS PRIO FROM ColumnMatch  cm JOIN Users u on u.USERID = " + user.getUserId() + "  JOIN Sites s on s.SITEID=u.DEFAULTSITEID " +
                "WHERE TYPE = " + type + " AND HASHCOLUMN=" + checksum.toString());
        // Third branch, priority 3: any mapping of this type and hash. A row can appear in several
        // branches, but TOP 1 keeps only one.
        query.append(" AND cm.COMPANYID = s.COMPANYID " +
                "UNION ALL " +
                "SELECT *, 3 AS PRIO FROM ColumnMatch  WHERE TYPE = " + type + " AND HASHCOLUMN=" + checksum.toString());
        // ORDER BY runs over the whole union: the user's own rows come first, then the company's,
        // then any other, and the newest row wins within a branch.
        // TOP 1 keeps the result to the single row queryForObject requires.
        query.append(")a ORDER BY PRIO, CREATEDDATETIME DESC ");

        getLogger().debug("QUERY:: " + query.toString());
        // Logs the elem parameters, since the logged query shows only their names.
        getLogger().debug(getParameterString(param));

        try {
            // Unlike getColumnMatchById, this mapper does not read the auto-updater source id, so
            // that field stays unset.
            return namedParameterJdbcTemplate.queryForObject(query.toString(), param,
                    (resultSet, rowNum) -> ColumnMatchEntity.builder()
                            .id(resultSet.getLong("ID"))
                            .type(resultSet.getLong("TYPE"))
                            .createDateTime(resultSet.getString("CREATEDDATETIME"))
                            .lastUsedDateTime(resultSet.getString("LASTUSEDDATETIME"))
                            .userId(resultSet.getLong("USERID"))
                            .companyId(resultSet.getLong("COMPANYID"))
                            .matchJson(resultSet.getString("MATCHJSON"))
                            .hashColumn(resultSet.getLong("HASHCOLUMN"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            // No matching row means no saved mapping, and callers get null.
            return null;
        }
    }

    @Override
    public Integer insertImportHistoryByUser( User user,  Integer type) {
        // ClientInfo may hold nothing outside an auto-updater run, in which case AUTOUPDATEJOBID
        // is stored as NULL.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // HEADERS and COMPANIES start as NULL, MOD and ISAVAIBLENOW as 0, and the creation time
        // comes from the database clock.
        StringBuilder query = new StringBuilder("INSERT INTO ImportHistory (USERID,CREATEDATETIME,HEADERS,TYPE,MOD,ISAVAIBLENOW,COMPANIES,AUTOUPDATEJOBID)" +
                "VALUES(:userId,GETDATE(),NULL,:type,0,0,NULL,:jobid)");
        param.addValue("userId", user.getUserId());
        param.addValue("type", type);
        param.addValue("jobid", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getJobId() : null);
        namedParameterJdbcTemplate.update(query.toString(), param, keyHolder);
        // The key holder is filled by the update with the generated key of the inserted row.
        return keyHolder.getKey().intValue();
    }

    @Override
    public Integer getImportTypeById( Long importId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", importId);
        try {
            return namedParameterJdbcTemplate.queryForObject("SELECT TYPE FROM ImportHistory WHERE IMPORTID=:id",
                    map,
                    Integer.class);
        } catch (EmptyResultDataAccessException e) {
            // An unknown import id gives null rather than an exception.
            return null;
        }
    }

    @Override
    public Integer insertImportHistoryBySource( Integer type,  String fileName,  String fileChecksum) {
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder("INSERT INTO ImportHistory (USERID,CREATEDATETIME,HEADERS,TYPE,MOD,ISAVAIBLENOW,COMPANIES,AUTOUPDATESOURCEID,AUTOUPDATEJOBID,FILENAME,FILECHECKSUM)" +
                "VALUES(:userId,GETDATE(),NULL,:type,0,0,NULL,:auto,:jobid, :fileName, :fileChecksum)");
        // Source imports store USERID 0 instead of a real user's id.
        param.addValue("userId", 0);
        param.addValue("type", type);
        // The file name and checksum stored here are what isFileSeen later compares and rewrites.
        param.addValue("fileName", fileName);
        param.addValue("fileChecksum", fileChecksum);
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);
        param.addValue("jobid", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getJobId() : null);
        namedParameterJdbcTemplate.update(query.toString(), param, keyHolder);
        return keyHolder.getKey().intValue();
    }

    @Override
    public void updateErrorReason( Integer importId,  String errorMessage) {
        MapSqlParameterSource param = new MapSqlParameterSource("importId", importId);
        param.addValue("errorMessage", errorMessage);
        namedParameterJdbcTemplate.update("UPDATE ImportHistory SET ERRORMSG=:errorMessage WHERE IMPORTID=:importId", param);
    }

    @Override
    public boolean isFileSeen( Integer importId,  Integer sourceId,  String fileChecksum) {
        MapSqlParameterSource param = new MapSqlParameterSource("fileChecksum", fileChecksum);
        param.addValue("importId", importId);
        param.addValue("sourceId", sourceId);
        // If the job linked to the source has status 5 or 6, the count is forced to 0. Otherwise
        // it counts other imports from the same source that have the same checksum, a SAVEDURATION
        // set, and a creation time within the last seven days. Example: the same file saved three
        // days ago counts 1, but one saved eight days ago counts 0.
        Integer count = namedParameterJdbcTemplate.queryForObject("SELECT CASE " +
                        "        WHEN (SELECT TOP 1 aj.STATUS " +
                        "                FROM AutoUpdaterJobs aj " +
                        "                INNER JOIN AutoUpdaterSources aus ON aj.ID = aus.JOBID " +
                        "                WHERE aus.ID = :sourceId) IN (5, 6) " +
                        "        THEN 0 " +
                        "        ELSE (SELECT count(*) " +
                        "               FROM ImportHistory " +
                        "               WHERE AUTOUPDATESOURCEID = :sourceId " +
                        "                 AND FILECHECKSUM = :fileChecksum " +
                        "                 AND IMPORTID != :importId " +
                        "                 AND SAVEDURATION IS NOT NULL  " +
                        "               AND CREATEDATETIME BETWEEN DATEADD(DD, -7, GETDATE()) AND GETDATE()) " +
                        "    END AS ResultCount;",
                param,
                Integer.class);
        boolean isFileSeen = Objects.nonNull(count) && count > 0;
        if (isFileSeen) {
            // Prefixes this import's FILENAME with a company name taken from an earlier import
            // that has the same checksum. The lookup matches on checksum alone, not on source, so
            // "data.csv" becomes "Branch | data.csv". The accent- and case-insensitive LIKE skips
            // names that already contain the company name, so repeated calls do not stack
            // prefixes. A NULL company name makes the LIKE test unknown, and nothing is renamed.
            namedParameterJdbcTemplate.update("DECLARE @companyName nvarchar(max) " +
                    "= (SELECT TOP 1 COMPANYNAME " +
                    "   FROM Company " +
                    "   WHERE COMPANYID IN " +
                    "         (SELECT TOP 1 COMPANIES " +
                    "          FROM ImportHistory " +
                    "          WHERE FILECHECKSUM = :fileChecksum " +
                    "            AND IMPORTID != :importId " +
                    "            AND SAVEDURATION IS NOT NULL " +
                    "            AND CREATEDATETIME BETWEEN DATEADD(DD, -7, GETDATE()) AND GETDATE())) " +

                    "DECLARE @fileName nvarchar(max)  " +
                    "= (select FILENAME from ImportHistory WITH (NOLOCK) where IMPORTID = :importId) " +

                    "if (@fileName is not null and @fileName != '' " +
                    "   and @fileName collate Latin1_General_CI_AI not like '%' + @companyName + '%') " +
                    "    begin " +
                    "        update ImportHistory " +
                    "        set FILENAME = concat(@companyName, ' | ', @fileName) " +
                    "        where IMPORTID = :importId " +
                    "    end", param);
        }
        return isFileSeen;
    }

    @Override
    public void removeTempByImportId( Integer importId) {
        // The local variable lets the single parameter serve all four DELETE statements, which
        // clear the staging rows of this import in one batch.
        String query = "DECLARE @IMPORTID INT = :importId " +
                "DELETE FROM TemporaryDepartment WHERE IMPORTID = @IMPORTID " +
                "DELETE FROM TemporaryPersonnel WHERE IMPORTID = @IMPORTID " +
                "DELETE FROM TemporarySite WHERE IMPORTID = @IMPORTID " +
                "DELETE FROM TemporaryPhonebook WHERE IMPORTID = @IMPORTID";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Instantiates a new Import util repository.
     *
     * @param namedParameterJdbcTemplate the named parameter jdbc template
     */
    public ImportUtilRepository( final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        // Receives the template that all methods share.
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
    }
}
