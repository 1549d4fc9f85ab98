/*
 * Tests contact reports for company, department, person and site, in summary and detailed forms,
 * whose queries are SQL Server batches with #temp tables. The tests use three approaches. They
 * call the private queryCreator reflectively and inspect the SQL text. They let a repository fail
 * on H2 and read the SQL from BadSqlGrammarException. Or they replace a repository or JdbcTemplate
 * with an anonymous class that returns fixed rows, so the service's grid building can be checked.
 * The Properties flags WillAggregateWorkForPersonal and IncludeUsersFromSameUnit are switched to
 * show how each one changes the batch. Whitespace in the SQL is collapsed before matching.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.CompanyContactReportEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.DepartmentContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.repositories.reports.grid.contact.summary.DepartmentSummaryContactReportRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.reports.grid.contact.summary.CompanySummaryContactReportService;
import com.evberex.communicationsuite.utilities.ContactReportUtil;
import com.evberex.communicationsuite.utilities.HeaderUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import com.evberex.communicationsuite.services.reports.grid.contact.detailed.SiteDetailedContactReportService;

/**
 * Contact reports (company summary). Its SQL is a SQL Server batch with #temp tables, so the
 * test checks the batch built from the request and the grid the service builds from the rows.
 */
class ContactReportJobTest extends JobTestSupport {

    /**
     * Used only through its target object, because queryCreator is private and cannot be reached
     * through a proxy.
     */
    @Autowired
    private ICompanySummaryContactReportRepository repository;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private ContactReportUtil contactReportUtil;

    @Autowired
    private ICompanyDetailedContactReportRepository companyDetailedRepository;

    @Autowired
    private ICompanyDetailedContactReportNuxtRepository companyDetailedNuxtRepository;

    @Autowired
    private IDepartmentDetailedContactReportRepository departmentDetailedRepository;

    @Autowired
    private IPersonDetailedContactReportRepository personDetailedRepository;

    @Autowired
    private IPersonDetailedContactReportNuxtRepository personDetailedNuxtRepository;

    @Autowired
    private ISiteDetailedContactReportRepository siteDetailedRepository;

    /**
     * Passed to the department summary repository that is built by hand in one test.
     */
    @Autowired
    private IPropertiesRepository propertiesRepository;

    @Test
    void companySummaryBuildsPagedBatchAndGrid() {
        User user = signIn("contactjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        // With start 10 and length 10 the second page is requested. The batch keeps rows start + 1
        // through start + length, which is 11 to 20.
        request.setStart(10);
        request.setLength(10);

        // Collapsing all whitespace to single spaces lets multi-line SQL match the single-spaced
        // fragments below.
        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "queryCreator", request))
                .replaceAll("\\s+", " ");

        // The dates are placed as literals in the BETWEEN clause.
        assertTrue(sql.contains("STARTDATETIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-07 23:59:59'"), sql);
        assertTrue(sql.contains("COMPANYID IN (" + companyId + ")"), sql);
        assertTrue(sql.contains("WHERE ROW >= 11 AND ROW <=20"), sql);

        // The first row has a phone number, status 1 and is clickable. The second has status 2, a
        // callback time and a callback person, and is not clickable.
        CompanyContactReportEntity known = CompanyContactReportEntity.builder().caller("+905321112233").callee("Acme")
                .lastDatetime("2026-12-02 10:00:00").callStatus(1).callbackPerson("-").isClickable(1).build();
        CompanyContactReportEntity waiting = CompanyContactReportEntity.builder().caller("Ayse-12").callee("Acme")
                .lastDatetime("2026-12-03 11:00:00").callStatus(2).callbackTime("2026-12-03 12:00:00").callbackPerson("Ali").isClickable(0).build();
        // getCallList returns the shape the service reads: "list" holds the entities and "count"
        // holds the total. deleteTempTables has nothing to drop because no batch runs.
        ICompanySummaryContactReportRepository rows = new ICompanySummaryContactReportRepository() {
            @Override
            public Map<String, Object> getCallList(CallListReportRequest r) {
                Map<String, Object> result = new HashMap<>();
                result.put("list", Arrays.asList(known, waiting));
                result.put("count", 2);
                return result;
            }

            @Override
            public void deleteTempTables() {
            }
        };
        CompanySummaryContactReportService service = new CompanySummaryContactReportService(rows, reportOptionsService, headerUtility, contactReportUtil);

