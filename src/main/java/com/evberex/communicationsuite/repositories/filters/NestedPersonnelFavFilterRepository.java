/*
 * Collects the distinct IDs of users with STATUS = 1 that match a personnel-list report request,
 * for use as a nested favourite filter. getList passes the request and page URL to filterBuilder,
 * runs the resulting single-column query with JdbcTemplate and wraps the IDs with filterType in a
 * NestedFavFilterEntity. filterBuilder adds a URL-specific clause and then the clauses from
 * PersonnelListFilterSelector.
 */
package com.evberex.communicationsuite.repositories.filters;

import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.filter.INestedFavFilterRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class NestedPersonnelFavFilterRepository implements INestedFavFilterRepository<PersonnelListReportRequest>, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private PersonnelListFilterSelector filterSelector;

    /**
     * This prefix already opens the WHERE clause, so every fragment appended later has to continue
     * it, starting with AND.
     */
    private static final StringBuilder SELECT_DISTINCT = new StringBuilder(" SELECT DISTINCT USERID FROM Users U WHERE U.STATUS = 1 ");
    private static final StringBuilder SUMMARY_WHERE_CLAUSE = new StringBuilder(" AND U.UPDATETYPE != 0 ");
    private static final StringBuilder USERS_WHERE_CLAUSE = new StringBuilder(" AND USERNAME != '' and USERNAME IS NOT NULL AND U.UPDATETYPE != 0 ");

    @Override
    public NestedFavFilterEntity getList(PersonnelListReportRequest request, String url, Integer filterType) {
        StringBuilder query = filterBuilder(request, url);
        List<Integer> userIds = jdbcTemplate.queryForList(query.toString(), Integer.class);
        return NestedFavFilterEntity.builder()
                .userId(userIds)
                .filterType(filterType)
                .build();
    }

    public StringBuilder filterBuilder(PersonnelListReportRequest request, String url) {
        StringBuilder query = new StringBuilder();
        query.append(SELECT_DISTINCT);

        // String.matches must match the whole URL, so the trailing .* turns each pattern into a
        // prefix test; for example settings/personnel/summary/list gets the summary clause.
        // hasLength rejects null or empty URLs, which get neither clause.
        if (StringUtils.hasLength(url) && url.matches("^settings/personnel/summary.*")) {
            query.append(SUMMARY_WHERE_CLAUSE);
        } else if (StringUtils.hasLength(url) && url.matches("^settings/personnel/users.*")) {
            // The users page also drops rows whose USERNAME is empty or NULL.
            query.append(USERS_WHERE_CLAUSE);
        }

        // Selector clauses always come last, after any URL clause.
        query.append(filterSelector.getClauseString(request));
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY :: %s", query));
        }

        return query;
    }

    /**
     * Spring injects the JdbcTemplate that runs the query and the selector that supplies the
     * request's clauses.
     */
    public NestedPersonnelFavFilterRepository(final JdbcTemplate jdbcTemplate,
                                              final PersonnelListFilterSelector filterSelector) {
        this.jdbcTemplate = jdbcTemplate;
        this.filterSelector = filterSelector;
    }
}
