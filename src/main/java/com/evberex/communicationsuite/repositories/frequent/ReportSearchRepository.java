/*
 * Looks up report search results for a user in a SQL Server database. search calls the QuickSearch
 * stored procedure when any of its three search strings has text, and otherwise falls back to
 * getDefaultSearch. getDefaultSearch ranks the user's most opened favourite reports of the last
 * month, and its list is cached per user in a Guava-backed cache. Two empty methods exist only to
 * carry cache eviction annotations for that cache. getGlobalReports combines two JSON-based
 * queries on FavouriteReport to list the shared reports that the user's organization permissions
 * allow, minus those barred by profile.
 */
package com.evberex.communicationsuite.repositories.frequent;

import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. Its three collaborators are given once through the
 * constructor and not reassigned, so calls share no per-call state.
 */
@Repository
public class ReportSearchRepository implements IReportSearchRepository, LoggerSupport {

    /**
     * Used for the single-value property query, and as the DataSource source for the per-call
     * template in search.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the user's organization permissions as a map of key to ID lists, which
     * getGlobalReports walks.
     */
    private OrgPermissionGrantorService reportHelperService;

    /**
     * Used by every query that binds :name placeholders.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    @Override
    /**
     * Its loads the search data
     * @param searchRequest
     * @param user
     * @param readRight
     * @param searchFor
     * @return List<SearchResponse>
     */
    public List<SearchResponse> search(final SearchRequest searchRequest, final User user, final Integer readRight, final Integer searchFor) {
        // && binds tighter than ||, so the procedure runs when at least one of the three strings
        // is non-null and non-empty. For example null, "" and "abc" take this branch, while null,
        // "" and "" fall through to the cached default list.
        if (!Objects.isNull(searchRequest.getSearchString1()) && !searchRequest.getSearchString1().isEmpty() || !Objects.isNull(searchRequest.getSearchString2()) && !searchRequest.getSearchString2().isEmpty()
                || !Objects.isNull(searchRequest.getSearchString3()) && !searchRequest.getSearchString3().isEmpty()) {
            Map<String, Object> inParamMap = new HashMap<>();
            inParamMap.put("searchString1", searchRequest.getSearchString1());
            inParamMap.put("searchString2", searchRequest.getSearchString2());
            inParamMap.put("searchString3", searchRequest.getSearchString3());
            inParamMap.put("userId", user.getUserId());
            inParamMap.put("userReadRight", readRight);
            // The same read right is bound to both the user and the site read-right parameters of
            // the procedure.
            inParamMap.put("siteReadRight", readRight);
            inParamMap.put("searchIn", searchRequest.getSearchIn());
            inParamMap.put("searchFor", searchFor);
            SqlParameterSource in = new MapSqlParameterSource(inParamMap);
            getLogger().debug("DB PROCEDURE:: QuickSearch");
            getLogger().debug(getParameterString((MapSqlParameterSource) in));
            List<SearchResponse> searchResponses = new ArrayList<>();
            // A fresh template on the same DataSource lets the row cap below apply to this call
            // alone.
            JdbcTemplate searchTemplate = new JdbcTemplate(jdbcTemplate.getDataSource());
            try {
                // maxRows makes the driver stop after pagination rows, so the procedure result is
                // trimmed to the page size.
                searchTemplate.setMaxRows(searchRequest.getPagination());
                SimpleJdbcCall simpleJdbcCall = new SimpleJdbcCall(searchTemplate).withProcedureName("QuickSearch").
                        returningResultSet("searchResult", (rs, rowNum) -> {
                            SearchResponse searchResponse = new SearchResponse();
                            searchResponse.setType(Objects.nonNull(rs.getInt("Type")) ? String.valueOf(rs.getInt("Type")) : "");
                            searchResponse.setText(Objects.nonNull(rs.getString("Col1")) ? rs.getString("Col1") : "");
                            searchResponse.setText1(Objects.nonNull(rs.getString("Col2")) ? rs.getString("Col2") : "");
                            // Dots become slashes and a leading slash is added if missing, so
                            // "report.view" gives "/report/view" and "/report.view" also gives
                            // "/report/view". A null url gives an empty string.
                            searchResponse.setUrl(Objects.nonNull(rs.getString("url")) ? rs.getString("url").startsWith("/") ?
                                            rs.getString("url").trim().replace(".", "/") :
                                            "/".concat(rs.getString("url").trim().replace(".", "/"))
                                    : "");
                            searchResponse.setSrc(Objects.nonNull(rs.getString("src")) ? rs.getString("src") : "");
                            return searchResponse;
                        });
                Map<String, Object> out = simpleJdbcCall.execute(in);
                // If the procedure throws an UncategorizedSQLException, the catch only logs it,
                // and the empty list created above is returned.
                searchResponses = (List<SearchResponse>) out.get("searchResult");
            } catch (UncategorizedSQLException uncategorizedSQLException) {
                getLogger().info("Error in DB PROCEDURE:: QuickSearch : " + uncategorizedSQLException.getMessage());
            } finally {
                // -1 restores the template's default of no row limit. The cap is set on a
                // template local to this call, so the shared JdbcTemplate is never changed.
                searchTemplate.setMaxRows(-1);
            }
            return searchResponses;
        }
        return getDefaultSearch(user.getUserId(), searchRequest.getPagination());
    }

