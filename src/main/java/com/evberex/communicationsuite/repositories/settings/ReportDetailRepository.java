/*
 * Looks up the DETAILFILTER text stored in ReportMetaData for a page and application, using the
 * NamedParameterJdbcTemplate given to the constructor.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.repositories.interfaces.settings.IReportDetailRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ReportDetailRepository implements IReportDetailRepository, LoggerSupport {
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @Override
    public String getDetailSet(String pageId, String application) {
        // The pattern %,name,% matches APPLICATION values that hold the name between commas; for
        // example, REP matches ,REP,SYS, but not REP,SYS. When several rows match, TOP 1 with
        // ORDER BY APPLICATION DESC picks the greatest APPLICATION text.
        String query = "SELECT TOP 1 DETAILFILTER FROM ReportMetaData WHERE PAGEID = :pageId AND APPLICATION LIKE :application ORDER BY APPLICATION DESC";

        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("pageId", pageId);
        sqlParam.addValue("application", "%," + application + ",%");
        // queryForObject throws EmptyResultDataAccessException when no row matches.
        return namedJdbcTemplate.queryForObject(query, sqlParam, String.class);
    }

    public ReportDetailRepository(final NamedParameterJdbcTemplate namedJdbcTemplate) {
        this.namedJdbcTemplate = namedJdbcTemplate;
    }
}
