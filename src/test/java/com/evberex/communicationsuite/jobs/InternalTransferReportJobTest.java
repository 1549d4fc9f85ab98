/*
 * Checks which internal-call repository the factories choose for a pair of caller and callee
 * units. It also checks the batches that these repositories and the transfer repositories build,
 * by calling their private builders through reflection on the unwrapped proxy. Requests are built
 * per test from the signed-in user's company, and the SQL is compared after whitespace is
 * collapsed. Only one check queries the database, reading INFORMATION_SCHEMA to confirm that the
 * Internalcalls columns a query names exist.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferDetailsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.transfer.ICallTransferRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyCompanyRepository;
import com.evberex.communicationsuite.utilities.factory.report.InternalCallReportNuxtRepositoryFactory;
import com.evberex.communicationsuite.utilities.factory.report.InternalCallReportRepositoryFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Internal call and transfer reports. Both are SQL Server batches (DECLARE, #temp tables),
 * so the test checks the repository the units pick and the batches built from the request.
 */
class InternalTransferReportJobTest extends JobTestSupport {

    /**
     * Chooses the internal-call repository from the request's caller and callee units.
     */
    @Autowired
    private InternalCallReportRepositoryFactory factory;

    /**
     * Makes the same choice for nuxt requests; all 72 combinations are expected to give different
     * classes.
     */
    @Autowired
    private InternalCallReportNuxtRepositoryFactory nuxtFactory;

    @Autowired
    private ICallTransferRepository transferRepository;

    @Autowired
    private ICallTransferDetailsRepository transferDetailsRepository;