    /**
     * The result is cached in frequestSearch under the key userId_<id>, built from userId alone.
     */
    @Override
    @Cacheable(value = "frequestSearch", key = "'userId_' + #userId", cacheManager = "Guava24HourCacheManager")

    public List<SearchResponse> getDefaultSearch(Integer userId, Integer pagination) {
        MapSqlParameterSource params = new MapSqlParameterSource();

        params.addValue("userId", userId);
        params.addValue("pagination", pagination);
        // Counts the user's log entries from the last month whose URL contains report.favourite
        // and whose URL_PARAM is "id=" followed by digits. The number after "id=" is taken as the
        // report ID: "id=42" has length 5, so SUBSTRING from position 4 for 2 characters yields
        // 42. Reports used in comparison reports, executive summary rows or dashboard items are
        // dropped, and so are deleted ones. The rest are ranked by count, highest first, and rows
        // 1 to pagination are kept.
        String query = "SELECT * " +
                "FROM (SELECT ROW_NUMBER() OVER (ORDER BY count DESC) AS row, tb.*, fr.NAME AS name, fr.URL AS url, fr.ID AS ID " +
                "FROM ( " +
                "SELECT CAST(SUBSTRING(URL_PARAM, 4, LEN(URL_PARAM) - 3) AS BIGINT) AS URL_PARAM, COUNT(*) AS count " +
                "FROM NewReportingLogs " +
                "WHERE USERID = :userId " +
                " AND  PATINDEX('id=[0-9]%', URL_PARAM) = 1 " +
                " AND ISNUMERIC(SUBSTRING(URL_PARAM, 4, LEN(URL_PARAM) - 3)) = 1 " +
                " AND URL LIKE '%report.favourite%' collate Latin1_General_CI_AI " +
                " AND LOGDATE > DATEADD(MONTH, -1, GETDATE()) " +
                "GROUP BY URL_PARAM) tb " +
                " INNER JOIN FavouriteReport fr on fr.ID = URL_PARAM " +
                "WHERE NOT EXISTS (SELECT 1 FROM ComparisonReportContents cr WHERE cr.FAVOURITEREPORTID = fr.ID) " +
                "AND NOT EXISTS (SELECT 1 FROM ExecutiveSummaryRows es WHERE es.FAVOURITEREPORTID = fr.ID) " +
                "AND NOT EXISTS (SELECT 1 FROM CustomDashboardItem cd WHERE cd.FAVOURITEREPORTID = fr.ID) " +
                "AND DELETEUSERID IS NULL " +
                ") tb2 " +
                "WHERE row BETWEEN 1 AND :pagination";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.query(query, params, (resultSet, rowNum) -> {

            // Each row becomes a type "1" response with the trimmed name and an empty second text.
            // The url gets slashes for dots, a leading slash if needed and the report ID appended,
            // so "report.favourite" with ID 42 gives "/report/favourite/42".
            return SearchResponse.builder().text(Objects.nonNull(resultSet.getString("name")) ? resultSet.getString("name").trim() : "")
                    .text1("")
                    .type("1")
                    .url(Objects.nonNull(resultSet.getString("url")) ? resultSet.getString("url").startsWith("/") ?
                            resultSet.getString("url").trim().replace(".", "/").concat("/").concat(Objects.nonNull(resultSet.getString("id")) ? resultSet.getString("id").trim() : "") :
                            "/".concat(resultSet.getString("url").trim().replace(".", "/")).concat("/").concat(Objects.nonNull(resultSet.getString("id")) ? resultSet.getString("id").trim() : "")
                            : "")
                    .build();
        });
    }

    /**
     * The body is empty; the annotation alone removes this user's cached default search list.
     */
    @Override
    @CacheEvict(value = "frequestSearch", key = "'userId_' + #userId", cacheManager = "Guava24HourCacheManager")
    public void deleteUserFrequentSearchCacheValues(Integer userId) {

    }

    /**
     * The annotation alone clears every entry of the frequestSearch cache.
     */
    @Override
    @CacheEvict(value = "frequestSearch", allEntries = true, cacheManager = "Guava24HourCacheManager")
    public void deleteAllFrequentSearchCacheValues() {

    }