        ReportResponse response = service.getCompanyContacts(request, user);

        assertEquals(2, response.getData().size());
        // Status 1 is shown as "Answered contact". The missing callback time becomes "-" in column
        // 4, and column 5 holds the callback person.
        assertEquals(Arrays.asList("+905321112233", "Acme", "2026-12-02 10:00:00", "Answered contact", "-", "-"), response.getData().get(0));
        assertEquals("2026-12-03 12:00:00", response.getData().get(1).get(4));
        // The first action's values follow the rows in order: the clickable row gets a
        // phone_number map and the other row gets null.
        List<?> phones = response.getActions().get(0).getValues();
        assertEquals(Map.of("phone_number", "+905321112233"), phones.get(0));
        assertNull(phones.get(1));
        // The count 2 from the repository becomes recordsTotal 2L.
        assertEquals(2L, response.getRecordsTotal());
        // startDate holds only the day part of dateStart, followed by " / ".
        assertEquals("2026-12-01 / ", response.getStartDate());
    }

    @Test
    void companyDetailedWithoutInternalCallsTakesTotalsFromIncomingCalls() {
        User user = signIn("contactdetailed", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setStart(0);
        request.setLength(10);
        // This request uses the Nuxt form, paged by page and perPage and sorted by last date
        // descending, while the one above uses start and length.
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDateStart("2026-12-01 00:00:00");
        nuxtRequest.setDateEnd("2026-12-07 23:59:59");
        nuxtRequest.setCompanies(List.of(companyId));
        nuxtRequest.setSort("-lastDateTime");
        nuxtRequest.setPage(1);
        nuxtRequest.setPerPage(10);

        // the batch is SQL Server's (#temp tables): the stand-in refuses it and reports the SQL it was given
        String sql = assertThrows(BadSqlGrammarException.class, () -> companyDetailedRepository.getCallList(request)).getSql().replaceAll("\\s+", " ");
        String nuxtSql = assertThrows(BadSqlGrammarException.class, () -> companyDetailedNuxtRepository.getCallList(nuxtRequest)).getSql().replaceAll("\\s+", " ");

        // With internal calls not aggregated, total and unsuccess are taken from
        // #InCountForCompDetCon, just before the paged subquery. Both builders must produce this
        // same fragment.
        String seam = "END AS CallStatusString, #InCountForCompDetCon.total AS total, #InCountForCompDetCon.unsuccess AS unsuccess from ( SELECT tablo5.*";
        assertTrue(sql.contains(seam), sql);
        assertTrue(nuxtSql.contains(seam), nuxtSql);
    }

    @Test
    void personDetailedWithoutInternalCallsFillsEveryColumnOfItsTable() {
        User user = signIn("contactperson", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        // The person report is filtered by the signed-in user.
        request.setUsers(List.of(user.getUserId()));
        request.setStart(0);
        request.setLength(10);
        CallListReportNuxtRequest nuxtRequest = new CallListReportNuxtRequest();
        nuxtRequest.setDateStart("2026-12-01 00:00:00");
        nuxtRequest.setDateEnd("2026-12-07 23:59:59");
        nuxtRequest.setUsers(List.of(user.getUserId()));
        nuxtRequest.setSort("-lastDateTime");
        nuxtRequest.setPage(1);
        nuxtRequest.setPerPage(10);

        String sql = assertThrows(BadSqlGrammarException.class, () -> personDetailedRepository.getCallList(request)).getSql().replaceAll("\\s+", " ");
        String nuxtSql = assertThrows(BadSqlGrammarException.class, () -> personDetailedNuxtRepository.getCallList(nuxtRequest)).getSql().replaceAll("\\s+", " ");

        // #userDataListForDetailed takes 15 columns, the last of them calltype, after total and unsuccess
        String seam = "#InCountForPersDetCon.unsuccess AS unsuccess, calltype FROM (SELECT tablo5.*";
        assertTrue(sql.contains(seam), sql);
        assertTrue(nuxtSql.contains(seam), nuxtSql);
    }

    @Test
    void companySummaryWithInternalCallsUnionsSixColumnsInEveryPart() {
        User user = signIn("contactinternal", 1);
        // Turning this property on makes the batch aggregate internal calls, which adds parts to
        // the union.
        jdbcTemplate.update("UPDATE Properties SET PVALUE = '1' WHERE PKEY = 'WillAggregateWorkForPersonal'");
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        // The directory list adds one more branch to the batch.
        request.setDirectories(List.of(2));
        request.setStart(0);
        request.setLength(10);

        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "queryCreator", request))
                .replaceAll("\\s+", " ");

        // every part of the union that fills #summaryUserIdListCompany gives COMPANYID, GROUPID, tmp, flag, USERID, CALLTYPE
        String into = "INTO #summaryUserIdListCompany FROM (";
        // The union is the text between the INTO clause that opens it and the ") tablo IF
        // OBJECT_ID" that closes it. Both markers must be present, or substring throws.
        String union = sql.substring(sql.indexOf(into) + into.length(), sql.indexOf(") tablo IF OBJECT_ID"));
        // Splitting on " UNION " also works for UNION ALL, since the leftover ALL comes before the
        // SELECT that is searched for next.
        String[] parts = union.split(" UNION ");
        assertEquals(7, parts.length, union);
        for (String part : parts) {
            // The column list is the text between a part's first SELECT and its first " FROM".
            String columns = part.substring(part.indexOf("SELECT ") + 7, part.indexOf(" FROM"));
            // Columns are counted by commas, so this relies on no column expression containing a
            // comma of its own.
            assertEquals(6, columns.split(",").length, part);
        }
    }

    @Test
    void departmentDetailedCountsInternalCallsWithTheSameUnitRuleAsItsList() {
        signIn("contactsameunit", 1);
        // Internal calls must be aggregated for the same-unit rule to appear in the batch at all.
        jdbcTemplate.update("UPDATE Properties SET PVALUE = '1' WHERE PKEY = 'WillAggregateWorkForPersonal'");
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setStart(0);
        request.setLength(10);
        Object target = AopTestUtils.getTargetObject(departmentDetailedRepository);
        String sameUnitExcluded = "STARTERUSERID != ENDUSERID AND (STARTERSITEID != ENDSITEID OR STARTERDEPTID != ENDDEPTID) GROUP BY tablo.DEPARTMENTID";
        String sameUnitKept = "STARTERUSERID != ENDUSERID GROUP BY tablo.DEPARTMENTID";

        // queryCreator reads IncludeUsersFromSameUnit on every call, since the same target object
        // produces different SQL once the property is updated.
        String excluding = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "queryCreator", request)).replaceAll("\\s+", " ");
        jdbcTemplate.update("UPDATE Properties SET PVALUE = '1' WHERE PKEY = 'IncludeUsersFromSameUnit'");
        String including = String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, "queryCreator", request)).replaceAll("\\s+", " ");

        // While the property is off, internal calls between users of the same site and department
        // are left out. Once it is on, only calls from a user to themselves are left out.
        assertTrue(excluding.contains(sameUnitExcluded) && !excluding.contains(sameUnitKept), excluding);
        assertTrue(including.contains(sameUnitKept) && !including.contains(sameUnitExcluded), including);
    }

    @Test
    void departmentSummaryTrimsNoNameWhenTheDepartmentIsMissing() {
        signIn("contactnodept", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setStart(0);
        request.setLength(10);
        // Name trimming removes the company prefix from a department name.
        request.setCompanyNameTrim(true);
        // the batch's rows: one whose department is left-joined to nothing, one with a company-prefixed name
        JdbcTemplate rows = new JdbcTemplate(jdbcTemplate.getDataSource()) {
            @Override
            public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
                // Only this query overload is intercepted. The count query gets the count 2, and
                // every other query gets two fixed rows that carry the batch's column aliases, the
                // first with a null callee.
                return super.query(sql.startsWith("SELECT COUNT") ? "SELECT 2" : "SELECT 0 AS isClickable, 'Ayse-12' AS Arayan, "
                        + "CAST(NULL AS VARCHAR(200)) AS Aranan, '2026-12-02 10:00:00' AS LastDateTime, CAST(NULL AS VARCHAR(30)) AS CallBackTime, "
                        + "2 AS CallStatus, '-' AS YenidenTemasKuran UNION ALL SELECT 0, 'Ali-13', 'Acme, Sales', '2026-12-01 10:00:00', NULL, 1, '-'", rowMapper);
            }
        };

        // The repository is built by hand around the intercepting template, with the real utility
        // and properties beans.
        Map<String, Object> result = new DepartmentSummaryContactReportRepository(rows, contactReportUtil, propertiesRepository).getCallList(request);

        List<?> list = (List<?>) result.get("list");
        // A null department name stays null instead of failing the trim.
        assertNull(((DepartmentContactReportEntity) list.get(0)).getCallee());
        // "<company>, Sales" loses the company and the comma-space after it, leaving "Sales".
        assertEquals("Sales", ((DepartmentContactReportEntity) list.get(1)).getCallee());
    }

    @Test
    void detailedCleanupDropsTheInternalCountTableOnlyWhereItWasMade() {
        signIn("contactcleanup", 1);
        // All four detailed repositories share the cleanup rule, and each one's drop batch fails
        // on H2 and returns its SQL.
        List<Runnable> cleanups = List.of(companyDetailedRepository::deleteTempTables, departmentDetailedRepository::deleteTempTables,
                personDetailedRepository::deleteTempTables, siteDetailedRepository::deleteTempTables);

        for (Runnable cleanup : cleanups) {
            // #IntCount... is made only when internal calls are aggregated (off here, as by default)
            String sql = assertThrows(BadSqlGrammarException.class, cleanup::run).getSql();
            // Takes the 30 characters before the drop, which must sit at least that far into the
            // SQL or substring throws. They must hold the IS NOT NULL existence check that guards
            // it.
            String intCountDrop = sql.substring(sql.indexOf("DROP TABLE #IntCount") - 30, sql.indexOf("DROP TABLE #IntCount"));
            assertTrue(intCountDrop.contains("IS NOT NULL "), sql);
        }
    }

    @Test
    void siteDetailedTakesAnEmptyCallerAndAPaddedCallbackDuration() {
        User user = signIn("contactempty", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setStart(0);
        request.setLength(10);
        // a withheld caller comes as an empty text, and the callback duration as padded text
        DepartmentContactReportEntity withheld = DepartmentContactReportEntity.builder().caller("").callee("Depot").lastDatetime("2026-12-02 10:00:00")
                .callStatus(1).total(2).unsuccess(1).callbackDuration(" 90 ").callbackPerson("Ali").build();
        DepartmentContactReportEntity known = DepartmentContactReportEntity.builder().caller("+905321112233").callee("Depot").lastDatetime("2026-12-03 10:00:00")
                .callStatus(2).total(1).unsuccess(1).callbackDuration("-").callbackPerson("-").build();
        ISiteDetailedContactReportRepository rows = new ISiteDetailedContactReportRepository() {
            @Override
            public Map<String, Object> getCallList(CallListReportRequest r) {
                return Map.of("list", List.of(withheld, known), "count", 2);
            }

            @Override
            public void deleteTempTables() {
            }
        };

        ReportResponse response = new SiteDetailedContactReportService(rows, reportOptionsService, headerUtility, contactReportUtil).getSiteContacts(request, user);

        assertEquals(2, response.getData().size());
        // The empty caller is passed through as an empty string.
        assertEquals("", response.getData().get(0).get(0));
        // Column 7 is the callback duration, trimmed from " 90 " to "90".
        assertEquals("90", response.getData().get(0).get(7));
        assertEquals(Arrays.asList(null, Map.of("phone_number", "+905321112233")), response.getActions().get(0).getValues());
    }
}
