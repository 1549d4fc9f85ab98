/*
 * Checks the cause-code report repositories in two ways: by the text of the SQL batches they
 * build, and by running their filter fragments on small in-line tables. Each batch test signs in a
 * user and fills a request. It then unwraps the Spring proxy with AopTestUtils.getTargetObject, so
 * the private builder can be found, and calls the builder through ReflectionTestUtils; the
 * result's toString is the batch. The "all" and Nuxt builders also take a map of baseline leg
 * sums, which lands in the DECLARE header. WHERE fragments are appended to queries run through
 * jdbcTemplate, so each fragment must bring its own leading WHERE.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.cousecode.SiteCauseCodeReportEntity;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IAllCauseCodeReportBarRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ICompanyCauseCodeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IDepartmentCauseCodeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IPersonCauseCodeReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.ISiteCauseCodeReportRepository;
import com.evberex.communicationsuite.utilities.reports.CauseCodeReportUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cause code reports. Their SQL (and the request mapper's own company-count query) are
 * DECLARE batches that only SQL Server runs, so the test follows the code: the batch the
 * repository builds from a request, with the baseline sums, the value filters and the paging.
 */
class CauseCodeJobTest extends JobTestSupport {

    /**
     * Builder of the "all" grid batch; its reportBuilder takes the request plus the map of
     * baseline sums.
     */
    @Autowired
    private IAllCauseCodeReportRepository repository;

    /**
     * Same kind of batch for the Nuxt grid, fed a CauseCodeReportRequest that is paged by page and
     * perPage instead of start and length.
     */
    @Autowired
    private IAllCauseCodeReportNuxtRepository nuxtRepository;

    /**
     * The person, site, department and company builders take only the request.
     */
    @Autowired
    private IPersonCauseCodeReportRepository personRepository;

    @Autowired
    private ISiteCauseCodeReportRepository siteRepository;

    @Autowired
    private IDepartmentCauseCodeReportRepository departmentRepository;

    @Autowired
    private ICompanyCauseCodeReportRepository companyRepository;

    /**
     * Worked trace: start 20 becomes OFFSET 20, and length 10 becomes ROWNUM <= 10 inside the
     * FETCH NEXT count. Order column 3 with "desc" becomes OUTGOINGTOTALLEGS desc, with
     * CAUSECODEWITHFORMAT ASC as the tie-break.
     */
    @Test
    void buildsTheCauseCodeBatchFromTheRequest() {
        signIn("causereader", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(20);
        request.setLength(10);
        request.setOrderColumnIndex(3);
        request.setOrderSortKeyword("desc");
        // Filter id 1 bounds INCOMINGTOTALLEGS with the numbers as given, while id 4 bounds
        // OUTGOINGTOTALLEGSRATIO with its percentages divided by 100, so 10 and 50 become 0.1 and
        // 0.5.
        request.setValueFilters(List.of(filter(1, "5", "20"), filter(4, "10", "50")));

        // The cast to Object makes the call resolve to the target-object overload; the map values
        // land in the header in the order incoming, internal, outgoing, sum.
        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request,
                Map.of("incomingLegs", 200L, "internalLegs", 0L, "outgoingLegs", 40L, "sumLegs", 240L)).toString();

        // The header is matched character for character, including the doubled space after the
        // last three equals signs, so a whitespace change in the template fails here.
        assertTrue(sql.startsWith("DECLARE @SUMINCOMINGLEGS BIGINT = 200, @SUMINTERNALLEGS BIGINT =  0, "
                + "@SUMOUTGOINGLEGS BIGINT =  40, @SUMLEGS BIGINT =  240; WITH COMPANY_CTE AS ("), sql);
        assertTrue(sql.contains("2026-11-01 00:00:00"), sql);
        assertTrue(sql.contains(" WHERE  (INCOMINGTOTALLEGS BETWEEN 5 AND 20)  AND  (OUTGOINGTOTALLEGSRATIO BETWEEN 0.1 AND 0.5) "), sql);
        // The CASE turns an empty COMPANY_CTE into a count of 1, so FETCH NEXT is never given
        // zero.
        assertTrue(sql.endsWith(" ORDER BY  OUTGOINGTOTALLEGS desc ,CAUSECODEWITHFORMAT ASC  OFFSET 20 ROWS FETCH NEXT "
                + "(SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM COMPANY_CTE tm WHERE tm.ROWNUM <= 10 ) ROWS ONLY"), sql);
    }

    /**
     * With no order column or keyword, the Nuxt batch sorts by CAUSECODEWITHFORMAT alone; page 1
     * with perPage 10 gives OFFSET 0, so pages count from one.
     */
    @Test
    void nuxtBatchWithoutASortKeyTakesTheDefaultOrder() {
        signIn("causenuxt", 1);
        CauseCodeReportRequest request = new CauseCodeReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setPage(1);
        request.setPerPage(10);

        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(nuxtRepository), "reportBuilder", request,
                Map.of("incomingLegs", 200L, "internalLegs", 0L, "outgoingLegs", 40L, "sumLegs", 240L)).toString();

