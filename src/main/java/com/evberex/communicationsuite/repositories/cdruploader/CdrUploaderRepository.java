/*
 * Reads CDR uploader settings and recipient lists for a PBX, always looked up by its NAME, and
 * queues email rows in EmailQueue, all through the NamedParameterJdbcTemplate passed to the
 * constructor. The two recipient queries share one access filter, while patterns, config and
 * columns come from the PBX's own rows. Four static change flags are kept here too, read and
 * written only through their getter and setter pairs.
 */
package com.evberex.communicationsuite.repositories.cdruploader;

import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.cdruploader.ICdrUploaderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CdrUploaderRepository implements ICdrUploaderRepository, LoggerSupport {

    /**
     * Static, so each flag holds one value shared by every instance; each starts true, so a read
     * before any setter call reports a change.
     */
    private static Boolean isCdrConfigChanged = true;
    private static Boolean isRecipientsChanged = true;
    private static Boolean isCdrPatternChanged = true;
    private static Boolean isCdrColumnsChanged = true;

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    @Override
    public List<String> getRecipients(final String pbxName) {

        // Prepare query
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pbxName", pbxName);
        final String query = "SELECT DISTINCT U.EMAIL " +
                "FROM Users U " +
                "JOIN Sites S " +
                "ON U.DEFAULTSITEID = S.SITEID " +
                "WHERE U.STATUS = 1 " +
                "AND ((S.COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID IN (SELECT SITEID FROM Pbxsites WHERE PBXID IN (SELECT ID FROM Pbxs WHERE NAME = :pbxName))) AND U.PROFILEID IN (SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights WHERE READF = 5 AND URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = 'settings.pbx.list')))) " +
                "OR U.PROFILEID IN (SELECT PROFILEID " +
                "FROM Profileright " +
                "WHERE RIGHTID IN (SELECT RIGHTID " +
                "FROM Rights " +
                "WHERE READF = 6 " +
                "AND URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = 'settings.pbx.list')))) " +
                "AND U.EMAIL IS NOT NULL " +
                "AND EMAIL LIKE '%_@__%.__%' " +
                "AND TRIM(U.EMAIL) <> ' '";
        getLogger().debug("QUERY:: " + query);
        // Each row gives one String; an unknown PBX name empties only the company branch, so users
        // matched through READF 6 are still returned.
        return parameterJdbcTemplate.queryForList(query, mapParams, String.class);
    }

    @Override
    public List<User> getDetailedRecipients(final String pbxName) {
        // Uses the same user filter as getRecipients but also returns first name and user id, so
        // DISTINCT now covers all three columns.
        final String query = "SELECT DISTINCT EMAIL, FIRSTNAME, USERID FROM Users U JOIN Sites S ON U.DEFAULTSITEID = S.SITEID WHERE U.STATUS = 1 AND ((S.COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID IN (SELECT SITEID FROM Pbxsites WHERE PBXID IN (SELECT ID FROM Pbxs WHERE NAME = :pbxName))) AND U.PROFILEID IN (SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights WHERE READF = 5 AND URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = 'settings.pbx.list')))) OR U.PROFILEID IN (SELECT PROFILEID FROM Profileright WHERE RIGHTID IN (SELECT RIGHTID FROM Rights WHERE READF = 6 AND URLID = (SELECT TOP 1 URLID FROM Pages WHERE PAGEID = 'settings.pbx.list')))) AND EMAIL IS NOT NULL AND TRIM(EMAIL) <> ' ' AND EMAIL LIKE '%_@__%.__%'";

        getLogger().debug("QUERY:: " + query);
        return parameterJdbcTemplate.query(query, new MapSqlParameterSource("pbxName", pbxName), (resultSet, i)
                -> User.builder()
                                    .mail(resultSet.getString("EMAIL"))
                                    .name(resultSet.getString("FIRSTNAME"))
                                    .userId(resultSet.getInt("USERID"))
                                    .build());
    }

    @Override
    public List<Map<String, Object>> getCdrPatterns(final String pbxName) {

        // Only STATUS 1 patterns of the named PBX, ascending by the bracketed ORDER column, since
        // ORDER is a reserved SQL word.
        final String query = "SELECT TYPE,REGEXSTR, DESCRIPTION FROM CDRPatterns" +
                " WHERE STATUS=1 AND PBXID =(SELECT ID FROM pbxs WHERE NAME = :pbxName) ORDER BY [ORDER] ASC";

        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("pbxName", pbxName);
        getLogger().debug("QUERY:: " + query);
        // Map.ofEntries builds an immutable map and rejects null values, so a null REGEXSTR or
        // DESCRIPTION makes the call throw NullPointerException; a null TYPE reads as 0.
        return parameterJdbcTemplate.query(query, mapParams, (resultSet, rowNum) ->
                Map.ofEntries(
                        Map.entry("type",  resultSet.getInt("TYPE")),
                        Map.entry("regexStr", resultSet.getString("REGEXSTR")),
                        Map.entry("description", resultSet.getString("DESCRIPTION"))
                )
        );
    }

    @Override
    public String getCdrConfig(final String pbxName) {

        final String query = "SELECT UPLOADERPARAMS, STATUS FROM Pbxs WHERE NAME = :pbxName";
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("pbxName", pbxName);

        getLogger().debug("QUERY:: " + query);
        // queryForObject expects exactly one row and throws if the name matches none or several.
        return parameterJdbcTemplate.queryForObject(query, params,
                (resultSet, rowNum) -> {
                    // STATUS is trimmed before the compare, so '0 ' also takes this branch, which
                    // needs UPLOADERPARAMS to parse as a JSON object; any other status returns the
                    // stored text unparsed.
                    if(resultSet.getString("STATUS").trim().equals("0")){
                        final JSONObject uploaderParams = new JSONObject(resultSet.getString("UPLOADERPARAMS"));
                        // Only an existing path key is blanked: {"path":"/cdr","port":21} comes
                        // back with path "" and port 21, and a config without path gains no key.
                        if(uploaderParams.has("path")){
                            uploaderParams.remove("path");
                            uploaderParams.put("path","");
                        }
                        return uploaderParams.toString();
                    } else
                        return resultSet.getString("UPLOADERPARAMS");
                }
        );
    }

    @Override
    public String getCdrColumns(final String pbxName) {
        // Returns CDRCOLUMNS as raw text and, like getCdrConfig, needs exactly one matching PBX
        // row.
        final String query = "SELECT CDRCOLUMNS FROM Pbxs WHERE NAME = :pbxName";
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("pbxName", pbxName);

        getLogger().debug("QUERY:: " + query);
        return parameterJdbcTemplate.queryForObject(query, params, String.class);
    }

    @Override
    public Boolean getIsRecipientsChanged() {
        return CdrUploaderRepository.isRecipientsChanged;
    }

    @Override
    public void setIsRecipientsChanged(final boolean isChanged) {
        CdrUploaderRepository.isRecipientsChanged = isChanged;
    }

    @Override
    public Boolean getIsCdrPatternsChanged() {
        return CdrUploaderRepository.isCdrPatternChanged;
    }

    @Override
    public void setIsCdrPatternsChanged(final boolean isChanged) {
        CdrUploaderRepository.isCdrPatternChanged = isChanged;
    }

    @Override
    public Boolean getIsCdrConfigChanged() {
        return CdrUploaderRepository.isCdrConfigChanged;
    }

    @Override
    public void setIsCdrConfigChanged(final boolean isChanged) {
        CdrUploaderRepository.isCdrConfigChanged = isChanged;
    }

    @Override
    public Boolean getIsCdrColumnsChanged() {
        return CdrUploaderRepository.isCdrColumnsChanged;
    }

    @Override
    public void setIsCdrColumnsChanged(final boolean isChanged) {
        CdrUploaderRepository.isCdrColumnsChanged = isChanged;
    }

    /**
     * Queues one email for a user; the EMAIL column does not come from the entity but is looked up
     * in Users by the same userId.
     */
    @Override
    public void insert(EmailQueueEntity emailQueue) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", emailQueue.getUserId());
        mapSqlParameterSource.addValue("queueTime", emailQueue.getQueueTime());
        mapSqlParameterSource.addValue("params", emailQueue.getParams());
        mapSqlParameterSource.addValue("subject", emailQueue.getSubject());
        mapSqlParameterSource.addValue("title", emailQueue.getTitle());
        mapSqlParameterSource.addValue("type", emailQueue.getReportType());
        // A missing status is still bound, as SQL NULL, so the :status placeholder always has a
        // value.
        if (Objects.nonNull(emailQueue.getStatus())) {
            mapSqlParameterSource.addValue("status", emailQueue.getStatus());
        } else {
            mapSqlParameterSource.addValue("status", null);
        }

        // EngineID is always NULL and PRIORITY always 6; the EMAIL subquery trims the address and
        // NULLIF turns a blank one into NULL, and a userId with no Users row also leaves EMAIL
        // NULL.
        parameterJdbcTemplate.update(" INSERT INTO [dbo].[EmailQueue]" +
                "(" +
                "[PARAMS]," +
                "[QUEUTIME]," +
                "[STATUS]," +
                "[EngineID]," +
                "[PRIORITY]," +
                "[USERID], " +
                "[TYPE], " +
                "[SUBJECT], " +
                "[TITLE], " +
                "[EMAIL]" + ") " +
                " VALUES (:params, :queueTime, :status, NULL, 6, :userId, :type, :subject, :title, (SELECT NULLIF(LTRIM(RTRIM(EMAIL)), '') FROM Users WHERE USERID = :userId)) "
                , mapSqlParameterSource);

    }

    public CdrUploaderRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

}
