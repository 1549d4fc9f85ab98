/*
 * Builds report requests in memory, with no Spring context, and checks the SQL text produced from
 * them by FilterSelector, CallListFilterSelectorNuxt, the two call transfer filters and
 * CurrentUsageReportFilter. It also checks ReportHelper's date presets, internal-call gate, top
 * and paging rules, and value parsers. request() and nuxtRequest() supply a fixed one-week window,
 * and flat() collapses whitespace so that asserts can look for SQL fragments, passing the
 * flattened SQL as the failure message. Several tests give the two call list selectors the same
 * inputs and expect the same fragments from both. Only the negated value filter test touches the
 * ContextManager context, and it clears it again in finally.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.filters.reports.CallTransferFilter;
import com.evberex.communicationsuite.models.filters.reports.CallTransferNuxtFilterSelector;
import com.evberex.communicationsuite.models.filters.reports.CurrentUsageReportFilter;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallTransferReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CurrentUsageReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the call report jobs (19 to 24) rest on: the where-clause builders FilterSelector and
 * CallListFilterSelectorNuxt, and ReportHelper's date ranges, internal-call gate and top/paging.
 */
class ReportWhereClauseRulesTest {

    /**
     * A fixed one-week window in December with timeType -1; tests that need a time window set
     * their own timeType and bounds.
     */
    private static CallListReportRequest request() {
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        return request;
    }

    /**
     * String.valueOf accepts the StringBuilder clauses, and collapsing every run of whitespace to
     * one space lets asserts match SQL written across several lines.
     */
    private static String flat(Object sql) {
        return String.valueOf(sql).replaceAll("\\s+", " ");
    }

    // ---- FilterSelector ----

    @Test
    void dateAndOrganizationFiltersGoToEachCallTableWithItsAlias() {
        CallListReportRequest request = request();
        request.setCompanies(List.of(4, 5));
        request.setUsers(List.of(9));

        // One call builds the where clause of each call table, each with its own alias: ic for
        // getIncoming, oc for getOutgoing, ints for getInternalStarter and inte for
        // getInternalEnd.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        String incoming = flat(clauses.getIncoming());
        // The clause carries its own leading space and WHERE, and the date range comes first.
        assertTrue(incoming.startsWith(" WHERE (ic.STARTDATETIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-07 23:59:59')"), incoming);
        assertTrue(incoming.contains("ic.COMPANYID IN (4,5)") && incoming.contains("ic.USERID IN (9)"), incoming);
        assertTrue(flat(clauses.getOutgoing()).contains("oc.COMPANYID IN (4,5)"));
        String starter = flat(clauses.getInternalStarter());
        // On internal calls, the starter side filters on the STARTER columns and the other end on
        // the END columns.
        assertTrue(starter.contains("ints.STARTERCOMPANYID IN (4,5)") && starter.contains("ints.STARTERUSERID IN (9)"), starter);
        assertTrue(flat(clauses.getInternalEnd()).contains("inte.ENDCOMPANYID IN (4,5)"));
        // This flag is set here, where companies and users are given, while the empty request
        // below leaves it false.
        assertTrue(clauses.getHideCallCount());
    }

    @Test
    void requestWithoutFiltersLeavesEmptyExternalAndNoInternalClauses() {
        CallListReportRequest request = new CallListReportRequest();

        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        // With nothing set, the external clauses are empty, the internal starter is null rather
        // than empty, and the callback status is a single space, so code reading them meets three
        // different empty forms.
        assertEquals("", clauses.getIncoming().toString());
        assertEquals("", clauses.getOutgoing().toString());
        assertNull(clauses.getInternalStarter());
        assertEquals(" ", clauses.getWaitingForCallbackStatus().toString());
        assertFalse(clauses.getHideCallCount());
    }

    @Test
    void customTimeWindowAcrossMidnightIsSplitAndUsesTheTablesDateColumn() {
        CallListReportRequest request = request();
        request.setTimeType(0);
        request.setTimeStartHour(22);
        request.setTimeStartMinute(0);
        request.setTimeStartSecond(0);
        request.setTimeEndHour(6);
        request.setTimeEndMinute(30);
        request.setTimeEndSecond(0);

        // A start of 22:00 after an end of 06:30 means the window crosses midnight, so it is split
        // into two BETWEENs joined by OR inside one group.
        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());
        String callback = flat(FilterSelector.waitingForCallback(request));

