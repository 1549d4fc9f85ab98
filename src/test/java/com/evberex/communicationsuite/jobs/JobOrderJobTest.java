/*
 * Exercises the tracking and export paths of job orders against the test database. The tracking
 * test seeds GSMLogs rows and then calls the tracking controller in a fixed order: track, read the
 * status, mark delivered, read it again, mark completed, read it once more. Each status read
 * therefore sees the update made just before it. The export test builds JobOrderController by hand
 * from Mockito mocks around the real export delegator bean, and checks the content type it answers
 * with.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.joborders.JobOrderController;
import com.evberex.communicationsuite.controllers.joborders.JobOrderTrackingController;
import com.evberex.communicationsuite.models.entities.reports.grid.JobOrdersResponse;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.joborders.JobOrderService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.mapper.JobOrderReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job orders. The list (CROSS APPLY, TRY_CAST) and the mail drafts (OPENJSON, FOR XML) run
 * on SQL Server only; the tracking of a mailed order runs here: tracked by its code, marked
 * delivered and completed, its status read back.
 */
class JobOrderJobTest extends JobTestSupport {

    /**
     * Called after unwrapping with AopTestUtils, so the test calls the target object directly
     * rather than through any Spring proxy around the bean.
     */
    @Autowired
    private JobOrderTrackingController trackingController;

    @Test
    @SuppressWarnings("unchecked")
    void tracksMarksAndReadsTheStatusOfAMailedOrder() {
        signIn("jobtracker", 1);
        String code = "TRK4X7QZ";
        // Both rows of 5321112233 carry this note with the code in parentheses, which is what ties
        // them to the tracking code; the third row's note lacks it.
        String sender = "Gönderen:jobtracker (" + code + ")";
        jdbcTemplate.update("INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL, NOTES) "
                + "VALUES ('5321112233', DATEADD(HOUR, -2, GETDATE()), 1, 'setOnline', '12', ?)", sender);
        jdbcTemplate.update("INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL, NOTES) "
                + "VALUES ('5321112233', DATEADD(HOUR, -2, GETDATE()), 1, 'cancelOnline', '7', ?)", sender);
        // Control row for another number: no tracking call should touch it, and the last assertion
        // expects it to be the only row whose T1 stays null.
        jdbcTemplate.update("INSERT INTO GSMLogs (GSMNO, DATETIME, USERID, OPERATIONCODE, OPERATIONDETAIL, NOTES) "
                + "VALUES ('5329998877', DATEADD(HOUR, -2, GETDATE()), 1, 'setOnline', '12', 'other order')");
        JobOrderTrackingController controller = AopTestUtils.getTargetObject(trackingController);

        // The status is read before any update, so the "1" asserted below is the status of a
        // freshly tracked order.
        ResponseEntity<?> tracked = controller.getJobOrders(Map.of("data", code), new MockHttpServletRequest(), null);
        ResponseEntity<?> notDelivered = controller.getJobStatus(Map.of("tracking_code", code));
        // The update bodies are mutable HashMaps built from Map.of, while the read calls take the
        // immutable maps directly.
        Map<String, Object> update = new HashMap<>(Map.of("data", code, "delivered", "true"));
        ResponseEntity<?> delivered = controller.updateJobOrders(update, new MockHttpServletRequest(), null);
        ResponseEntity<?> deliveredStatus = controller.getJobStatus(Map.of("tracking_code", code));
        // "completed" is sent with the value "all", the value later expected in the INFO column.
        update = new HashMap<>(Map.of("data", code, "completed", "all"));
        controller.updateJobOrders(update, new MockHttpServletRequest(), null);
        ResponseEntity<?> completedStatus = controller.getJobStatus(Map.of("tracking_code", code));

        assertEquals(200, tracked.getStatusCodeValue());
        assertEquals("5321112233", ((Map<String, String>) tracked.getBody()).get("gsm"));
        // The status runs 1 → 2 → 0 across the three reads: tracked, then delivered, then
        // completed.
        assertEquals("1", ((Map<String, String>) notDelivered.getBody()).get("status"));
        assertEquals(200, delivered.getStatusCodeValue());
        assertEquals("2", ((Map<String, String>) deliveredStatus.getBody()).get("status"));
        assertEquals("0", ((Map<String, String>) completedStatus.getBody()).get("status"));
        // Count 2: the completion stamps T1, T2 and INFO = 'all' on both rows that share the code,
        // not just one.
        assertEquals(2, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM GSMLogs WHERE T1 IS NOT NULL AND T2 IS NOT NULL AND INFO = 'all'", Integer.class));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM GSMLogs WHERE T1 IS NULL", Integer.class));
    }

    /**
     * This bean is the real one, not a mock; it is handed to the hand-built controller below, so
     * the export labelling runs in real code.
     */
    @Autowired
    private ExportDelegatorService exportDelegatorService;

    @Test
    void labelsTheExportOfSelectedJobsAsTheExcelFileItIs() throws Exception {
        signIn("jobexporter", 1);
        // The drafts query (CROSS APPLY) runs on SQL Server only: the service gives one draft.
        JobOrderReportRequest request = new JobOrderReportRequest();
        request.setJobList(List.of(7));
        JobOrderReportRequestMapper mapper = Mockito.mock(JobOrderReportRequestMapper.class);
        // Whatever form map is passed, the mapper yields a request for the single job id 7.
        Mockito.when(mapper.map(Mockito.anyMap())).thenReturn(request);
        MiscService miscService = Mockito.mock(MiscService.class);
        Mockito.when(miscService.getPageId(Mockito.any())).thenReturn("n.report.job-orders.list.all.export");
        JobOrderService jobOrderService = Mockito.mock(JobOrderService.class);
        // One empty JobOrdersResponse gives the export a single row without running the drafts
        // query.
        Mockito.when(jobOrderService.getJobOrdersCreateOrders(Mockito.any(), Mockito.any(), Mockito.any(), Mockito.anyBoolean()))
                .thenReturn(List.of(new JobOrdersResponse()));
        // An empty stream stands for the workbook bytes; only headers and status are checked.
        Mockito.when(jobOrderService.buildExcel(Mockito.any(), Mockito.any())).thenReturn(new ByteArrayOutputStream());
        JobOrderController controller = new JobOrderController(miscService, jobOrderService, mapper, exportDelegatorService,
                Mockito.mock(OrgRequestEditorService.class));

        // "csv" is requested, yet the body comes from buildExcel; the assertion expects the
        // spreadsheet content type, so the label follows the file actually built.
        ResponseEntity<?> response = controller.exportJobs("csv", new HashMap<>(), new MockHttpServletRequest());

        assertEquals(200, response.getStatusCodeValue());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE));
    }
}
