/*
 * Runs the search controller over a ReportSearchService whose repository is the QuickSearch class
 * below. QuickSearch records what the service passes in and returns fixed rows, while the local
 * number length still comes from the Properties table. Each test first sets TelnoLocalMaxLen to 9.
 * It then checks the mapped request, the rights and mode handed over, and how phone numbers in
 * text1 are padded, masked and sorted in the response.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.frequent.SearchController;
import com.evberex.communicationsuite.models.frequent.SearchRequest;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.frequent.ReportSearchService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Frequent search. The search itself is the QuickSearch procedure (and the default search a
 * query with COLLATE), which only SQL Server runs; here the procedure's rows are
 * given, and the test follows what the service sends to it and makes of its rows: phone numbers
 * masked without phonebook rights, padded to TelnoLocalMaxLen, rows grouped by type and sorted.
 */
class FrequentSearchJobTest extends JobTestSupport {

    @Autowired
    private IReportSearchRepository reportSearchRepository;

    /**
     * Reads the profile's grants for the service under test.
     */
    @Autowired
    private IPermissionsRepository permissionsRepository;

    @Test
    void searchesMasksAndGroupsTheRows() {
        signIn("frequentSearcher", 501);
        // Read level 3 on frequent.search is what the service passes on as readRight.
        grant(501, "frequent.search", 3, 0);
        // Phonebook level 1 is low enough that numbers come back masked.
        grant(501, "phonebook", 1, 0);
        // Deleting first leaves exactly one TelnoLocalMaxLen row after the insert.
        jdbcTemplate.update("DELETE FROM Properties WHERE PKEY = 'TelnoLocalMaxLen'");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) VALUES ('TelnoLocalMaxLen', '9')");
        QuickSearch quickSearch = new QuickSearch(List.of(
                row("4", "Cem Kaya", "+90 (212) 5551234"),
                row("1", "Monthly calls", ""),
                row("4", "Çağla Demir", "+90 (0) 123456789")));
        // Built by hand rather than injected, so the service gets QuickSearch as its repository.
        SearchController controller = new SearchController(new ReportSearchService(quickSearch, permissionsRepository));
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("searchstr1", "555*");
        form.add("searchfor", "1");
        form.add("row_count", "25");

        List<SearchResponse> found = controller.search(form).getBody();

        // The * wildcard reaches the repository as %.
        assertEquals("555%", quickSearch.request.getSearchString1());
        assertEquals(25, quickSearch.request.getPagination());
        assertEquals(List.of(3, 1), List.of(quickSearch.readRight, quickSearch.searchFor));
        // Type 1 rows come first, then type 4 rows by text; the name starting with Ç is expected
        // before the one starting with Ce, which plain String order would reverse.
        assertThat(found).extracting(SearchResponse::getText).containsExactly("Monthly calls", "Çağla Demir", "Cem Kaya");
        // With length 9, 5551234 is left-padded to 005551234 and its last four digits masked. The
        // (0) group is dropped from the second number, whose nine digits need no padding, and
        // empty text stays empty.
        assertThat(found).extracting(SearchResponse::getText1).containsExactly("", "+90 12345****", "+90 (212) 00555****");
    }

    private static SearchResponse row(String type, String text, String text1) {
        return SearchResponse.builder().type(type).text(text).text1(text1).url("/report/favourite").build();
    }

    /** The rows QuickSearch returns; TelnoLocalMaxLen is read by the project's repository. */
    private class QuickSearch implements IReportSearchRepository {
        private final List<SearchResponse> rows;
        /**
         * request, readRight and searchFor hold the arguments of the last search call for the
         * assertions.
         */
        private SearchRequest request;
        private Integer readRight;
        private Integer searchFor;

        QuickSearch(List<SearchResponse> rows) {
            this.rows = rows;
        }

        @Override
        public List<SearchResponse> search(SearchRequest request, User user, Integer readRight, Integer searchFor) {
            this.request = request;
            this.readRight = readRight;
            this.searchFor = searchFor;
            // Returns a fresh copy on each call, so the service can reorder or change the list
            // without touching the given rows.
            return new ArrayList<>(rows);
        }

        @Override
        public List<SearchResponse> getDefaultSearch(Integer userId, Integer pagination) {
            // Any call to the default search fails the test, since both tests here pass a search
            // string.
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
            // Delegates to the injected repository, which reads TelnoLocalMaxLen from Properties;
            // using the outer field is why this class is not static.
            return reportSearchRepository.getMaxLocalTelLength();
        }
    }

    @Test
    void formatsANumberWhoseCountryCodeHasNoPlusSign() {
        signIn("zeroCountrySearcher", 502);
        grant(502, "frequent.search", 3, 0);
        // Phonebook level 6 leaves the number unmasked, so only its formatting is checked.
        grant(502, "phonebook", 6, 0);
        jdbcTemplate.update("DELETE FROM Properties WHERE PKEY = 'TelnoLocalMaxLen'");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) VALUES ('TelnoLocalMaxLen', '9')");
        QuickSearch quickSearch = new QuickSearch(List.of(row("4", "Reception", "0 (0) 5551234")));
        SearchController controller = new SearchController(new ReportSearchService(quickSearch, permissionsRepository));
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("searchstr1", "Reception");
        form.add("searchfor", "1");
        form.add("row_count", "25");

        List<SearchResponse> found = controller.search(form).getBody();

        // The country code 0 and the (0) group are both dropped, leaving a leading space before
        // 5551234 padded to nine digits.
        assertThat(found).extracting(SearchResponse::getText1).containsExactly(" 005551234");
    }
}
