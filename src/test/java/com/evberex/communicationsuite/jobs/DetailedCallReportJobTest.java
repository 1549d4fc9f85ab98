package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.reports.CountOfDetailReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallNuxtEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedAllCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.repositories.reports.grid.detailed.DetailedAllCallNuxtRepository;
import com.evberex.communicationsuite.services.interfaces.calls.note.ICallNotesService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.services.reports.grid.detailed.DetailedAllCallService;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 21: detailed call reports (all calls). The list query formats dates with CONVERT styles 23
 * and 108, which H2 does not take, so the test checks the list and count queries the repository
 * builds from the request: the legs of the direction, the filters on each leg, order and paging.
 */
class DetailedCallReportJobTest extends JobTestSupport {

    @Autowired
    private IDetailedAllCallRepository repository;

    @Autowired private HeaderUtility headerUtility;
    @Autowired private IUserRepository userRepository;
    @Autowired private ICallNotesService callNotesService;
    @Autowired private IPropertiesService propertiesService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IReportOptionsService reportOptionsService;
    @Autowired private IUpdateCallTablesService updateCallTablesService;
    @Autowired private ReportUtility reportUtility;

    private String build(String method, CallListReportRequest request) {
        Object target = AopTestUtils.getTargetObject(repository);
        return String.valueOf(ReflectionTestUtils.<Object>invokeMethod(target, method, request)).replaceAll("\\s+", " ");
    }

    @Test
    void outgoingDetailsWithInternalLegsArePagedAndCounted() {
        User user = signIn("detailedjob", 1);
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Sites WHERE SITEID = ?", Integer.class, user.getSiteId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setCompanies(List.of(companyId));
        request.setDirection(1);
        request.setShowInternalCalls(true);
        request.setStart(20);
        request.setLength(10);
        request.setMinOutgoingId(500);

        String list = build("reportDirectionQueryDelegator", request);
        String count = build("reportCountDirectionQueryDelegator", request);

        assertTrue(list.contains("FROM outgoingcalls oc WITH (nolock)"), list);
        assertTrue(list.contains("oc.COMPANYID IN (" + companyId + ")") && list.contains("AND oc.ID> 500"), list);
        assertTrue(list.contains("ints.STARTERCOMPANYID IN (" + companyId + ")"), list);
        assertFalse(list.contains("ic.COMPANYID") || list.contains("inte.ENDCOMPANYID"), list);
        assertTrue(list.endsWith("startdatetime desc OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY"), list);
        assertTrue(count.contains("SELECT SUM(cast(tot.count AS BIGINT)) AS COUNT") && count.contains("ints.STARTDATETIME BETWEEN '2026-12-01 00:00:00'"), count);

        request.setShowInternalCalls(false);
        request.setDirection(2);
        String incoming = build("reportDirectionQueryDelegator", request);

        assertTrue(incoming.contains("ic.COMPANYID IN (" + companyId + ")"), incoming);
        assertFalse(incoming.contains("oc.COMPANYID") || incoming.contains("inte.ENDCOMPANYID"), incoming);
    }

    @Test
    void aSavedColumnSetShorterThanTheHeadersFallsBackToTheDefaults() throws Exception {
        User user = signIn("allcallcolumns", 1);
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME) VALUES ('CDRFIELDCHARA', 'Account code', 'CDR field', 'cdr')");
        grant(user.getProfileId(), "phonebook", 0, 0);
        grant(user.getProfileId(), "call.note", 0, 0);
        jdbcTemplate.update("INSERT INTO ReportOptions (USERID, REPORTID, COLUMNORDER, COLUMNSTATUS) VALUES (?, 'call-listing-all-call-list-details', '[0,1]', '{\"0\":true,\"1\":true}')", user.getUserId());
        CallListReportRequest request = new CallListReportRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setTimeType(-1);
        request.setDateType(2);
        request.setDirection(1);
        request.setLength(10);
        // the list query is SQL Server's: no rows; the totals query runs on the stand-in
        IDetailedAllCallRepository noRows = new IDetailedAllCallRepository() {
            @Override
            public List<DetailedAllCallEntity> getCallDetail(CallListReportRequest r) {
                return List.of();
            }

            @Override
            public CountOfDetailReports getTotalCallDetail(CallListReportRequest r) {
                return repository.getTotalCallDetail(r);
            }
        };
        DetailedAllCallService service = new DetailedAllCallService(headerUtility, userRepository, callNotesService, propertiesService,
                permissionsService, reportOptionsService, updateCallTablesService, noRows);

        ReportResponse response = service.getAllDetailCalls(request, user, false);

        List<Boolean> visibility = response.getVisibility();
        assertEquals(response.getHeaders().size(), visibility.size());
        assertEquals("Account code", response.getHeaders().get(visibility.size() - 1));
        assertTrue(visibility.get(visibility.size() - 1), "the CDR field column is shown");
        assertFalse(visibility.get(response.getHeaders().indexOf("Tariff")), "the defaults hide the tariff");
    }

    @Test
    void theNuxtRowsGatePhonebookAndNoteActionsByTheirOwnRights() {
        User user = signIn("allcallrights", 1);
        grant(user.getProfileId(), "phonebook", 5, 5);
        grant(user.getProfileId(), "call.note", 0, 0);
        Map<String, String> values = new HashMap<>(Map.of("direction", "oc", "answerStatus", "T_Total_Unanswered", "telno", "5551234",
                "userid", String.valueOf(user.getUserId()), "noteid", "-1", "userPermission", "1"));
        values.put("billdate", null);
        // the list query is SQL Server's: the rights are read around one row of it, an undefined number the user called
        ResultSet row = Mockito.mock(ResultSet.class, invocation -> {
            String text = values.getOrDefault(invocation.<String>getArgument(0), "0");
            Class<?> type = invocation.getMethod().getReturnType();
            return type == int.class ? Integer.valueOf(text) : type == long.class ? Long.valueOf(text) : type == float.class ? Float.valueOf(text) : text;
        });
        NamedParameterJdbcTemplate oneRow = new NamedParameterJdbcTemplate(jdbcTemplate) {
            @Override
            public <T> List<T> query(String sql, SqlParameterSource parameters, RowMapper<T> rowMapper) {
                try {
                    return List.of(rowMapper.mapRow(row, 0));
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        CallListReportNuxtRequest request = new CallListReportNuxtRequest();
        request.setDateStart("2026-12-01 00:00:00");
        request.setDateEnd("2026-12-07 23:59:59");
        request.setDirection(1);
        request.setCompanyNameTrim(false);
        request.setPage(1);
        request.setSort("-startDateTime");
        request.setPerPage(10);

        DetailedAllCallNuxtEntity call = new DetailedAllCallNuxtRepository(jdbcTemplate, oneRow, reportUtility, propertiesService, permissionsService)
                .getCallDetail(request, user).get(0);

        assertTrue(call.getAdd2Phonebook(), "phonebook write 5 offers the phone book action");
        assertNull(call.getNote(), "call.note write 0 offers no note action");
    }
}
