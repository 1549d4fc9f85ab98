package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.grid.contact.CompanyContactReportEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportRepository;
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
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: contact reports (company summary). Its SQL is a SQL Server batch with #temp tables, so the
 * test checks the batch built from the request and the grid the service builds from the rows.
 */
class ContactReportJobTest extends JobTestSupport {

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

    @Test
    void companySummaryBuildsPagedBatchAndGrid() {
        User user = signIn("contactjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setStart(10);
        request.setLength(10);

        String sql = String.valueOf(ReflectionTestUtils.<Object>invokeMethod((Object) AopTestUtils.getTargetObject(repository), "queryCreator", request))
                .replaceAll("\\s+", " ");

        assertTrue(sql.contains("STARTDATETIME BETWEEN '2026-12-01 00:00:00' AND '2026-12-07 23:59:59'"), sql);
        assertTrue(sql.contains("COMPANYID IN (" + companyId + ")"), sql);
        assertTrue(sql.contains("WHERE ROW >= 11 AND ROW <=20"), sql);

        CompanyContactReportEntity known = CompanyContactReportEntity.builder().caller("+905321112233").callee("Acme")
                .lastDatetime("2026-12-02 10:00:00").callStatus(1).callbackPerson("-").isClickable(1).build();
        CompanyContactReportEntity waiting = CompanyContactReportEntity.builder().caller("Ayse-12").callee("Acme")
                .lastDatetime("2026-12-03 11:00:00").callStatus(2).callbackTime("2026-12-03 12:00:00").callbackPerson("Ali").isClickable(0).build();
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
        assertEquals(Arrays.asList("+905321112233", "Acme", "2026-12-02 10:00:00", "Answered contact", "-", "-"), response.getData().get(0));
        assertEquals("2026-12-03 12:00:00", response.getData().get(1).get(4));
        List<?> phones = response.getActions().get(0).getValues();
        assertEquals(Map.of("phone_number", "+905321112233"), phones.get(0));
        assertNull(phones.get(1));
        assertEquals(2L, response.getRecordsTotal());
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

        String seam = "END AS CallStatusString, #InCountForCompDetCon.total AS total, #InCountForCompDetCon.unsuccess AS unsuccess from ( SELECT tablo5.*";
        assertTrue(sql.contains(seam), sql);
        assertTrue(nuxtSql.contains(seam), nuxtSql);
    }
}