    @Override
    public Integer getMaxLocalTelLength() {

        // queryForObject expects exactly one row, so a missing or repeated TelnoLocalMaxLen
        // property makes it throw. The single value is converted to Integer.
        final String query = "SELECT PVALUE FROM Properties WHERE PKEY = 'TelnoLocalMaxLen'";
        getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query, Integer.class);
    }


    /**
     * Returns the IDs of global favourite reports that the user's organization permissions allow,
     * minus those the profile query returns, without repeats.
     */
    private List<Integer> getGlobalReports(User user) {

        MapSqlParameterSource params = new MapSqlParameterSource();
        List<Integer> organizationGlobals = new ArrayList<>();
        List<Integer> unauthorizedByProfile = new ArrayList<>();
        params.addValue("userId", user.getUserId());
        // The % wildcards let the profile query test with NOT LIKE whether the ID appears in a
        // report's bracket-stripped profile list.
        params.addValue("profileId", "%".concat(user.getProfileId().toString()).concat("%"));
        Map<String, List<Integer>> organization = reportHelperService.getUserOrgPermissionByPagId(user, "frequent.search", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (String key : organization.keySet()) {
            for (Integer value : organization.get(key)) {
                // params is reused: key and value are overwritten for each permission entry before
                // both queries run, while userId and profileId stay fixed.
                params.addValue("key", key);
                params.addValue("value", value);
                organizationGlobals.addAll(authorizedOrganizationReports(params));
                unauthorizedByProfile.addAll(unauthorizedReportsByProfileId(params));
            }
        }
        // Removal runs only after every entry has been gathered. Because i is an Integer, remove
        // works by value and takes out one matching element per call.
        for (Integer i : unauthorizedByProfile) {
            organizationGlobals.remove(i);
        }
        // distinct drops repeats that arise when one report matches several permission entries.
        return organizationGlobals.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Finds undeleted global reports whose last editor, or creator if never edited, is not this
     * user, and whose VIEWAUTHORISATION JSON holds an array under :key containing :value. For
     * example {"site":[3,7]} matches key site with value 7. The IDs pass through a table variable
     * before being selected.
     */
    private List<Integer> authorizedOrganizationReports(MapSqlParameterSource params) {
        StringBuilder sb = new StringBuilder();
        sb.append(" DECLARE @temp_global_fav TABLE(ID int); ");
        sb.append("INSERT INTO @temp_global_fav(ID) (SELECT ID FROM (SELECT ID,  CAST(VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION FROM FavouriteReport ");
        sb.append("WHERE GLOBALREPORT = 1 AND (SELECT COALESCE(EDITUSERID, ADDUSERID)) != :userId AND VIEWAUTHORISATION IS NOT NULL AND DELETEUSERID IS NULL");
        sb.append(" AND ISJSON(cast(VIEWAUTHORISATION AS NVARCHAR(MAX))) > 0) r CROSS APPLY OPENJSON(JSON_QUERY(CAST (VIEWAUTHORISATION AS NVARCHAR(MAX)), '$')) ");
        sb.append("AS X CROSS APPLY OPENJSON(X.[value], '$') AS Y WHERE (X.[key] = :key AND Y.[value] = :value)) ");
        sb.append("SELECT * FROM @temp_global_fav");

        getLogger().debug("QUERY:: " + sb);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.queryForList(sb.toString(), params, Integer.class);
    }

    /**
     * Finds the same kind of global report when its "profile" entry, with brackets stripped, does
     * not contain the profile ID and its :key list, split on commas, holds :value. For example
     * {"profile":[5],"site":[3,7]} with profile 2, key site and value 7 returns that report's ID.
     */
    private List<Integer> unauthorizedReportsByProfileId(MapSqlParameterSource params) {
        StringBuilder sb = new StringBuilder();
        sb.append("WITH cte AS ( SELECT * FROM (SELECT ID,  CAST(VIEWAUTHORISATION AS NVARCHAR(MAX)) VIEWAUTHORISATION FROM FavouriteReport WHERE GLOBALREPORT = 1");
        sb.append(" AND (SELECT COALESCE(EDITUSERID, ADDUSERID)) != :userId AND VIEWAUTHORISATION IS NOT NULL AND DELETEUSERID IS NULL AND ");
        sb.append("ISJSON(cast(VIEWAUTHORISATION AS NVARCHAR(MAX))) > 0) r CROSS APPLY OPENJSON(CAST(r.VIEWAUTHORISATION AS NVARCHAR(MAX)), '$')), ");
        sb.append("list AS (SELECT ID, REPLACE(REPLACE([value], '[', ''), ']', '') AS [value] FROM cte ");
        sb.append("WHERE ID IN (SELECT ID FROM cte WHERE [key] = 'profile' AND REPLACE(REPLACE([value], '[', ''), ']', '') NOT LIKE :profileId) AND [key] = :key) ");
        sb.append("SELECT ID FROM list CROSS APPLY STRING_SPLIT(list.[value], ',') s WHERE s.value = :value");
        getLogger().debug("QUERY:: " + sb);
        getLogger().debug(getParameterString(params));
        return parameterJdbcTemplate.queryForList(sb.toString(), params, Integer.class);
    }

    /**
     * The templates and the service are stored as given.
     */
    public ReportSearchRepository(final JdbcTemplate jdbcTemplate, final OrgPermissionGrantorService reportHelperService, final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.reportHelperService = reportHelperService;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
