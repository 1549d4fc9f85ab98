package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.entities.ConcurrentlyUsage.ConcurrentlyUsage;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllReportRepository;
import com.evberex.communicationsuite.services.reports.grid.concurrentlyUsage.ConcurrentlyUsageAllReportService;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 18: concurrent usage reports. Their SQL is a DECLARE batch that only SQL Server runs, so the
 * test follows the code: the batch built for the outgoing calls of a period, and the usage figures
 * the service computes from the per-line-count rows the batch returns.
 */
class ConcurrentUsageJobTest extends JobTestSupport {

    @Autowired
    private IConcurrentlyUsageAllReportRepository repository;

    @Autowired
    private ConcurrentlyUsageAllReportService service;

    @Test
    void buildsTheBatchAndTheUsageFiguresOfItsRows() {
        signIn("concurrencyreader", 1);
        CallListReportRequest request = new CallListReportRequest();
        request.setDirection(1);
        request.setDateStart("2026-11-01 00:00:00");
        request.setDateEnd("2026-11-01 01:00:00");
        request.setStart(0);
        request.setLength(10);

        // H2 refuses the batch at its DECLARE; the statement it was given is the one SQL Server runs.
        String sql = assertThrows(BadSqlGrammarException.class,
                () -> AopTestUtils.<IConcurrentlyUsageAllReportRepository>getTargetObject(repository).getConcurrentlyUsageAllTotal(request)).getSql();
        List<ConcurrentlyUsage> rows = List.of(row(0, 3450), row(1, 100), row(2, 50));
        ConcurrentlyUsageAllReportService target = AopTestUtils.getTargetObject(service);
        target.setTotalUsageAndRate(rows);
        target.setCarriedTotalUsageAndRate(rows);

        assertTrue(sql.startsWith("DECLARE @STARTDATETIME DATETIME, @ENDDATETIME DATETIME SET @STARTDATETIME = '2026-11-01 00:00:00' "
                + "SET @ENDDATETIME = '2026-11-01 01:00:00' "), sql);
        assertTrue(sql.contains("FROM Outgoingcalls oc"), sql);
        assertTrue(!sql.contains("Incomingcalls") && !sql.contains("Internalcalls"), sql);
        assertEquals(150L, rows.get(1).getCarriedTotalUsage());
        assertEquals(50L, rows.get(2).getCarriedTotalUsage());
        assertEquals(75F, rows.get(1).getCarriedTotalUsageRate());
        assertEquals(25F, rows.get(2).getCarriedTotalUsageRate());
        assertEquals(50L, rows.get(1).getTotalUsage());
        assertEquals(0L, rows.get(2).getTotalUsage());
    }

    private static ConcurrentlyUsage row(int lineCount, int seconds) {
        return ConcurrentlyUsage.builder().lineCount(lineCount).secondTotal(seconds).build();
    }
}