    private static String sql(Object repository, String method, Object request) {
        // Unwraps the proxy, invokes the named private builder with the request and collapses
        // whitespace so fragments match single-spaced.
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, request)).replaceAll("\\s+", " ");
    }

    @Test
    void internalCompanyToCompanyAndTransferListBatches() {
        User user = signIn("internaljob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setCallerUnit("Company");
        // The two units differ only in case, and the factory is expected to pick the
        // company-to-company repository either way.
        request.setCalleeUnit("COMPANY");
        // Start 10 and length 10 select the second page, rendered as DENSERANK BETWEEN 11 AND 20:
        // the first rank is start plus one, the last is start plus length.
        request.setStart(10);
        request.setLength(10);
        ReportResponse response = new ReportResponse();

        InternalCallReportRepository repository = factory.getRepository(request, response, ResourceBundle.getBundle("messages", Locale.ENGLISH), true);
        String internal = sql(repository, "reportBuilder", request);

        assertInstanceOf(InternalCallerCompanyCompanyRepository.class, AopTestUtils.getTargetObject(repository));
        // With no row set on the request, the batch is expected to declare a limit of 5.
        assertTrue(internal.startsWith("DECLARE @limit int = 5;"), internal);
        assertTrue(internal.contains("int.STARTDATETIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-07 23:59:59'"), internal);
        assertTrue(internal.contains("WHERE DENSERANK BETWEEN 11 AND 20"), internal);

        CallTransferReportRequest transfer = new CallTransferReportRequest();
        transfer.setDateStart("2026-12-01 00:00:00");
        transfer.setDateEnd("2026-12-07 23:59:59");
        transfer.setTimeType(-1);
        transfer.setCompanies(List.of(companyId));
        // With direction 1 only the oc. alias may carry the company filter; the asserted text
        // rules out ic. and ints. company filters.
        transfer.setDirection(1);
        transfer.setStart(0);
        transfer.setLength(10);
        transfer.setOrderColumnIndex(0);
        transfer.setOrderSortKeyword("asc");

        String transfers = sql(transferRepository, "transferCallsQueryBuilder", transfer);

        assertTrue(transfers.contains("oc.COMPANYID IN (" + companyId + ")"), transfers);
        assertTrue(transfers.contains(" ) counts "), transfers);
        assertFalse(transfers.contains("ic.COMPANYID") || transfers.contains("ints.COMPANYID"), transfers);
    }

    @Test
    void nuxtGridPageTwoSelectsTheNextRanksInEveryUnitPair() {
        User user = signIn("internalpaging", 1);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);
        // Accepts either form of the rank window, "BETWEEN a AND b" or "> a AND DENSERANK <= b";
        // group 2 holds the lower number and group 4 the upper.
        Pattern window = Pattern.compile("DENSERANK (BETWEEN|>) (\\d+) AND (DENSERANK <= )?(\\d+)");
        HashSet<String> checked = new HashSet<>();
        for (boolean isStarterMain : new boolean[]{true, false}) {
            for (String caller : List.of("company", "site", "department", "person", "title", "usertype")) {
                for (String callee : List.of("company", "site", "department", "person", "title", "usertype")) {
                    CallListReportNuxtRequest request = new CallListReportNuxtRequest();
                    request.setDateStart("2026-12-01 00:00:00");
                    request.setDateEnd("2026-12-07 23:59:59");
                    request.setTimeType(-1);
                    request.setCompanies(List.of(user.getCompanyId()));
                    request.setCallerUnit(caller);
                    request.setCalleeUnit(callee);
                    request.setPage(2);
                    request.setPerPage(10);

                    // The flag loop doubles the unit pairs, since isStarterMain is passed to the
                    // factory and may change which class it returns.
                    Object repository = nuxtFactory.getRepository(request, new StringBuilder(), bundle, isStarterMain);
                    String query = sql(repository, "reportBuilder", request);
                    Matcher ranks = window.matcher(query);
                    String name = AopTestUtils.getTargetObject(repository).getClass().getSimpleName();
                    checked.add(name);

                    assertTrue(ranks.find(), name + ": " + query);
                    // In the > form the lower bound is exclusive, so one is added: > 10 becomes
                    // 11, and both forms must read 11..20 for page 2 of 10.
                    long first = Long.parseLong(ranks.group(2)) + (ranks.group(1).equals(">") ? 1 : 0);
                    assertEquals("11..20", first + ".." + ranks.group(4), name);
                }
            }
        }
        // 2 starter flags times 6 caller units times 6 callee units gives 72; the set of class
        // names reaching 72 shows each combination gets its own repository.
        assertEquals(72, checked.size());
    }

    @Test
    void ratioFilterWithOnlyALowerBoundKeepsTheReportQuery() {
        User user = signIn("internalratio", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(user.getCompanyId()));
        request.setCallerUnit("company");
        request.setCalleeUnit("company");
        request.setStart(0);
        request.setLength(10);
        // A minimum ratio of 25 percent with no maximum must become the range 0.25 to 1.0 instead
        // of breaking the query.
        request.setValueFilters(List.of(ValueFilters.builder().id(3).min("25").max(null).build()));

        InternalCallReportRepository repository = factory.getRepository(request, new ReportResponse(), ResourceBundle.getBundle("messages", Locale.ENGLISH), true);
        String internal = sql(repository, "reportBuilder", request);

        assertTrue(internal.contains("(TOTALANSWEREDRATIO BETWEEN 0.25 AND 1.0)"), internal);
    }

    /** A transfer request for December's first week of the company, ten rows from the given start. */
    private static CallTransferReportRequest transferRequest(Integer companyId, int direction, int start) {
        // Order column 0 ascending and a length of 10 stay fixed, so tests differ only in company,
        // direction and start.
        CallTransferReportRequest transfer = new CallTransferReportRequest();
        transfer.setDateStart("2026-12-01 00:00:00");
        transfer.setDateEnd("2026-12-07 23:59:59");
        transfer.setTimeType(-1);
        transfer.setCompanies(List.of(companyId));
        transfer.setDirection(direction);
        transfer.setStart(start);
        transfer.setLength(10);
        transfer.setOrderColumnIndex(0);
        transfer.setOrderSortKeyword("asc");
        return transfer;
    }

    /** The columns of one SELECT list: its commas outside parentheses, plus one. */
    private static int columns(String selectList) {
        // Tracks parenthesis depth so commas inside function calls are not counted; "a, f(b, c),
        // d" gives 3.
        int depth = 0, count = 1;
        for (char c : selectList.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            count += c == ',' && depth == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    void transferListWithInternalCallsUnionsMatchingColumnsOfTheTables() {
        User user = signIn("transferinternal", 1);
        CallTransferReportRequest transfer = transferRequest(user.getCompanyId(), 1, 0);
        transfer.setShowInternalCalls(true);

        String query = sql(transferRepository, "transferCallsQueryBuilder", transfer);
        // Cuts out the SELECT list of each union branch, from its direction literal to its FROM,
        // so their column counts can be compared; a UNION needs the same count on both sides.
        String outgoing = query.substring(query.indexOf("SELECT 1 AS direction"), query.indexOf("FROM Outgoingcalls"));
        String internal = query.substring(query.indexOf("SELECT 12 AS direction"), query.indexOf("FROM Internalcalls"));

        assertEquals(columns(outgoing), columns(internal), internal);
        // Each ints. column the internal branch names must exist exactly once in Internalcalls,
        // compared in upper case.
        Matcher column = Pattern.compile("ints\\.(\\w+)").matcher(internal);
        while (column.find()) {
            assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = 'INTERNALCALLS' AND UPPER(COLUMN_NAME) = ?",
                    Integer.class, column.group(1).toUpperCase(Locale.ROOT)), column.group(1));
        }
        assertTrue(query.contains(") counts SELECT * FROM"), query); // the derived table feeding #REC is named
    }

    @Test
    void transferDetailsPageTwoKeepsThePatternAndStartsAfterPageOne() {
        User user = signIn("transferdetails", 1);
        CallTransferReportRequest transfer = transferRequest(user.getCompanyId(), 2, 10);
        // The asterisks in the pattern are expected to appear as % wildcards in a LIKE on USERS.
        transfer.setTransferPattern("*Sales*");

        // Start 10 is page two, which must select ROWNO 11 to 20 after the pattern filter,
        // following page one's rows 1 to 10.
        String query = sql(transferDetailsRepository, "transferCallsQueryBuilder", transfer);

        assertTrue(query.contains(") A WHERE USERS LIKE '%Sales%') B WHERE B.ROWNO > 10 AND B.ROWNO <= 20 "), query);
    }
}
