/*
 * Stores and queries port groups and their ports with named-parameter SQL, using SQL Server
 * features such as accent-insensitive collations, GETDATE() and IF EXISTS. Listing runs through
 * getPortGroups, which asks buildQuery for a base join plus a permission filter; buildQuery gets
 * optional search conditions from buildWhereClause, which may call getAreaCodes and
 * getCountryCodes to turn a place name into code lists. Each builder returns a two-element list
 * holding the SQL text and its parameter source, and the caller unpacks it by position. Deletes
 * are soft: rows stay and STATUS becomes '0', while the listing query keeps only STATUS '1'. Write
 * methods either build an UPDATE from only the fields a request sets, or copy a group's settings
 * onto a port row.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.PortInfo;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPortGroupRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import io.jsonwebtoken.lang.Collections;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Spring repository over the Portgroups and Portinfo tables; every method opens its own
 * MapSqlParameterSource, so no query state is shared between calls.
 */
@Repository
public class SettingsPortGroupRepository implements ISettingsPortGroupRepository, LoggerSupport {
    /**
     * Runs every statement; named parameters let list values such as company or site ids expand
     * into IN (...) lists.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Only used to ask whether a user sees port group names with the leading comma-separated
     * prefix stripped.
     */
    private IPermissionsService permissionsService;
    /**
     * Supplies the company ids a COMPANY-level user may see when the listing is filtered.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;
    /**
     * Supplies the site ids a SITE-level user may see when the listing is filtered.
     */
    private ISettingsSiteRepository settingsSiteRepository;

    /**
     * Lists active port groups visible at the given permission level, filtered by the search
     * fields set on portGroups. Because of the LEFT JOIN to Portinfo, a group yields one element
     * per active port, so a group with three ports appears three times with different portInfo,
     * and a group with no ports appears once with portId 0 and a null portNo.
     */
    @Override
    public List<PortGroups> getPortGroups(Integer permissionTypeEnums, Integer userId, PortGroups portGroups) {
        List<Object> qAndV = buildQuery(userId, permissionTypeEnums, portGroups);
        // buildQuery returns an empty list for a permission level it does not know, which becomes
        // an empty result rather than an unfiltered query.
        if (qAndV.isEmpty()) {
            return new ArrayList<>();
        }
        // Ordering is appended here, after all filters, so buildQuery can keep adding AND
        // conditions to the end of its text.
        String query = qAndV.get(0).toString().concat(" ORDER BY  pgs.PORTGROUPNAME ");
        MapSqlParameterSource map = (MapSqlParameterSource) qAndV.get(1);
        // Read once per call and captured by the row mapper below, so the trim rule is the same
        // for every row.
        final boolean companyNameTrim = permissionsService.companyNameTrim(userId);

        getLogger().debug("QUERY:: " + query);
        // With trimming on, a name holding a comma keeps only the text after the first comma,
        // trimmed: "Acme, Main Trunk" becomes "Main Trunk"; names without a comma are kept as
        // stored. DESCRIPTION gets the same treatment.
        return parameterJdbcTemplate.query(query, map, (rs, rowNum) -> PortGroups.builder()
                .portGroupNo(rs.getLong("PORTGROUPNO"))
                .portGroupName(companyNameTrim && rs.getString("PORTGROUPNAME").contains(",")
                        ? rs.getString("PORTGROUPNAME").substring(rs.getString("PORTGROUPNAME").indexOf(",") + 1).trim()
                        : rs.getString("PORTGROUPNAME"))
                .areaCode(rs.getInt("AREACODE"))
                .description(companyNameTrim && rs.getString("DESCRIPTION").contains(",")
                        ? rs.getString("DESCRIPTION").substring(rs.getString("DESCRIPTION").indexOf(",") + 1).trim()
                        : rs.getString("DESCRIPTION"))
                .countryCode(rs.getString("COUNTRYCODE"))
                .companyId(rs.getInt("COMPANYID"))
                .siteId(rs.getInt("SITEID"))
                .priceGroupId(rs.getInt("PRICEGROUPID"))
                .status(rs.getString("STATUS"))
                .vrId(rs.getInt("VRID"))
                .durationDelay(rs.getInt("DURATIONDELAY"))
                .usageAlarmPeriod(rs.getInt("USAGEALARMPERIOD"))
                .usageAlarmAverage(rs.getInt("USAGEALARMAVERAGE"))
                .portsAreUnified(rs.getBoolean("PORTSAREUNIFIED"))
                .callDirTypeSource(rs.getShort("CALLDIRTYPESOURCE"))
                .pbxId(rs.getInt("PBXID"))
                .pbxName(rs.getString("PBXNAME"))
                .priceGroupName(rs.getString("PRICEGROUPNAME"))
                .site(rs.getString("SITENAME"))
                .portInfo(PortInfo.builder()
                        .portId(rs.getLong("PORTID"))
                        .portNo(rs.getString("PORTNO"))
                        .build())
                .build());
    }