        assertTrue(sql.endsWith(" ORDER BY  CAUSECODEWITHFORMAT  ASC  OFFSET 0 ROWS FETCH NEXT "
                + "(SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM COMPANY_CTE tm WHERE tm.ROWNUM <= 10 ) ROWS ONLY"), sql);
    }

    /**
     * The unit minimum "6" ends up as DISTINCTPERSONCOUNT >= 6 in the outer select.
     * DISTINCTPERSONCOUNT is the largest ROWNO per cause code, that is, the number of persons
     * ranked under it.
     */
    @Test
    void personBatchRanksPersonsByLegsAndFiltersOnAllOfThem() {
        signIn("causeperson", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(0);
        request.setLength(10);
        request.setRow(5);
        request.setUnitMin("6");

        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(personRepository), "reportBuilder", request).toString();

        // The persons with the fewest legs go into the grouped row, each person keeps their own
        // legs, and the unit filter sees every person of the cause code, not just the rows shown.
        assertTrue(sql.contains("ROW_NUMBER() OVER (PARTITION BY CAUSECODE ORDER BY INCOMINGTOTALLEGCOUNT + OUTGOINGTOTALLEGCOUNT + INTERNALTOTALLEGCOUNT DESC"), sql);
        assertTrue(sql.contains("SUM(INCOMINGLEGCOUNT) OVER (PARTITION BY CAUSECODE , NAME, TITLE, RECORDNO)"), sql);
        assertTrue(sql.contains("MAX(ROWNO) OVER (PARTITION BY CAUSECODE ) AS DISTINCTPERSONCOUNT") && sql.contains("TOTALCAUSECODE, DISTINCTPERSONCOUNT, DENSE_RANK()"), sql);
        // The person count must come from MAX(ROWNO), not from a COUNT window over the formatted
        // cause code.
        assertFalse(sql.contains("COUNT(CAUSECODEWITHFORMAT) OVER"), sql);
        assertTrue(sql.contains(" SELECT * FROM (SELECT * FROM SITE_CTE DCTE) a  where  DISTINCTPERSONCOUNT >= 6 ORDER BY "), sql);
    }

    /**
     * An order column index of -1 means no sort column, so both builders fall back to the cause
     * code they select as CAUSECODEID, ascending; start 0 gives OFFSET 0.
     */
    @Test
    void siteAndDepartmentBatchesWithoutASortColumnOrderByTheCauseCodeTheyExpose() {
        signIn("causeorder", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(0);
        request.setLength(10);
        request.setOrderColumnIndex(-1);

        String site = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(siteRepository), "reportBuilder", request).toString();
        String department = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(departmentRepository), "reportBuilder", request).toString();

        assertTrue(site.contains("F.CAUSECODE AS CAUSECODEID") && site.contains(" ORDER BY  CAUSECODEID asc  OFFSET 0 ROWS"), site);
        assertTrue(department.contains("F.CAUSECODE AS CAUSECODEID") && department.contains(" ORDER BY  CAUSECODEID asc  OFFSET 0 ROWS"), department);
    }

    /**
     * sortByOthers puts a row with a null entity name first and orders the rest ignoring case.
     * Plain String order would put "DIGER" before "Depot", because 'I' sorts before 'e', but
     * compared without case "depot" comes before "diger".
     */
    @Test
    void siteRowsWithoutASiteNameAreSortedLikeOthers() {
        List<SiteCauseCodeReportEntity> rows = new ArrayList<>(List.of(
                SiteCauseCodeReportEntity.builder().causeCodeWithFormat("Busy (17)").entityName(null).build(),
                SiteCauseCodeReportEntity.builder().causeCodeWithFormat("Busy (17)").entityName("DIGER").build(),
                SiteCauseCodeReportEntity.builder().causeCodeWithFormat("Busy (17)").entityName("Depot").build()));

        List<SiteCauseCodeReportEntity> sorted = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(siteRepository), "sortByOthers", rows);

        // Arrays.asList is used because List.of refuses a null element.
        assertEquals(Arrays.asList(null, "Depot", "DIGER"), sorted.stream().map(SiteCauseCodeReportEntity::getEntityName).toList());
    }

    /**
     * Builds a value filter by numeric id; the id picks the column, and min and max stay strings,
     * as the request carries them.
     */
    static ValueFilters filter(int id, String min, String max) {
        ValueFilters filter = new ValueFilters();
        filter.setId(id);
        filter.setMin(min);
        filter.setMax(max);
        return filter;
    }

    /**
     * A minimum with an empty maximum matches only that value: of the rows 4, 5 and 6, only 5
     * passes. Column "incomingLeg" is bound to INCOMINGTOTALLEGS, the alias the in-line table
     * gives its numbers.
     */
    @Test
    void aValueFilterWithOnlyAMinimumKeepsTheCauseCodesOfThatValue() {
        CauseCodeReportRequest request = new CauseCodeReportRequest();
        request.setValueFilters(List.of(ValueFilters.builder().column("incomingLeg").min("5").max("").build()));

        String where = CauseCodeReportUtility.valueFilterWhereClause(request, false);

        assertEquals(List.of(5), jdbcTemplate.queryForList("SELECT INCOMINGTOTALLEGS FROM (SELECT X AS INCOMINGTOTALLEGS FROM SYSTEM_RANGE(4, 6)) T"
                + where, Integer.class), where);
    }

    /**
     * Start 10 and length 10 show up neither as OFFSET 10 nor as a ROWNUM bound; the fetch count
     * covers the whole SITE_CTE.
     */
    @Test
    void personBatchFetchesEveryFilteredRowForTheServiceToPage() {
        signIn("causepersonpage", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(10);
        request.setLength(10);

        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(personRepository), "reportBuilder", request).toString();

        // The service pages the cause codes from start itself and counts them all, so no row may be skipped or cut here.
        assertTrue(sql.endsWith(" OFFSET 0 ROWS FETCH NEXT (SELECT CASE WHEN COUNT(*) = 0 THEN 1 ELSE COUNT(*) END FROM SITE_CTE tm ) ROWS ONLY"), sql);
    }

    @Test
    void companySiteAndDepartmentBatchesFetchEveryFilteredRowForTheServiceToPage() {
        signIn("causegrouppage", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-30 23:59:59");
        request.setStart(10);
        request.setLength(10);

        // Like the person one, each of these services pages the cause codes from start itself.
        for (Object repository : List.of(companyRepository, siteRepository, departmentRepository)) {
            String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request).toString();
            // The (?s) flag lets the dot span line breaks, and the optional space accepts both
            // "tm)" and "tm )". Because matches needs the whole string, the batch must end at ROWS
            // ONLY.
            assertTrue(sql.contains(" OFFSET 0 ROWS FETCH NEXT (") && sql.matches("(?s).*_CTE tm ?\\) ROWS ONLY"), sql);
        }
    }

    @Autowired
    private IAllCauseCodeReportBarRepository allCauseCodeBarRepository;

    /**
     * A year-long request with date type 8. Only the incoming range may sit before GROUP BY, with
     * no AND left over from the unit bound; this builder writes "BETWEEN  1" with two spaces,
     * unlike the grid batch.
     */
    @Test
    void theAllCauseCodeBarWithValueFiltersAndAUnitBoundLeavesNoDanglingAnd() {
        signIn("causeallbar", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateType(8);
        request.setDateStart("2026-01-01 00:00:00");
        request.setDateEnd("2026-12-31 23:59:59");
        request.setValueFilters(List.of(filter(1, "1", "9")));
        request.setUnitMin("2");

        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(allCauseCodeBarRepository), "reportBarChartBuilderByDirection", request).toString();

        assertTrue(sql.contains(" WHERE  (INCOMINGTOTALLEGS BETWEEN  1 AND 9) GROUP BY CAUSECODE,"), sql);
    }

    /**
     * Busy has 3 incoming legs of 4 and Normal has 1 of 6, and only Busy comes out. So the ranges
     * 3 to 9 and 50 to 100 keep a total of 4 with a 75 % incoming share but drop a total of 6 with
     * a share near 17 %.
     */
    @Test
    void theAllCauseCodeBarFiltersTotalsAndRatiosOnTheLegsItCounts() {
        CallListReportRequest request = new CallListReportRequest();
        request.setValueFilters(List.of(filter(7, "3", "9"), filter(2, "50", "100")));

        // The fragment is appended after the derived table alias F, so it reads the summed column
        // names and carries its own WHERE.
        String where = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(allCauseCodeBarRepository), "addFilterValuesToQuery", request).toString();

        // Busy has 4 legs, 3 of the 4 incoming ones (75 %); Normal has 6 legs and 1 incoming one (25 %).
        assertEquals(List.of("Busy"), jdbcTemplate.queryForList("WITH R AS (SELECT 'Busy' CAUSECODE, 1 INCOMINGLEGCOUNT, 0 OUTGOINGLEGCOUNT, 0 INTERNALLEGCOUNT FROM SYSTEM_RANGE(1, 3) "
                + "UNION ALL SELECT 'Busy', 0, 1, 0 UNION ALL SELECT 'Normal', 1, 0, 0 UNION ALL SELECT 'Normal', 0, 1, 0 FROM SYSTEM_RANGE(1, 5)) "
                + "SELECT CAUSECODE FROM (SELECT CAUSECODE, SUM(INCOMINGLEGCOUNT) INCOMINGTOTALLEGS, SUM(OUTGOINGLEGCOUNT) OUTGOINGTOTALLEGS, "
                + "SUM(INTERNALLEGCOUNT) INTERNALTOTALLEGS FROM R GROUP BY CAUSECODE) F" + where, String.class), where);
    }
}
