/*
 * Loads the report metadata rows for a page that apply to the current login's application, and
 * parses each row's header definitions into Attribute objects. The application comes from the
 * request context. Each row's ATTRIBUTES JSON is kept as raw text and is also parsed through
 * org.json and Jackson into the attribute list.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.IReportMetaDataRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ReportMetaDataRepository implements IReportMetaDataRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    public ReportMetaDataRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    @Override
    public List<ReportMetaDataEntity> getReportMeta(String pageId) {
        final ObjectMapper mapper = new ObjectMapper();
        // Falls back to "cs" when the context has no login type.
        final String application = Objects.nonNull(ContextManager.get().getLoginType()) ? ContextManager.get().getLoginType(): "cs";

        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("pageId", pageId);
        // APPLICATION is matched with commas on both sides of the value. For "cs", a column
        // holding ',cs,admin,' matches, while 'cs,admin' or ',csx,' do not.
        param.addValue("application", "%," + application + ",%");

        try {
            return this.parameterJdbcTemplate.query("SELECT * FROM ReportMetaData WHERE PAGEID=:pageId AND APPLICATION LIKE :application", param, (rs, rowNum) -> {
                try {
                    // Only the "headers" array of the ATTRIBUTES object becomes the attribute
                    // list; any other keys survive only in attributesAsStr.
                    return ReportMetaDataEntity.builder()
                            .pageId(rs.getString("PAGEID"))
                            .attributesAsStr(rs.getString("ATTRIBUTES"))
                            .attributes(mapper.readerForListOf(Attribute.class).readValue(
                                    new JSONArray(new JSONObject(rs.getString("ATTRIBUTES")).get("headers").toString()).toString()))
                            .application(rs.getString("APPLICATION"))
                            .build();
                } catch (Exception e1) {
                    // A row whose JSON fails to parse becomes a null element in the returned list
                    // rather than being dropped, so callers may receive nulls. The error is logged
                    // only when debug logging is enabled.
                    if (getLogger().isDebugEnabled())
                        getLogger().error(String.format("Error occurred while parsing header with message: %s", e1.getMessage()));
                    return null;
                }
            });
        } catch (EmptyResultDataAccessException e) {
            if (getLogger().isDebugEnabled())
                getLogger().error(String.format("%s report meta data not found.", pageId));
            // Returns an immutable empty list.
            return Collections.emptyList();
        }
    }
}
