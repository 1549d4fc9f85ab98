/*
 * Stores and reads report display settings through plain SQL. It covers per-user column order and
 * visibility in ReportOptions, TYPE-tagged column lists in NewReportOptions, frozen-left-column
 * counts in PageOptions, and the SHOWGRAPH flag on Users. In NewReportOptions the ID column holds
 * a user, company or profile id depending on TYPE: 2, 1 or 3. Each method binds named parameters
 * into a fresh MapSqlParameterSource and runs one statement through the shared template. Writers
 * report whether at least one row changed. Single-row readers return null when nothing matches,
 * except the two visibility readers.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.PageOptions;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportOptionsRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean, and Lombok generates the constructor that receives
 * the final template field.
 */
@Repository
@RequiredArgsConstructor
public class ReportOptionsRepository implements IReportOptionsRepository, LoggerSupport {
    /**
     * Single shared collaborator and the only state this class holds; every query and update goes
     * through it.
     */
    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Inserts a new ReportOptions row for the user and report with no existence check. The user id
     * is bound as the entity returns it, unlike update, which boxes it with Long.valueOf.
     */
    @Override
    public boolean save(ReportOptionEntity option) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        var userId = option.getUserId();
        mapParams.addValue("userId", userId);
        mapParams.addValue("reportId", option.getReportId());
        mapParams.addValue("columnOrder", option.getColumnOrder());
        mapParams.addValue("columnStatus", option.getColumnStatus());
        // The logged SQL is a separate literal from the executed one, so a change to one string
        // must be copied to the other to keep the debug output accurate.
        getLogger().debug("QUERY:: INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES (:userId, :reportId, :columnOrder, :columnStatus)");
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplate.update("INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES (:userId, :reportId, :columnOrder, :columnStatus)", mapParams) > 0;
    }

    /**
     * Writes a user-level column list, with TYPE fixed to 2 and the user id stored in the generic
     * ID column. This is the same key that getByUserIdNewReportOptions and updateNewReportOptions
     * read and write.
     */
    @Override
    public boolean saveNewReportOptions(ReportOptionEntity option) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        var userId = option.getUserId();
        mapParams.addValue("userId", userId);
        mapParams.addValue("columnList", option.getColumnList());
        mapParams.addValue("columnWidth", option.getColumnWidth());
        getLogger().debug("QUERY:: INSERT INTO NewReportOptions (ID, TYPE, COLUMNLIST, COLUMNWIDTH) VALUES (:userId, 2, :columnList, :columnWidth)");
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplate.update("INSERT INTO NewReportOptions (ID, TYPE, COLUMNLIST, COLUMNWIDTH) VALUES (:userId, 2, :columnList, :columnWidth)", mapParams) > 0;
    }

    /**
     * Returns false when no ReportOptions row exists for this report and user, for example when
     * nothing was saved yet. The caller then has to insert instead.
     */
    @Override
    public boolean update(ReportOptionEntity option) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("reportId", option.getReportId());
        mapParams.addValue("columnOrder", option.getColumnOrder());
        mapParams.addValue("columnStatus", option.getColumnStatus());
        mapParams.addValue("userId", Long.valueOf(option.getUserId()));

        getLogger().debug("QUERY:: UPDATE ReportOptions SET COLUMNORDER = :columnOrder, COLUMNSTATUS = :columnStatus WHERE REPORTID = :reportId AND USERID = :userId");
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplate.update("UPDATE ReportOptions SET COLUMNORDER = :columnOrder, COLUMNSTATUS = :columnStatus WHERE REPORTID = :reportId AND USERID = :userId", mapParams) > 0;
    }

    /**
     * One ternary on getColumnWidth picks both the logged text and the executed statement, so the
     * two stay aligned. columnWidth is bound even when the chosen statement does not reference it;
     * the named-parameter template simply leaves unused parameters out.
     */
    @Override
    public boolean updateNewReportOptions(ReportOptionEntity option) {
        // Column widths are only overwritten when the option carries them
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("columnList", option.getColumnList());
        mapParams.addValue("columnWidth", option.getColumnWidth());
        mapParams.addValue("userId", Long.valueOf((option.getUserId())));
        getLogger().debug("QUERY:: %s".formatted(
                (Objects.isNull(option.getColumnWidth()) ?
                        "UPDATE NewReportOptions SET COLUMNLIST = :columnList WHERE ID = :userId AND TYPE = 2 " :
                        "UPDATE NewReportOptions SET COLUMNLIST = :columnList, COLUMNWIDTH = :columnWidth WHERE ID = :userId AND TYPE = 2 ")));
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplate.update((Objects.isNull(option.getColumnWidth()) ?
                "UPDATE NewReportOptions SET COLUMNLIST = :columnList WHERE ID = :userId AND TYPE = 2 " :
                "UPDATE NewReportOptions SET COLUMNLIST = :columnList, COLUMNWIDTH = :columnWidth WHERE ID = :userId AND TYPE = 2 "), mapParams) > 0;
    }

    /**
     * Removes the single report layout for this user, and returns false when there was none to
     * delete.
     */
    public boolean delete(ReportOptionEntity option) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();

        mapParams.addValue("reportId", option.getReportId());
        mapParams.addValue("userId", Long.valueOf(option.getUserId()));

        var query = "DELETE FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        return jdbcTemplate.update(query, mapParams) > 0;
    }

    /**
     * Runs the same INSERT as save but without debug logging, with the user id boxed through
     * Long.valueOf.
     */
    @Override
    public boolean saveHeaders(ReportOptionEntity option) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        mapSqlParameterSource.addValue("userId", Long.valueOf(option.getUserId()));
        mapSqlParameterSource.addValue("reportId", option.getReportId());
        mapSqlParameterSource.addValue("columnOrder", option.getColumnOrder());
        mapSqlParameterSource.addValue("columnStatus", option.getColumnStatus());

        return 0 < jdbcTemplate.update("INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES (:userId, :reportId, :columnOrder, :columnStatus)", mapSqlParameterSource);
    }

    /**
     * Runs the same UPDATE as update but without debug logging. It returns false when no row
     * matches the report and user.
     */
    @Override
    public boolean updateHeaders(ReportOptionEntity option) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();

        mapSqlParameterSource.addValue("userId", Long.valueOf(option.getUserId()));
        mapSqlParameterSource.addValue("reportId", option.getReportId());
        mapSqlParameterSource.addValue("columnOrder", option.getColumnOrder());
        mapSqlParameterSource.addValue("columnStatus", option.getColumnStatus());

        return 0 < jdbcTemplate.update("UPDATE ReportOptions SET COLUMNORDER = :columnOrder, COLUMNSTATUS = :columnStatus WHERE REPORTID = :reportId AND USERID = :userId", mapSqlParameterSource);
    }


    /**
     * Maps every matching row but returns only the first, or null when none exists. WITH (NOLOCK)
     * makes SQL Server read without waiting on other transactions' locks.
     */
    @Override
    public ReportOptionEntity getByUserId(Integer userId, String reportId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        mapParams.addValue("reportId", reportId);

        var customerList = jdbcTemplate.query("SELECT ID, USERID, REPORTID, COLUMNORDER, COLUMNSTATUS FROM ReportOptions WITH (NOLOCK) WHERE USERID = :userId AND REPORTID = :reportId",mapParams,
                (resultSet, rowNum) -> ReportOptionEntity.builder()
                        .id(resultSet.getLong("ID"))
                        .userId(resultSet.getLong("USERID"))
                        .reportId(resultSet.getString("REPORTID"))
                        .columnOrder(resultSet.getString("COLUMNORDER"))
                        .columnStatus(resultSet.getString("COLUMNSTATUS"))
                        .build()
        );

        return customerList.stream().findFirst().orElse(null);
    }

    /**
     * Reads the user-level (TYPE 2) layout. COLUMNWIDTH is stored as JSON text and parsed by
     * Jackson into a generic Object such as a Map or List. A SQL NULL width stays null, so
     * updateNewReportOptions will later keep the stored width when it is written back unchanged.
     */
    @Override
    public ReportOptionEntity getByUserIdNewReportOptions(Integer userId) {
        ObjectMapper mapper = new ObjectMapper();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        var customerList = jdbcTemplate.query("SELECT ID, COLUMNLIST, COLUMNWIDTH FROM NewReportOptions WITH (NOLOCK) WHERE ID = :userId AND TYPE = 2 ", mapParams,
                (resultSet, rowNum) -> {
                    try {
                        return ReportOptionEntity.builder()
                                .columnList(resultSet.getString("COLUMNLIST"))
                                .columnWidth(resultSet.getObject("COLUMNWIDTH") == null  ? null : mapper.readValue(resultSet.getString("COLUMNWIDTH"), Object.class))
                                .userId(resultSet.getInt("ID")).build();
                    } catch (JsonProcessingException e) {
                        // A row whose COLUMNWIDTH text is not valid JSON is mapped to null here
                        // instead of failing the whole query.
                        return null;
                    }

                });

        return customerList.stream().findFirst().orElse(null);
    }

    /**
     * The entity's report id is matched against the URL column. queryForObject throws
     * EmptyResultDataAccessException when no row matches, and that is turned into a null result.
     */
    @Override
    public PageOptions getPageOptions(ReportColumnPropertyEntity entity, User user) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", user.getUserId());
        mapParams.addValue("pageId", entity.getReportId());
        try {
            return jdbcTemplate.queryForObject(
                    "SELECT top 1 * FROM PageOptions WHERE USERID=:userId AND URL=:pageId",
                    mapParams,
                    (rs, rowNum) -> PageOptions.builder()
                            .pageId(rs.getString("URL"))
                            .userId(rs.getInt("USERID"))
                            .fixLeft(rs.getInt("FIXLEFT"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Because the user's row sorts first, the returned userId shows which row was used. For user
     * 42 with only a default row, the result carries userId 0.
     */
    @Override
    public PageOptions getPageOptionsOrDefault(ReportColumnPropertyEntity entity, User user) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", user.getUserId());
        mapParams.addValue("pageId", entity.getReportId());
        try {
            // The user's own row wins over the default row stored under USERID 0
            return jdbcTemplate.queryForObject(
                    "SELECT top 1 * FROM PageOptions WHERE USERID IN (:userId, 0) AND URL=:pageId ORDER BY USERID DESC",
                    mapParams,
                    (rs, rowNum) -> PageOptions.builder()
                            .pageId(rs.getString("URL"))
                            .userId(rs.getInt("USERID"))
                            .fixLeft(rs.getInt("FIXLEFT"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Inserts unconditionally. updatePageOptions covers the case where a row already exists for
     * this user and page.
     */
    @Override
    public void savePageOptions(ReportColumnPropertyEntity entity, User user) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", user.getUserId());
        mapParams.addValue("pageId", entity.getReportId());
        mapParams.addValue("fixLeft", entity.getFixLeft());
        jdbcTemplate.update("INSERT INTO PageOptions(USERID, URL, FIXLEFT) VALUES(:userId, :pageId, :fixLeft)", mapParams);
    }

    /**
     * A fixLeft of 0 deletes the user's row instead of storing zero. For example, saving fixLeft 0
     * for page "X" removes the row, so a later getPageOptions returns null and
     * getPageOptionsOrDefault falls back to the USERID 0 row if one exists.
     */
    @Override
    public void updatePageOptions(ReportColumnPropertyEntity entity, User user) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", user.getUserId());
        mapParams.addValue("pageId", entity.getReportId());
        mapParams.addValue("fixLeft", entity.getFixLeft());
        if (entity.getFixLeft() != 0) {
            jdbcTemplate.update("UPDATE PageOptions SET FIXLEFT=:fixLeft WHERE USERID=:userId AND URL=:pageId", mapParams);
        } else {
            jdbcTemplate.update("DELETE PageOptions WHERE USERID=:userId AND URL=:pageId", mapParams);
        }
    }

    /**
     * Reads the company-level (TYPE 1) column list. Only COLUMNLIST is mapped, so the returned
     * entity carries no id. With companyId 0, only the default row can match.
     */
    @Override
    public ReportOptionEntity getByCompanyIdNewReportOptions(Integer companyId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);

        // Rows stored under ID 0 match as well as the company's own rows. ORDER BY ID DESC puts
        // the company's own row ahead of the ID 0 row, so findFirst prefers it.
        var customerList = jdbcTemplate.query("SELECT ID, COLUMNLIST FROM NewReportOptions WITH (NOLOCK) WHERE ID IN( :companyId ,0) AND TYPE = 1 ORDER BY ID DESC ",mapParams,
                (resultSet, rowNum) -> ReportOptionEntity.builder()
                        .columnList(resultSet.getString("COLUMNLIST"))
                        .build()
        );

        return customerList.stream().findFirst().orElse(null);
    }

    /**
     * Same lookup as the company version, but for TYPE 3 rows keyed by profile id; only COLUMNLIST
     * is filled in.
     */
    @Override
    public ReportOptionEntity getByProfileIdNewReportOptions(Integer profileId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("profileId", profileId);

        // Rows under ID 0 match as well as the profile's own rows. ORDER BY ID DESC puts the
        // profile's own row ahead of the ID 0 row, so it is the one used.
        var customerList = jdbcTemplate.query("SELECT ID, COLUMNLIST FROM NewReportOptions WITH (NOLOCK) WHERE ID IN( :profileId ,0) AND TYPE = 3 ORDER BY ID DESC ",mapParams,
                (resultSet, rowNum) -> ReportOptionEntity.builder()
                        .columnList(resultSet.getString("COLUMNLIST"))
                        .build()
        );

        return customerList.stream().findFirst().orElse(null);
    }


    /**
     * Builds a default layout and hands it to save, which inserts it. For size 3, columnOrder
     * becomes "[0, 1, 2]" and columnStatus is a JSON object mapping "0", "1" and "2" to true. A
     * size of 0 or below gives "[]" and "{}".
     */
    @Override
    public void createIfNotExist(Integer userId, String reportId, int size) {

        JSONObject visible = new JSONObject();

        var newOrder = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            newOrder.add(i);
            visible.put("" + i, true);
        }

        // Long.parseLong(userId.toString()) turns the Integer id into a long for the builder; a
        // null userId throws here, before any SQL runs.
        var reportOption = ReportOptionEntity.builder()
                .userId(Long.parseLong(userId.toString()))
                .reportId(reportId)
                .columnOrder(newOrder.toString())
                .columnStatus(visible.toString())
                .build();

        save(reportOption);
    }

    /**
     * TOP(1) limits the result to one row. queryForObject throws EmptyResultDataAccessException
     * when no row matches, and it is not caught here. The conversion of COLUMNSTATUS to JSONObject
     * is left to the template's single-column mapping.
     */
    @Override
    public JSONObject getColumnVisibility(Integer userId, String reportId) {
        var mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("reportId", reportId);

        return jdbcTemplate.queryForObject("SELECT TOP(1) COLUMNSTATUS FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId ", mapSqlParameterSource, JSONObject.class);
    }

    /**
     * Same query as getColumnVisibility, but it asks for COLUMNSTATUS as a JSONArray. The column
     * can therefore hold either a JSON object or a JSON array, depending on which client wrote it.
     */
    @Override
    public JSONArray getNuxtColumnVisibility(Integer userId, String reportId) {
        var mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("reportId", reportId);

        return jdbcTemplate.queryForObject("SELECT TOP(1) COLUMNSTATUS FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId ", mapSqlParameterSource, JSONArray.class);
    }

    /**
     * Expects COLUMNSTATUS to be a JSON object with a "headers" array. That array is pulled out
     * with org.json, serialized back to text, and read by Jackson into a list of Attribute. For
     * example, {"headers":[{...},{...}]} yields two Attributes, and the raw text is kept in
     * attributesAsStr. The returned list holds at most one entity because of TOP(1).
     */
    @Override
    public List<ReportMetaDataEntity> getColumnAttribute(Integer userId, String reportId) {
        var mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("reportId", reportId);

        final ObjectMapper mapper = new ObjectMapper();
        return jdbcTemplate.query("SELECT TOP(1) * FROM ReportOptions WHERE USERID = :userId AND REPORTID = :reportId ", mapSqlParameterSource, (rs, rowNum) -> {
            try {
                return ReportMetaDataEntity.builder()
                        .pageId(rs.getString("REPORTID"))
                        .attributesAsStr(rs.getString("COLUMNSTATUS"))
                        .attributes(
                                mapper.readerForListOf(Attribute.class).readValue(new JSONArray(
                                        new JSONObject(rs.getString("COLUMNSTATUS"))
                                                .get("headers").toString()).toString()))
                        .build();
            } catch (Exception e) {
                // Any parse failure is logged, at error level, only when debug logging is on. The
                // row then maps to null, so the list can contain a single null element rather than
                // being empty.
                if (getLogger().isDebugEnabled()) {
                    getLogger().error(String.format("Error occurred while parsing header with message: %s", e.getMessage()));
                }
            }
            return null;
        });
    }

    /**
     * Echoes the stored value on success and returns null when no Users row has this id. For
     * example, updateShowGraph(5, 1) returns 1 if user 5 exists.
     */
    @Override
    public Integer updateShowGraph(Integer userId, Integer showGraph){
        var mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);
        mapSqlParameterSource.addValue("showGraph", showGraph);

        boolean affectedRow = jdbcTemplate.update("UPDATE Users SET SHOWGRAPH=:showGraph WHERE USERID=:userId " ,mapSqlParameterSource) > 0;
        return affectedRow ? showGraph : null;
    }

    /**
     * Returns null both when no user matches, through the caught exception, and when SHOWGRAPH
     * itself is SQL NULL.
     */
    @Override
    public Integer getShowGraph(Integer userId){
        var mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", userId);

        try{
            return jdbcTemplate.queryForObject("SELECT SHOWGRAPH FROM Users WHERE USERID=:userId ", mapSqlParameterSource, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
