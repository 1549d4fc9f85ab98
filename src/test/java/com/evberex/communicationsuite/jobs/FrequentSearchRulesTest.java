/*
 * Tests the request rules of frequent search at three depths. The first is the form mapper alone.
 * The second is the service with the Captured repository, which records the search mode, returns
 * fixed rows and gives a local number length of 7. The third is the real ReportSearchRepository
 * for the default search. form() builds the multi-value map that the mapper and service read,
 * leaving out any key whose argument is null.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.frequent.ReportSearchRepository;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.filters.OrgPermissionGrantorService;
import com.evberex.communicationsuite.services.frequent.ReportSearchService;
import com.evberex.communicationsuite.utilities.mapper.SearchRequestMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Rules of the frequent search request: the wildcards and quotes of the search strings, the row
 * count, when the number search mode (2) is asked of QuickSearch, and who sees phone numbers
 * unmasked.
 */
class FrequentSearchRulesTest extends JobTestSupport {

    @Autowired
    private IPermissionsRepository permissionsRepository;

    @Test
    void mapsWildcardsQuotesAndRowCount() {
        // Arguments are searchstr1, searchstr2, searchstr3, searchfor and row_count.
        SearchRequest request = new SearchRequestMapper().map(form("ab*c?[d]", "\"Smith", "\"Ann Lee\"", "[1]", "30"));
        SearchRequest defaults = new SearchRequestMapper().map(new LinkedMultiValueMap<>());

        // * becomes %, ? becomes _ and brackets are removed; an unclosed leading quote is dropped
        // and the text wrapped in %, while a string quoted at both ends is kept as it is.
        assertEquals(List.of("ab%c_d", "%Smith%", "\"Ann Lee\""),
                List.of(request.getSearchString1(), request.getSearchString2(), request.getSearchString3()));
        // searchfor [1] is read as searchIn 1, without its brackets.
        assertEquals(List.of(1, 30), List.of(request.getSearchIn(), request.getPagination()));
        // An empty form gives an empty first string, searchIn 0 and a row count of 10.
        assertEquals(List.of("", 0, 10), List.of(defaults.getSearchString1(), defaults.getSearchIn(), defaults.getPagination()));
    }

    @Test
    void asksForTheNumberSearchOnlyWhenAllStringsAreNumbersInSearchOne() {
        signIn("searchModes", 511);
        // Captured keeps only the mode of the last call, so it is read after each search.
        Captured captured = new Captured(List.of());
        ReportSearchService service = new ReportSearchService(captured, permissionsRepository);

        // All three strings are digits, the third with a % wildcard, and searchfor is 1.
        service.search(form("5551234", "212", "90%", "1", null));
        int numbers = captured.searchFor;
        service.search(form("5551234", "212", "Ankara", "1", null));
        int oneText = captured.searchFor;
        service.search(form("5551234", "212", "90", "2", null));
        int otherSearch = captured.searchFor;

        // Mode 2 comes only from the first call; a text string, or searchfor 2, each give mode 1.
        assertEquals(List.of(2, 1, 1), List.of(numbers, oneText, otherSearch));
    }

    @Test
    void companyPhonebookReadersSeeWholeNumbers() {
        signIn("searchCompanyReader", 512);
        // Phonebook level 5 is enough to see the number whole, where level 1 in the masking test
        // masked it.
        grant(512, "phonebook", 5, 0);
        SearchResponse phone = SearchResponse.builder().type("4").text("Cem Kaya").text1("+90 (212) 5551234").build();

        List<SearchResponse> found = new ReportSearchService(new Captured(List.of(phone)), permissionsRepository)
                .search(form("Cem", null, null, "0", null));

        // Seven local digits match Captured's length of 7, so the number is not padded either.
        assertEquals("+90 (212) 5551234", found.get(0).getText1());
    }

    /**
     * Keys whose argument is null are left out of the form entirely, which is how defaults and
     * missing strings are tested; searchfor is always added.
     */
    private static LinkedMultiValueMap<String, String> form(String s1, String s2, String s3, String searchFor, String rowCount) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        if (s1 != null) form.add("searchstr1", s1);
        if (s2 != null) form.add("searchstr2", s2);
        if (s3 != null) form.add("searchstr3", s3);
        form.add("searchfor", searchFor);
        if (rowCount != null) form.add("row_count", rowCount);
        return form;
    }

    /** Stands for the QuickSearch procedure (SQL Server only): records the mode, returns given rows. */
    private static class Captured implements IReportSearchRepository {
        private final List<SearchResponse> rows;
        /**
         * Mode passed by the last search call.
         */
        private Integer searchFor;

        Captured(List<SearchResponse> rows) {
            this.rows = rows;
        }

        @Override
        public List<SearchResponse> search(SearchRequest request, User user, Integer readRight, Integer searchFor) {
            this.searchFor = searchFor;
            return new ArrayList<>(rows);
        }

        @Override
        public List<SearchResponse> getDefaultSearch(Integer userId, Integer pagination) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteUserFrequentSearchCacheValues(Integer id) {
        }

        @Override
        public void deleteAllFrequentSearchCacheValues() {
        }

        @Override
        public Integer getMaxLocalTelLength() {
            // Fixed length of 7, so the Properties table is not read.
            return 7;
        }
    }

    @Autowired
    private OrgPermissionGrantorService orgPermissionGrantorService;

    @Test
    void withoutSearchStringsListsTheFavouriteReportsOpenedByIdLastMonth() {
        User user = signIn("searchDefault", 513);
        jdbcTemplate.update("DELETE FROM Properties WHERE PKEY = 'TelnoLocalMaxLen'");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) VALUES ('TelnoLocalMaxLen', '9')");
        // Only URL and NAME are set; this URL uses a dot, where the logged URL and the returned
        // one use slashes.
        jdbcTemplate.update("INSERT INTO FavouriteReport (URL, NAME) VALUES ('report.favourite', 'Monthly calls')");
        Integer reportId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM FavouriteReport", Integer.class);
        // A log entry by this user for the favourite's id, dated now so it falls within the last
        // month that the default search covers.
        jdbcTemplate.update("INSERT INTO NewReportingLogs (USERID, URL, URL_PARAM, LOGDATE) VALUES (?, '/report.favourite', ?, CURRENT_TIMESTAMP)",
                user.getUserId(), "id=" + reportId);
        // H2 has no COLLATE clause: the default search runs on the stand-in without it
        NamedParameterJdbcTemplate withoutCollate = new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public <T> List<T> query(String sql, SqlParameterSource params, RowMapper<T> rowMapper) {
                return super.query(sql.replace(" collate Latin1_General_CI_AI", ""), params, rowMapper);
            }
        };
        // The real repository, given the collate-stripping template as its named-parameter
        // template.
        ReportSearchRepository repository = new ReportSearchRepository(jdbcTemplate, orgPermissionGrantorService, withoutCollate);

        // No search strings are sent, so the service takes the default search path.
        List<SearchResponse> found = new ReportSearchService(repository, permissionsRepository).search(form(null, null, null, "0", "10"));

        // One result: the favourite's name, with a url built from the logged path and the report
        // id.
        assertEquals(List.of("Monthly calls /report/favourite/" + reportId), found.stream().map(r -> r.getText() + " " + r.getUrl()).toList());
    }
}