        assertTrue(incoming.contains("(CAST(ic.STARTDATETIME AS TIME) BETWEEN '22:00:00' AND '23:59:59' OR "
                + "CAST(ic.STARTDATETIME AS TIME) BETWEEN '00:00:00' AND '06:30:00')"), incoming);
        // the callback table has no STARTDATETIME: its window is on FirstDateTime like its date range
        assertTrue(callback.contains("CAST(WaitingForCallback.FirstDateTime AS TIME) BETWEEN '22:00:00'"), callback);
    }

    @Test
    void customTimeWindowWithinOneHourIsNotSplit() {
        CallListReportRequest request = request();
        request.setTimeType(0);
        request.setTimeStartHour(10);
        request.setTimeStartMinute(15);
        request.setTimeStartSecond(0);
        request.setTimeEndHour(10);
        request.setTimeEndMinute(45);
        request.setTimeEndSecond(0);

        // A start of 10:15 before an end of 10:45 gives a single BETWEEN.
        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());

        assertTrue(incoming.contains("CAST(ic.STARTDATETIME AS TIME) BETWEEN '10:15:00' AND '10:45:00')"), incoming);
        assertFalse(incoming.contains("OR CAST"), incoming);
    }

    @Test
    void dependOnMeSubscribersKeepTheViewerOnTheSameTable() {
        CallListReportRequest request = request();
        request.setSubscribers(1);
        request.setViewerUserId(7);

        // subscribers 1 with viewer 7 is expected to keep the users whose boss is 7 as well as
        // user 7 itself, both on the ic alias.
        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());

        assertTrue(incoming.contains("(ic.USERID IN (SELECT DISTINCT USERID FROM usersforboss WHERE BOSSID = 7) OR ic.USERID = 7)"), incoming);
    }

    @Test
    void myselfSubscriberFiltersOnlyTheViewer() {
        CallListReportRequest request = request();
        request.setSubscribers(2);
        request.setViewerUserId(7);

        // subscribers 2 restricts the clause to the viewer alone, shown here on the outgoing
        // alias.
        assertTrue(flat(FilterSelector.createWhereClause(request).getOutgoing()).contains("(oc.USERID IN (7))"));
    }

    @Test
    void dateRangesAreOredAndQuotesEscaped() {
        CallListReportRequest request = new CallListReportRequest();
        // The second range ends in a quote followed by SQL; the expected clause doubles the quote
        // so that the text stays inside the literal.
        request.setDateRanges(List.of(new DateRange("2026-01-01 00:00:00", "2026-01-02 23:59:59"),
                new DateRange("2026-02-01 00:00:00", "2026-02-01' OR 1=1 --")));

        // The two ranges become two BETWEENs joined by OR inside one bracket.
        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());

        assertTrue(incoming.contains("(ic.STARTDATETIME BETWEEN '2026-01-01 00:00:00' AND '2026-01-02 23:59:59' OR "
                + "ic.STARTDATETIME BETWEEN '2026-02-01 00:00:00' AND '2026-02-01'' OR 1=1 --')"), incoming);
    }

    @Test
    void callbackDirectionsMapToTheirCallTypes() {
        CallListReportRequest request = new CallListReportRequest();
        request.setDirectories(List.of(0, 2));

        // The two directions are expected to map to the four call types in this order, with a
        // trailing space after the bracket.
        assertEquals("(WaitingForCallback.CALLTYPE IN (0,8,3,5)) ", FilterSelector.waitingForCallbackDirection(request).toString());
    }

    @Test
    void companyFilterOnCallbackTableCoversEveryUnitTypeOfTheCompany() {
        CallListReportRequest request = new CallListReportRequest();
        request.setCompanies(List.of(3));

        // A company filter on the callback table matches rows whose unit is the company itself,
        // and also user units selected through DEFAULTDEPARTMENTID.
        String callback = flat(FilterSelector.waitingForCallback(request));

        assertTrue(callback.contains("(UnitType = 4 AND WaitingForCallback.UnitID IN (3 ))"), callback);
        assertTrue(callback.contains("UnitType = 1 AND UnitID in ( select USERID from Users where DEFAULTDEPARTMENTID in"), callback);
    }

    @Test
    void answeredCallStatusNeedsEveryAnsweredCondition() {
        CallListReportRequest request = request();
        request.setCallStatus(List.of(20));

        // Status 20 expands to ANSWERCODE from 20 up to but not including 30, ISFAULT=0 and a
        // further bracket, all joined by AND.
        String shared = flat(FilterSelector.sharedLeg(request));

        assertTrue(shared.contains("ANSWERCODE >= 20 AND ") && shared.contains("ANSWERCODE < 30 AND ")
                && shared.contains("ISFAULT=0 AND ("), shared);
    }

    @Test
    void nonContactUserClauseWithoutShowAllFlagsHasNoDanglingAnd() {
        CallListReportRequest request = request();
        CallListReportNuxtRequest nuxt = nuxtRequest();

        // trim drops the spaces at the edges so that endsWith checks the last real token.
        String user = flat(FilterSelector.createWhereClauseForNonContact(request).getUser()).trim();
        String nuxtUser = flat(CallListFilterSelectorNuxt.createWhereClauseForNonContact(nuxt).getUser()).trim();

        assertFalse(user.endsWith("AND"), user);
        assertFalse(nuxtUser.endsWith("AND"), nuxtUser);
    }

    @Test
    void offHoursCoverWeekDaySevenAndNoDayZero() {
        CallListReportRequest request = request();
        request.setTimeType(2);
        CallListReportNuxtRequest nuxt = nuxtRequest();
        nuxt.setTimeType(2);

        // With timeType 2, both selectors must give the early hours of weekday 7 and no clause for
        // weekday 0.
        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());
        String nuxtIncoming = flat(CallListFilterSelectorNuxt.createWhereClause(nuxt).getIncoming());

        for (String sql : List.of(incoming, nuxtIncoming)) {
            assertTrue(sql.contains("(dbo.getWeekDay(ic.STARTDATETIME) = 7 AND (DATEPART(hh, ic.STARTDATETIME) BETWEEN 0 AND 7)"), sql);
            assertFalse(sql.contains("(dbo.getWeekDay(ic.STARTDATETIME) = 0 AND"), sql);
        }
    }

    @Test
    void anyHuntAndNoHuntShareOneClosedGroup() {
        CallListReportRequest request = request();
        request.setHunts(List.of(-1, 0));
        CallListReportNuxtRequest nuxt = nuxtRequest();
        nuxt.setHunts(List.of(-1, 0));
        CallTransferReportRequest transfer = new CallTransferReportRequest();
        transfer.setHunts(List.of(-1, 0));
        CallTransferReportNuxtRequest nuxtTransfer = new CallTransferReportNuxtRequest();
        nuxtTransfer.setHunts(List.of(-1, 0));

        // The same hunt list, -1 and 0, goes to four builders: the sharedLeg of both call list
        // selectors and both transfer filters on the ints alias.
        String shared = flat(FilterSelector.sharedLeg(request));
        String nuxtShared = flat(CallListFilterSelectorNuxt.sharedLeg(nuxt));
        String transfers = flat(CallTransferFilter.builderWhereClause(transfer, "ints"));
        String nuxtTransfers = flat(CallTransferNuxtFilterSelector.builderWhereClause(nuxtTransfer, "ints"));

        for (String sql : List.of(shared, nuxtShared, transfers, nuxtTransfers)) {
            // Both hunt cases sit in one bracket, and equal counts of opening and closing brackets
            // show that every group is closed.
            assertTrue(sql.contains("( HUNTGROUPID > 0 OR HUNTGROUPID = 0 )"), sql);
            assertEquals(sql.chars().filter(c -> c == '(').count(), sql.chars().filter(c -> c == ')').count(), sql);
        }
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // counts PBXCALLID IN even at the very end; it must occur exactly once.
        assertEquals(1, transfers.split("PBXCALLID IN", -1).length - 1, transfers);
        assertEquals(1, nuxtTransfers.split("PBXCALLID IN", -1).length - 1, nuxtTransfers);
    }

    @Test
    void transferCountryAndCityFiltersOnInternalCallsMatchSiteIds() {
        CallTransferReportRequest transfer = new CallTransferReportRequest();
        transfer.setCountries(List.of("90"));
        transfer.setCities(List.of("212"));
        CallTransferReportNuxtRequest nuxtTransfer = new CallTransferReportNuxtRequest();
        nuxtTransfer.setCountries(List.of("90"));
        nuxtTransfer.setCities(List.of("212"));

        // Both transfer builders on the ints alias must turn countries and cities into ENDSITEID
        // subqueries on Sites, with the values unquoted.
        for (StringBuilder where : List.of(CallTransferFilter.builderWhereClause(transfer, "ints"),
                CallTransferNuxtFilterSelector.builderWhereClause(nuxtTransfer, "ints"))) {
            String sql = flat(where);
            assertTrue(sql.contains("ints.ENDSITEID in ( select SITEID from Sites where SITECOUNTRYCODE in (90) )"), sql);
            assertTrue(sql.contains("ints.ENDSITEID in ( select SITEID from Sites where SITEAREACODE in (212) )"), sql);
        }
    }

    // ---- CallListFilterSelectorNuxt ----

    private static CallListReportNuxtRequest nuxtRequest() {
        // The same window as request(), for the Nuxt request type.
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        return request;
    }

    @Test
    void nuxtDateAndCompanyFiltersGoToEachCallTable() {
        CallListReportNuxtRequest request = nuxtRequest();
        request.setCompanies(List.of(4));

        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);

        String incoming = flat(clauses.getIncoming());
        assertTrue(incoming.contains("ic.STARTDATETIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-07 23:59:59'"), incoming);
        assertTrue(incoming.contains("ic.COMPANYID IN (4)"), incoming);
        assertTrue(flat(clauses.getInternalEnd()).contains("inte.ENDCOMPANYID IN (4)"));
    }

    @Test
    void nuxtCustomTimeWindowAcrossMidnightIsSplit() {
        CallListReportNuxtRequest request = nuxtRequest();
        request.setTimeType(0);
        request.setTimeStartHour(23);
        request.setTimeStartMinute(0);
        request.setTimeStartSecond(0);
        request.setTimeEndHour(1);
        request.setTimeEndMinute(0);
        request.setTimeEndSecond(0);

        // 23:00 to 01:00 crosses midnight and is split the same way, here on the outgoing alias.
        String outgoing = flat(CallListFilterSelectorNuxt.createWhereClause(request).getOutgoing());

        assertTrue(outgoing.contains("(CAST(oc.STARTDATETIME AS TIME) BETWEEN '23:00:00' AND '23:59:59' OR "
                + "CAST(oc.STARTDATETIME AS TIME) BETWEEN '00:00:00' AND '01:00:00')"), outgoing);
    }

    @Test
    void nuxtDependOnMeSubscribersKeepTheViewer() {
        CallListReportNuxtRequest request = nuxtRequest();
        // The Nuxt request holds subscribers as a short, hence the cast.
        request.setSubscribers((short) 1);
        request.setViewerUserId(7);

        String incoming = flat(CallListFilterSelectorNuxt.createWhereClause(request).getIncoming());

        assertTrue(incoming.contains("(ic.USERID IN (SELECT DISTINCT USERID FROM usersforboss WHERE BOSSID = 7) OR ic.USERID = 7)"), incoming);
    }

    @Test
    void nuxtNumericCustomFieldAboveANegativeValue() {
        CallListReportNuxtRequest request = nuxtRequest();
        CdrFieldNuxt field = new CdrFieldNuxt();
        field.setColumnName("CDRFIELDNUMBERA");
        // A negative value with > must stay a bare number after the column's wrapped expression.
        field.setColumnValue("-5");
        field.setSign(">");
        request.setCustomFieldNuxt(List.of(field));

        String shared = flat(CallListFilterSelectorNuxt.sharedLeg(request));

        assertTrue(shared.contains("CDRFIELDNUMBERA , '') > -5)"), shared);
    }

    @Test
    void nuxtCalleeDepartmentSourceUsesTheInternalCallsColumn() {
        CallListReportNuxtRequest request = nuxtRequest();
        request.setDepartmentSrc(List.of("Sales"));

        // The department filter on the called end must use the ENDDEPTID column of internal calls,
        // never ENDDEPARTMENTID.
        String internalEnd = flat(CallListFilterSelectorNuxt.internalEndLeg(request));

        assertTrue(internalEnd.contains("ENDDEPTID IN ( SELECT DEPARTMENTID FROM DEPARTMENT WHERE"), internalEnd);
        assertFalse(internalEnd.contains("ENDDEPARTMENTID"), internalEnd);
    }

    // ---- ReportHelper ----

    private static DateRange range(int type, String start, String end) {
        // Wraps getStartAndEndDatesByDateTypes with only the type and the two dates set; every
        // other DateRangeParams field is null or false.
        return ReportHelper.getStartAndEndDatesByDateTypes(new DateRangeParams(type, start, end, null, null, null, null,
                null, null, null, null, null, null, false, false));
    }

    private static void assertRange(String start, String end, DateRange range) {
        // Joining both ends into one string makes a failure show the start and end together.
        assertEquals(start + " / " + end, range.getStartDate() + " / " + range.getEndDate());
    }

    @Test
    void closedDatePresetsCoverWholeDays() {
        // The expected dates are computed from today, so they follow the day the test runs.
        LocalDate today = LocalDate.now();
        // with(MONDAY) moves to the Monday of this ISO week. On Wednesday 2026-03-11 it gives
        // 2026-03-09, so lastMonday is 2026-03-02 and type 4 must end on Sunday 2026-03-08.
        LocalDate lastMonday = today.with(DayOfWeek.MONDAY).minusWeeks(1);
        LocalDate lastMonth = today.minusMonths(1);

        // Types 2, 4 and 6 must span yesterday, last Monday to Sunday, and last month, each from
        // 00:00:00 to 23:59:59.
        assertRange(today.minusDays(1) + " 00:00:00", today.minusDays(1) + " 23:59:59", range(2, null, null));
        assertRange(lastMonday + " 00:00:00", lastMonday.plusDays(6) + " 23:59:59", range(4, null, null));
        assertRange(lastMonth.withDayOfMonth(1) + " 00:00:00", lastMonth.with(TemporalAdjusters.lastDayOfMonth()) + " 23:59:59", range(6, null, null));
        // Type 9 keeps the given days but widens 14:10 and 08:00 to the start and end of their
        // days.
        assertRange("2026-03-02 00:00:00", "2026-03-09 23:59:59", range(9, "2026-03-02 14:10:00", "2026-03-09 08:00:00"));
    }

    @Test
    void openPresetsStartAtThePeriodAndUnknownTypesGiveNoDates() {
        LocalDate today = LocalDate.now();

        // Types 5 and 7 must start on the first day of this month and of this year.
        assertEquals(today.withDayOfMonth(1) + " 00:00:00", range(5, null, null).getStartDate());
        assertEquals(today.withDayOfYear(1) + " 00:00:00", range(7, null, null).getStartDate());
        // Type 9 with empty dates and the unknown type 99 both leave the start null instead of
        // throwing.
        assertNull(range(9, "", "").getStartDate());
        assertNull(range(99, null, null).getStartDate());
    }

    @Test
    void internalCallsAreGatedByDirectoriesAndExternalOnlyFilters() {
        CallListReportRequest request = new CallListReportRequest();
        // With no directories and no external-only filters, internal calls are included.
        assertTrue(ReportHelper.includeInternalForEntry(request));

        request.setDirectories(List.of(1, 3));
        // Directories 1 and 3 keep internal calls, while 1 alone drops them.
        assertTrue(ReportHelper.includeInternalForEntry(request));

        request.setDirectories(List.of(1));
        assertFalse(ReportHelper.includeInternalForEntry(request));

        request.setDirectories(null);
        // Even an empty port group list, as opposed to null, drops internal calls, and so does a
        // phone prefix.
        request.setPortGroups(List.of());
        assertFalse(ReportHelper.includeInternalForEntry(request));

        request.setPortGroups(null);
        request.setPhonePrefixes(List.of("0212"));
        assertFalse(ReportHelper.includeInternalForEntry(request));
    }

    @Test
    void topCapsTheGridLengthAndCount() {
        CallListReportRequest request = new CallListReportRequest();
        request.setTop(100);
        request.setStart(90);
        request.setLength(25);
        // With top 100 and start 90, only 10 rows remain, so a length of 25 is cut to 10.
        ReportHelper.setLengthWithTopParameter(request);
        assertEquals(10, request.getLength());

        request.setTop(null);
        request.setLength(25);
        // Without top, the length stays 25.
        ReportHelper.setLengthWithTopParameter(request);
        assertEquals(25, request.getLength());

        // delegateSizeOfReports gives the smaller of size and top, and the size when top is null:
        // 30 and 45 give 30, and 300 and 45 give 45.
        assertEquals(30L, ReportHelper.delegateSizeOfReports(30, 45));
        assertEquals(45L, ReportHelper.delegateSizeOfReports(300, 45));
        assertEquals(300L, ReportHelper.delegateSizeOfReports(300, null));
    }

    @Test
    void pagingStopsAtTop() {
        BaseReportRequest request = new BaseReportRequest();
        request.setTop(45);
        request.setPerPage(20);
        request.setPage(3);
        // Page 3 at 20 per page starts at offset (3 - 1) * 20 = 40, and only 45 - 40 = 5 rows
        // remain under top.
        assertEquals(40L, ReportHelper.resolveOffset(request));
        assertEquals(5L, ReportHelper.resolveFetch(request));

        request.setPage(4);
        // Page 4 would start at 60, past top 45, so nothing is fetched.
        assertEquals(0L, ReportHelper.resolveFetch(request));

        request.setPage(5);
        // Page 5 is pulled back to 3, the last page holding rows, since 45 rows at 20 per page
        // fill pages 1 to 3.
        ReportHelper.setLengthWithTopParameter(request);
        assertEquals(3, request.getPage());

        request.setTop(15);
        request.setPage(2);
        // With top 15 all rows fit on page 1, so page 2 becomes 1 and the fetch is 15, less than
        // the 20 per page.
        ReportHelper.setLengthWithTopParameter(request);
        assertEquals(1, request.getPage());
        assertEquals(15L, ReportHelper.resolveFetch(request));
    }

    @Test
    void rangeParserRejectsDashRangesAndBoundsStrictComparisons() {
        // A dash or a space between numbers is not a range; only a colon separates the bounds.
        assertTrue(ReportHelper.rangeParser("10-20").isEmpty());
        assertTrue(ReportHelper.rangeParser("10 20").isEmpty());

        List<String> between = ReportHelper.rangeParser("10:20");
        assertEquals(10.0, Double.parseDouble(between.get(0)));
        assertEquals(20.0, Double.parseDouble(between.get(1)));

        List<String> above = ReportHelper.rangeParser(">10");
        // A strict > becomes an inclusive lower bound 0.000001 above 10, with Integer.MAX_VALUE as
        // the upper bound.
        assertEquals(10.000001, Double.parseDouble(above.get(0)), 1e-9);
        assertEquals((double) Integer.MAX_VALUE, Double.parseDouble(above.get(1)));

        List<String> upTo = ReportHelper.rangeParser(":50");
        // A missing lower bound becomes -10000000.
        assertEquals(-10000000.0, Double.parseDouble(upTo.get(0)));
        assertEquals(50.0, Double.parseDouble(upTo.get(1)));
    }

    @Test
    void numberFieldFilterReachesTheWhereClause() {
        CallListReportRequest request = request();
        // The JSON maps the field CDRFIELDNUMBERA to type 1 with one value, 10:20, which
        // rangeParser splits into its bounds.
        request.setCustomFields(ReportHelper.convertRangeParserCustomNumberFields(
                "{\"CDRFIELDNUMBERA\":{\"type\":1,\"data\":[{\"field_value\":\"10:20\"}]}}"));

        String incoming = flat(FilterSelector.createWhereClause(request).getIncoming());

        // Only the prefix '10 is matched, since these tests fix the numeric value of the bounds
        // but not their text.
        assertTrue(incoming.contains("ic.CDRFIELDNUMBERA BETWEEN '10"), incoming);
    }

    @Test
    void negatedValueFilterKeepsItsNegation() throws Exception {
        Context context = new Context();
        // A context whose user has locale en is set before converting, and it is cleared in
        // finally so that it does not carry over to other tests.
        context.setUser(User.builder().locale("en").build());
        ContextManager.set(context);
        try {
            // A value starting with ! must come back flagged as a negated pattern.
            List<ValueFilters> filters = ReportHelper.convertValueFilters("[{\"id\":3,\"value\":\"!5\"}]");

            assertTrue(filters.get(0).isNotPattern());
        } finally {
            ContextManager.clear();
        }
    }

    // ---- CurrentUsageReportFilter ----

    @Test
    void usageBoundsKeepNumbersAndColumnLabelsAndRefuseOtherText() {
        CurrentUsageReportRequest request = new CurrentUsageReportRequest();
        request.setInt1Min("[INT3]");
        request.setVoice1Max("60");

        String where = flat(new CurrentUsageReportFilter().getWhereClause(request, false));

        // A bracketed column label and a plain number both pass into the clause unchanged.
        assertTrue(where.contains("INT1 >= [INT3]") && where.contains("VOICE1 <= 60"), where);
        request.setInt1Max("abc");
        // Any other text given as a bound is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new CurrentUsageReportFilter().getWhereClause(request, false));
        // Clearing Int1Max makes the second refusal come from voice1Min alone.
        request.setInt1Max(null);
        request.setVoice1Min("abc");
        assertThrows(IllegalArgumentException.class, () -> new CurrentUsageReportFilter().getWhereClause(request, false));
    }
}