    /**
     * Soft-deletes a group and all of its ports by setting STATUS to '0'; the returned count is
     * rows changed in Portgroups only, so 0 means no group had that number even if ports matched.
     */
    @Override
    public Integer deletePortGroup(Long id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        // Ports are marked first; both statements share the same parameter map and id.
        parameterJdbcTemplate.update("UPDATE Portinfo SET STATUS = '0' WHERE PORTGROUPNO=:id", map);
        return parameterJdbcTemplate.update("UPDATE Portgroups SET STATUS='0' WHERE PORTGROUPNO=:id", map);
    }

    /**
     * Soft-deletes one port by id and returns the number of rows changed, 0 when no port has that
     * id.
     */
    @Override
    public Integer deletePort(Long id) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", id);
        return parameterJdbcTemplate.update("UPDATE Portinfo SET STATUS='0' WHERE PORTID=:id", map);
    }

    /**
     * Builds the listing SELECT and returns [StringBuilder query, MapSqlParameterSource params],
     * or an empty list when permissionLevel matches none of the three known levels. The base text
     * already ends in a WHERE condition, so every further filter is joined with " AND ".
     */
    private List<Object> buildQuery(int userId, int permissionLevel, PortGroups portGroups) {
        List<Object> queryAndVar = new ArrayList<>();
        StringBuilder query = new StringBuilder(
                " SELECT pgs.*, pbx.NAME PBXNAME, prg.PRICEGROUPNAME, s.SITENAME, pif.PORTID, pif.PORTNO " +
                        "FROM PortGroups pgs " +
                        "LEFT JOIN Portinfo pif ON pif.PORTGROUPNO = pgs.PORTGROUPNO " +
                        "LEFT JOIN PriceGroups prg ON pgs.PRICEGROUPID = prg.PRICEGROUPID " +
                        "LEFT JOIN Pbxs pbx ON pbx.ID = pgs.PBXID " +
                        "LEFT JOIN Sites s on pgs.SITEID = s.SITEID " +
                        "WHERE pgs.STATUS = '1' AND (pif.STATUS = '1' OR pif.STATUS IS NULL) ");
        // The search conditions and their parameters come back together; the permission branch
        // below adds its own parameter to the same map so one source serves the whole statement.
        List<Object> whereAndVars = buildWhereClause(portGroups);
        StringBuilder where = (StringBuilder) whereAndVars.get(0);
        MapSqlParameterSource map = (MapSqlParameterSource) whereAndVars.get(1);
        // Administrators get no company or site restriction, only the search conditions.
        if (permissionLevel == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            if (!StringUtils.isEmpty(where.toString())) {
                query.append(" AND ").append(where);
            }
        } else if (permissionLevel == PermissionTypeEnums.COMPANY.getValue()) {
            // A COMPANY-level user only sees groups whose COMPANYID is in this list, bound as a
            // collection so the template expands it into the IN list.
            List<Integer> companyIds = settingsCompanyRepository.getUserAuthorizedCompanies(userId);
            query.append(" AND pgs.COMPANYID IN (:companyId) ");
            map.addValue("companyId", companyIds);
            if (!StringUtils.isEmpty(where.toString())) {
                query.append(" AND ").append(where);
            }
        } else if (permissionLevel == PermissionTypeEnums.SITE.getValue()) {
            // A SITE-level user only sees groups whose SITEID is in this list, bound the same way.
            List<Integer> siteIds = settingsSiteRepository.getUserAuthorizedSites(userId);
            query.append(" AND pgs.SITEID IN (:siteId) ");
            map.addValue("siteId", siteIds);
            if (!StringUtils.isEmpty(where.toString())) {
                query.append(" AND ").append(where);
            }
        } else {
            return new ArrayList<>();
        }
        queryAndVar.add(query);
        queryAndVar.add(map);
        return queryAndVar;
    }

    /**
     * Turns the set search fields of portGroups into AND-joined conditions and returns
     * [StringBuilder where, MapSqlParameterSource params]; when no field is set, where is empty
     * and the map has no values. All text matches are substring LIKE searches under a case- and
     * accent-insensitive collation.
     */
    private List<Object> buildWhereClause(PortGroups portGroups) {
        List<Object> whereAndVars = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        MapSqlParameterSource map = new MapSqlParameterSource();
        // The description field is searched against both the group name and the description under
        // one :name parameter; "north" becomes "%north%".
        if (!StringUtils.isEmpty(portGroups.getDescription())) {
            where.append(" (pgs.PORTGROUPNAME LIKE :name ")
                    .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append(" OR pgs.DESCRIPTION LIKE :name ")
                    .append(" COLLATE SQL_Latin1_General_CP1_CI_AI) ")
                    .append(" AND ");
            map.addValue("name", "%" + portGroups.getDescription() + "%");
        }
        // Site filtering goes through a subquery on Sites by name, so it matches every site whose
        // name contains the text.
        if (!StringUtils.isEmpty(portGroups.getSite())) {
            where.append(" pgs.SITEID IN ")
                    .append(" (SELECT SITEID FROM Sites s WHERE s.SITENAME LIKE :siteName")
                    .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ")
                    .append(" ) ")
                    .append(" AND ");
            map.addValue("siteName", "%" + portGroups.getSite() + "%");
        }
        // prg is the alias from the LEFT JOIN in buildQuery, so this condition only works inside
        // that query.
        if (!StringUtils.isEmpty(portGroups.getPriceGroupName())) {
            where.append(" (prg.PRICEGROUPNAME LIKE :priceGroupName ")
                    .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ) ")
                    .append(" AND ");
            map.addValue("priceGroupName", "%" + portGroups.getPriceGroupName() + "%");
        }
        // pbx is likewise the joined Pbxs alias; groups with no PBX have a null name and never
        // match.
        if (!StringUtils.isEmpty(portGroups.getPbxName())) {
            where.append(" (pbx.NAME LIKE :pbxName ")
                    .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ) ")
                    .append(" AND ");
            map.addValue("pbxName", "%" + portGroups.getPbxName() + "%");
        }
        // The area field is read two ways: all digits means a code, anything else means a city
        // name.
        if (!StringUtils.isEmpty(portGroups.getArea())) {
            // "212" is compared with both COUNTRYCODE and AREACODE, so a group matches if either
            // column equals it.
            if (portGroups.getArea().matches("^[0-9]+$")) {
                where.append(" (pgs.COUNTRYCODE = :area ")
                        .append(" OR pgs.AREACODE = :area) ");
                map.addValue("area", portGroups.getArea());
                where.append(" AND ");
            } else {
                // A name such as "Paris" is looked up in City, giving the city codes and country
                // codes of every city whose name contains it.
                List<String> countryCodes = getCountryCodes(portGroups.getArea());
                List<Object> areaCodes = getAreaCodes(portGroups.getArea());
                // When neither list has entries, no area condition is added, so an unknown place
                // name leaves the area unfiltered rather than matching nothing.
                if (!Collections.isEmpty(areaCodes)) {
                    where.append(" pgs.AREACODE IN (:area) ");
                    map.addValue("area", areaCodes);
                    where.append(" AND ");
                }
                if (!Collections.isEmpty(countryCodes)) {
                    where.append(" pgs.COUNTRYCODE IN (:country) ");
                    map.addValue("country", countryCodes);
                    where.append(" AND ");
                }
            }
        }
        // Drop the trailing " AND " left by the last condition
        if (where.lastIndexOf(" AND ") > 0) {
            where.delete(where.lastIndexOf(" AND "), where.length());
        }
        // Returned as the mutable builder and map so buildQuery can keep adding its permission
        // parameter to the same map.
        whereAndVars.add(where);
        whereAndVars.add(map);
        return whereAndVars;
    }

    /**
     * Returns the CITYCODE of each city whose name contains codeName, case- and
     * accent-insensitively, dropping blank or whitespace-only codes; duplicates are kept.
     */
    private List<Object> getAreaCodes(String codeName) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("codeName", "%" + codeName + "%");
        List<String> codes = new ArrayList<>(
                parameterJdbcTemplate.queryForList("SELECT CITYCODE FROM City " +
                "WHERE CITYNAME LIKE :codeName COLLATE SQL_Latin1_General_CP1_CI_AI ", map, String.class));
        return codes.stream()
                .filter(s -> !"".equals(s.trim()))
                .collect(Collectors.toList());
    }

    /**
     * Same lookup as getAreaCodes but returns COUNTRYCODE; the two run as separate queries over
     * the same City rows.
     */
    private List<String> getCountryCodes(String codeName) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("codeName", "%" + codeName + "%");
        List<String> codes = new ArrayList<>(
                parameterJdbcTemplate.queryForList("SELECT COUNTRYCODE FROM City " +
                "WHERE CITYNAME LIKE :codeName COLLATE SQL_Latin1_General_CP1_CI_AI ", map, String.class));
        return codes.stream()
                .filter(s -> !"".equals(s.trim()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the price group's name, or null when no row has that id.
     */
    @Override
    public String getPriceGroupName(long priceGroupId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", priceGroupId);
        try {
            // queryForObject throws EmptyResultDataAccessException on zero rows, which the catch
            // turns into null.
            return parameterJdbcTemplate.queryForObject("SELECT PRICEGROUPNAME FROM PriceGroups WHERE PRICEGROUPID = :id", map, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Lists the active ports of one group as maps with keys "port_id" and "port_no", both read as
     * strings.
     */
    @Override
    public List<Map<String, Object>> getPortIdAndNo(long portGroupId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", portGroupId);
        try {
            // query returns an empty list when no rows match, so the catch below only covers a
            // throwing data access path.
            return parameterJdbcTemplate.query("SELECT PORTID, PORTNO FROM Portinfo WHERE PORTGROUPNO = :id and STATUS='1'", map,
                    (RowMapper) (rs, rowNum) -> Stream.of(new Map.Entry[] {
                            new AbstractMap.SimpleEntry("port_id", rs.getString("PORTID")),
                            new AbstractMap.SimpleEntry("port_no", rs.getString("PORTNO"))})
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Loads one port by id whatever its STATUS, or returns null when no row has that id.
     */
    @Override
    public PortInfo getPortInfoById(long portId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", portId);
        try {
            return parameterJdbcTemplate.queryForObject("SELECT * FROM Portinfo WHERE PORTID = :id", map,
                    ((rs, rowNum) -> PortInfo.builder()
                            .portId(rs.getLong("PORTID"))
                            .portNo(rs.getString("PORTNO"))
                            .portAreaCode(rs.getInt("PORTAREACODE"))
                            .description(rs.getString("DESCRIPTION"))
                            .countryCode(rs.getString("COUNTRYCODE"))
                            .companyId(rs.getInt("COMPANYID"))
                            .siteId(rs.getInt("SITEID"))
                            .pbxId(rs.getInt("PBXID"))
                            .build()));
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Loads one group by number, whatever its STATUS, with site, PBX and price group names pulled
     * in by correlated subqueries; returns null when no row matches.
     */
    @Override
    public PortGroups getPortGroup(long portGroupId, boolean doesCompanyNameTrim) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("id", portGroupId);
        final String sql = "SELECT PORTGROUPNO, PORTGROUPNAME, STATUS, DESCRIPTION, COUNTRYCODE, " +
                "AREACODE, (SELECT SITENAME FROM Sites WHERE SITEID=Portgroups.SITEID) AS SITENAME, " +
                "COMPANYID, SITEID, (SELECT NAME FROM Pbxs WHERE ID=Portgroups.PBXID) AS PBXNAME, " +
                "PBXID, (SELECT PRICEGROUPNAME FROM PriceGroups WHERE PRICEGROUPID=Portgroups.PRICEGROUPID) AS PRICEGROUPNAME, " +
                "PRICEGROUPID, DURATIONDELAY, VRID, USAGEALARMPERIOD, USAGEALARMAVERAGE, CALLDIRTYPESOURCE FROM Portgroups WHERE PORTGROUPNO=:id";
        getLogger().debug("QUERY:: " + sql);
        // getParameterString is not shown; it only renders the map for the debug log.
        getLogger().debug(getParameterString(map));
        try {
            // With doesCompanyNameTrim on, the name keeps the text after the first comma, trimmed;
            // with no comma indexOf gives -1, so substring(0) keeps the whole name and only trims
            // it. A null name becomes "-".
            return parameterJdbcTemplate.queryForObject(sql, map, (resultSet, i) -> PortGroups.builder()
                    .portGroupNo(resultSet.getLong("PORTGROUPNO"))
                    .portGroupName(resultSet.getObject("PORTGROUPNAME") == null
                            ? "-"
                            : (doesCompanyNameTrim
                                ? resultSet.getString("PORTGROUPNAME").substring(resultSet.getString("PORTGROUPNAME").indexOf(",") +1).trim()
                                : resultSet.getString("PORTGROUPNAME")))
                    .description(resultSet.getString("DESCRIPTION"))
                    .countryCode(resultSet.getString("COUNTRYCODE"))
                    .areaCode(resultSet.getInt("AREACODE"))
                    .site(resultSet.getString("SITENAME"))
                    .siteId(resultSet.getInt("SITEID"))
                    .pbxName(resultSet.getObject("PBXNAME") == null ?null :resultSet.getString("PBXNAME").trim())
                    .pbxId(resultSet.getObject("PBXID") == null ?null :resultSet.getInt("PBXID"))
                    .priceGroupId(resultSet.getInt("PRICEGROUPID"))
                    .priceGroupName(resultSet.getString("PRICEGROUPNAME"))
                    .durationDelay(resultSet.getInt("DURATIONDELAY"))
                    .companyId(resultSet.getInt("COMPANYID"))
                    .vrId(resultSet.getInt("VRID"))
                    .status(resultSet.getString("STATUS"))
                    .usageAlarmPeriod(resultSet.getInt("USAGEALARMPERIOD"))
                    .usageAlarmAverage(resultSet.getInt("USAGEALARMAVERAGE"))
                    .callDirTypeSource(resultSet.getShort("CALLDIRTYPESOURCE"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Inserts a new group with a positional VALUES list and no column list, so the order of values
     * must match the Portgroups column order; the literal constants fill the columns between the
     * bound ones.
     */
    @Override
    public void addPortGroup(PortGroups portGroup) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        final String query= "INSERT INTO Portgroups VALUES(" +
                ":name," +
                ":areaCode," +
                ":description," +
                ":countryCode," +
                ":companyId," +
                ":siteId," +
                ":priceGroupId," +
                "1," +
                "0," +
                ":durationDelay," +
                "0," +
                "0," +
                "0," +
                ":calldirTypeSource," +
                ":pbxId" +
                ")";
        map.addValue("name", portGroup.getPortGroupName());
        // Missing area code, description and country code default to 0, "" and 0 so those columns
        // are never given null here.
        map.addValue("areaCode", Objects.isNull(portGroup.getAreaCode())? 0 : portGroup.getAreaCode());
        map.addValue("description", Objects.isNull(portGroup.getDescription()) ? "" : portGroup.getDescription());
        map.addValue("countryCode", Objects.isNull(portGroup.getCountryCode()) ? 0 : portGroup.getCountryCode());
        map.addValue("companyId", portGroup.getCompanyId());
        map.addValue("siteId", portGroup.getSiteId());
        map.addValue("priceGroupId", portGroup.getPriceGroupId());
        map.addValue("durationDelay", portGroup.getDurationDelay());
        // CALLDIRTYPESOURCE is 0 when an area code is given and nonzero, and 1 when it is null or
        // 0: areaCode 212 gives 0, null gives 1. editPortGroup applies the same rule.
        map.addValue("calldirTypeSource", portGroup.getAreaCode() != null && portGroup.getAreaCode() != 0 ?0 :1);
        map.addValue("pbxId", portGroup.getPbxId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(map));
        parameterJdbcTemplate.update(query, map);
    }

    /**
     * True when at least one PriceGroups row has the id; COUNT(*) always returns a row.
     */
    @Override
    public boolean doesPriceGroupExists(Integer priceGroupId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("priceGroupId", priceGroupId);
        return parameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM PriceGroups WHERE PRICEGROUPID=:priceGroupId", map, Integer.class) > 0;
    }

    /**
     * Writes only the fields that are non-null on portGroup, so null means "leave unchanged". Each
     * set field appends "COLUMN=:param ,"; one field set on name gives "UPDATE Portgroups SET
     * PORTGROUPNAME=:name" after the trailing comma is cut.
     */
    @Override
    public void editPortGroup(Integer portGroupId, PortGroups portGroup) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        final StringBuilder query = new StringBuilder("UPDATE Portgroups SET ");
        if (Objects.nonNull(portGroup.getPortGroupName())) {
            query.append("PORTGROUPNAME=:name ,");
            map.addValue("name", portGroup.getPortGroupName());
        }
        if (Objects.nonNull(portGroup.getAreaCode())) {
            query.append("AREACODE=:areaCode ,");
            map.addValue("areaCode", portGroup.getAreaCode());
            // An area code change also resets the call direction source, with 0 meaning the group
            // has no area code; this is skipped when areaCode is null.
            if (portGroup.getAreaCode() == 0) {
                query.append("CALLDIRTYPESOURCE=1 ,");
            } else {
                query.append("CALLDIRTYPESOURCE=0 ,");
            }

        }
        if (Objects.nonNull(portGroup.getCountryCode())) {
            query.append("COUNTRYCODE=:countryCode ,");
            map.addValue("countryCode", portGroup.getCountryCode());
        }
        if (Objects.nonNull(portGroup.getDescription())) {
            query.append("DESCRIPTION=:description ,");
            map.addValue("description", portGroup.getDescription());
        }
        if (Objects.nonNull(portGroup.getDurationDelay())) {
            query.append("DURATIONDELAY=:durationDelay ,");
            map.addValue("durationDelay", portGroup.getDurationDelay());
        }
        if (Objects.nonNull(portGroup.getPriceGroupId())) {
            query.append("PRICEGROUPID=:priceGroup ,");
            map.addValue("priceGroup", portGroup.getPriceGroupId());
        }
        if (Objects.nonNull(portGroup.getSiteId())) {
            // COMPANYID is written together with SITEID from the same object, so a site change
            // also overwrites the company with whatever companyId the object carries, null
            // included.
            query.append("SITEID=:siteId ,COMPANYID=:companyId ,");
            map.addValue("siteId", portGroup.getSiteId());
            map.addValue("companyId", portGroup.getCompanyId());
        }
        // When no field was set the builder still holds only the prefix, and no statement runs.
        if (!query.toString().equals("UPDATE Portgroups SET ")) {
            // Removes the comma left after the last assignment before the WHERE is added.
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE PORTGROUPNO=:id");
            map.addValue("id", portGroupId);
            getLogger().debug("QUERY:: " + query.toString());
            getLogger().debug(getParameterString(map));
            parameterJdbcTemplate.update(query.toString(), map);
        }
    }

    /**
     * Adds a port to a group, copying the group's area, country, company, site, price group and
     * related settings onto the new Portinfo row, with the group name stored as the port's
     * DESCRIPTION.
     */
    @Override
    public boolean addPortInfo(PortInfo portInfo, PortGroups portGroups, ResourceBundle bundle) throws BadRequestException {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("portNo", portInfo.getPortNo());
        map.addValue("portGroupNo", portGroups.getPortGroupNo());
        map.addValue("portGroupName", portGroups.getPortGroupName());
        map.addValue("areaCode", portGroups.getAreaCode());
        map.addValue("countryCode", portGroups.getCountryCode());
        map.addValue("companyId", portGroups.getCompanyId());
        map.addValue("siteId", portGroups.getSiteId());
        map.addValue("priceGroupId", portGroups.getPriceGroupId());
        map.addValue("vrId", portGroups.getVrId());
        map.addValue("durationDelay", portGroups.getDurationDelay());
        map.addValue("usageAlarmPeriod", portGroups.getUsageAlarmPeriod());
        map.addValue("usageAlarmAverage", portGroups.getUsageAlarmAverage());
        map.addValue("pbxId", portGroups.getPbxId());
        map.addValue("callDirTypeSource", portGroups.getCallDirTypeSource());
        // Duplicate check: an active port with the same port number on the same PBX rejects the
        // request with a localized message from bundle; ports on other PBXs or inactive ports do
        // not block it.
        final Integer count = parameterJdbcTemplate.queryForObject("SELECT COUNT(*) FROM Portinfo WHERE PORTNO=:portNo AND PBXID=:pbxId AND STATUS = 1", map, Integer.class);
        if (Objects.nonNull(count) && count > 0) {
            throw new BadRequestException(bundle.getString("trunk_already_exists"));
        }
        try {
            // New ports start active with STATUS 1 and zeros in the linkage and error columns. Any
            // exception from the insert is turned into false, so callers see only success or
            // failure.
            return 0 < parameterJdbcTemplate.update("INSERT INTO Portinfo (PORTNO, PORTGROUPNO, PORTAREACODE, DESCRIPTION, COUNTRYCODE, COMPANYID, " +
                    "SITEID, PRICEGROUPID, STATUS, BOUNDGSMSHORTCUTGROUP, VRID, DURATIONDELAY, USAGEALARMPERIOD, USAGEALARMAVERAGE, ERRORTYPE, PBXID, CALLDIRTYPESOURCE, " +
                    "BOUNDPORTID)  VALUES (:portNo, :portGroupNo, :areaCode, :portGroupName, :countryCode, :companyId, :siteId, :priceGroupId, 1, 0, :vrId, :durationDelay, " +
                    ":usageAlarmPeriod, :usageAlarmAverage, 0, :pbxId, :callDirTypeSource, 0)", map);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Moves an existing port into another group by overwriting its group number and the settings
     * it copies from the group; the port's number, description and PBX are left as they are.
     */
    @Override
    public void updatePortGroupOfAPort(PortInfo portInfo, PortGroups portGroups) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("portId", portInfo.getPortId());
        map.addValue("portGroupNo", portGroups.getPortGroupNo());
        map.addValue("areaCode", portGroups.getAreaCode());
        map.addValue("countryCode", portGroups.getCountryCode());
        map.addValue("companyId", portGroups.getCompanyId());
        map.addValue("siteId", portGroups.getSiteId());
        map.addValue("priceGroupId", portGroups.getPriceGroupId());
        map.addValue("callDirType", portGroups.getCallDirTypeSource());
        parameterJdbcTemplate.update("UPDATE Portinfo SET PORTGROUPNO=:portGroupNo, PORTAREACODE=:areaCode, COUNTRYCODE=:countryCode,  " +
                "COMPANYID=:companyId, SITEID=:siteId, PRICEGROUPID=:priceGroupId, CALLDIRTYPESOURCE=:callDirType WHERE " +
                "PORTID=:portId", map);
    }

    /**
     * Records a pending batch update for the user, stamped with the database's current time and no
     * completion time; the request source label tells it apart from addBatchUpdateOnEditTrunk.
     */
    @Override
    public void addBatchUpdateOnChangeGroupOfPort(final Integer userId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        parameterJdbcTemplate.update("INSERT INTO BatchUpdates" +
                "(USERID,REQUESTDATETIME,COMPLETEDATETIME,REQUESTSOURCE,UPDATEQUERYSTRING) " +
                "VALUES(:userId,GETDATE(),NULL,'ch group of a trunk','')", map);
    }

    /**
     * Same request row as addBatchUpdateOnChangeGroupOfPort, differing only in the request source
     * label.
     */
    @Override
    public void addBatchUpdateOnEditTrunk(final Integer userId) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userId", userId);
        parameterJdbcTemplate.update("INSERT INTO BatchUpdates" +
                "(USERID,REQUESTDATETIME,COMPLETEDATETIME,REQUESTSOURCE,UPDATEQUERYSTRING) " +
                "VALUES(:userId,GETDATE(),NULL,'ch TrunkGr prop','')", map);
    }

    /**
     * True when a group already has this exact name. With id null every row is checked, as for a
     * new group; with an id that group is left out, so renaming a group to its own name is not a
     * clash. Rows are checked whatever their STATUS.
     */
    @Override
    public boolean doesNameExists(String name, Long id) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", name);
        map.addValue("id", id);
        query.append("IF EXISTS (SELECT * FROM Portgroups WHERE PORTGROUPNAME=:name ");
        if (Objects.nonNull(id)) {
            query.append(" AND PORTGROUPNO!=:id ");
        }
        // The T-SQL block returns -1 when a match exists and 1 otherwise, so the comparison below
        // maps -1 to true.
        query.append(" ) BEGIN SELECT -1 END ELSE BEGIN SELECT 1 END");
        return parameterJdbcTemplate.queryForObject(query.toString(), map, Integer.class) == -1;
    }

    /**
     * Single constructor, so Spring injects all four dependencies through it.
     */
    public SettingsPortGroupRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate,
                                       final IPermissionsService permissionsService,
                                       final ISettingsCompanyRepository settingsCompanyRepository,
                                       final ISettingsSiteRepository settingsSiteRepository) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.permissionsService = permissionsService;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.settingsSiteRepository = settingsSiteRepository;
    }
}
