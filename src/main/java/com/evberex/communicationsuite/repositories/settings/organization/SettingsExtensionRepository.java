/*
 * Builds and runs a SQL Server query that lists active user extensions with each user's first
 * name, title, site and department. Each optional request field adds one AND condition with its
 * own named parameter, so an unset field leaves that column unfiltered. The result is capped with
 * TOP, sorted by extension type and then first name, and mapped into extension entities. The SQL
 * text and bound parameters are logged at debug level before the query runs.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.entities.settings.OrganizationExtensionEntity;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsExtensionRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class SettingsExtensionRepository implements ISettingsExtensionRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    @Override
    public List<OrganizationExtensionEntity> getOrganizationExtension(OrganizationExtensionRequest orgExtRequest) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // A missing top falls back to 50 rows; the value is an int, so it is written straight into
        // the TOP clause rather than bound as a parameter.
        int rowCount = Objects.nonNull(orgExtRequest.getTop()) ? orgExtRequest.getTop() : 50;
        StringBuilder sqlQuery = new StringBuilder();
        // The LEFT JOINs keep users who have no site or department, but the ue.STATUS=1 condition
        // drops users without an active extension row; a null TITLE comes back as an empty string.
        sqlQuery.append("SELECT TOP ").append(rowCount).append(" u.FIRSTNAME, ")
                .append("CASE WHEN TITLE IS NULL THEN '' ELSE TITLE END AS TITLE, ")
                .append("si.SITENAME, d.DEPARTMENTNAME, EXTENSION ")
                .append("FROM Users u ")
                .append("LEFT JOIN Sites si ON u.DEFAULTSITEID = si.SITEID ")
                .append("LEFT JOIN Department d ON u.DEFAULTDEPARTMENTID=d.DEPARTMENTID ")
                .append(" LEFT JOIN Userextension ue ON u.USERID = ue.USERID ")
                .append("WHERE ue.STATUS=1 ");
        if (Objects.nonNull(orgExtRequest.getHuntId())) {
            mapParams.addValue("huntId", orgExtRequest.getHuntId());
            // With a hunt id, the list narrows to type 1 extensions on the same PBX as the hunt
            // user's own active extension, leaving out the hunt user and anyone already an active
            // member of that hunt.
            sqlQuery.append(" AND ue.PBXID= (SELECT TOP 1 PBXID FROM Userextension WHERE USERID= ")
                    .append(":huntId").append(" AND STATUS=1) ")
                    .append(" AND TYPE=1 ")
                    .append(" AND ue.STATUS=1 ")
                    .append(" AND ue.USERID!= ").append(":huntId")
                    .append(" AND ue.USERID NOT IN (SELECT USERID FROM HuntMembers WHERE HUNTID= ")
                    .append(":huntId").append(" AND STATUS=1) ");
        }
        if (!CollectionUtils.isEmpty(orgExtRequest.getCompanyId())) {
            // NamedParameterJdbcTemplate expands a collection bound to an IN list into one
            // placeholder per element, so a list of three ids becomes three bound values.
            mapParams.addValue("companyId", orgExtRequest.getCompanyId());
            sqlQuery.append(" AND si.COMPANYID IN (:companyId) ");
        }
        if (!CollectionUtils.isEmpty(orgExtRequest.getDepartmentId())) {
            mapParams.addValue("departmentId", orgExtRequest.getDepartmentId());
            sqlQuery.append(" AND d.DEPARTMENTID IN (:departmentId) ");
        }

        if (!CollectionUtils.isEmpty(orgExtRequest.getUserId())) {
            mapParams.addValue("userId", orgExtRequest.getUserId());
            sqlQuery.append(" AND ue.USERID IN (:userId) ");
        }

        if (!CollectionUtils.isEmpty(orgExtRequest.getSiteId())) {
            mapParams.addValue("siteId", orgExtRequest.getSiteId());
            sqlQuery.append(" AND si.SITEID IN (:siteId) ");
        }

        if(Objects.nonNull(orgExtRequest.getType()))
        {
            mapParams.addValue("type", orgExtRequest.getType());
            sqlQuery.append(" AND ue.TYPE IN (:type) ");
        }

        if(Objects.nonNull(orgExtRequest.getPbxId()))
        {
            mapParams.addValue("pbxId", orgExtRequest.getPbxId());
            sqlQuery.append(" AND ue.PBXID IN (:pbxId) ");
        }

        if (Objects.nonNull(orgExtRequest.getSearch()) && !(orgExtRequest.getSearch()).equals("")) {

            // Splitting on a single space means two spaces in a row produce an empty token, whose
            // pattern "%%" matches every row.
            String[] searchTexts = orgExtRequest.getSearch().split(" ");
            // Only users whose UPDATETYPE is 1 or 2 take part in a search.
            sqlQuery.append("  AND UPDATETYPE IN (1,2) AND ( ");
            for (int i = 0; i < searchTexts.length; i++) {
                // Each word gets its own parameter and every word must match: "ann lee" binds
                // search0 as "%ann%" and search1 as "%lee%", joined by AND. The collation makes
                // each LIKE ignore case and accents.
                mapParams.addValue("search" + i, "%" + searchTexts[i] + "%");
                sqlQuery.append("u.SEARCH LIKE (:search")
                        .append(i)
                        .append(") COLLATE SQL_Latin1_General_CP1_CI_AI ");
                if (i != searchTexts.length - 1) {
                    sqlQuery.append(" AND ");
                }
            }
            sqlQuery.append(")");
        }
        // Higher TYPE values come first, and names are alphabetical within each type.
        sqlQuery.append(" ORDER BY ue.TYPE DESC, FIRSTNAME ASC ");
        getLogger().debug("QUERY:: "+sqlQuery);
        getLogger().debug(getParameterString(mapParams));
        List<OrganizationExtensionEntity> orgExtOutput = jdbcTemplateNamed.query(sqlQuery.toString(), mapParams,
                (resultSet, rowNum) -> OrganizationExtensionEntity
                        .builder()
                        .extension(resultSet.getString("EXTENSION"))
                        .firstName(resultSet.getString("FIRSTNAME"))
                        .title(resultSet.getString("TITLE"))
                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                        .siteName(resultSet.getString("SITENAME"))
                        .build()
        );
        return orgExtOutput;

    }

    public SettingsExtensionRepository(final NamedParameterJdbcTemplate jdbcTemplateNamed) {
        this.jdbcTemplateNamed = jdbcTemplateNamed;
    }

}
