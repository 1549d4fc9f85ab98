package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.cousecode.IAllCauseCodeReportRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 16: cause code reports. Their SQL (and the request mapper's own company-count query) are
 * DECLARE batches that only SQL Server runs, so the test follows the code: the batch the
 * repository builds from a request, with the baseline sums, the value filters and the paging.
 */
class CauseCodeJobTest extends JobTestSupport {

    @Autowired
    private IAllCauseCodeReportRepository repository;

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
        request.setValueFilters(List.of(filter(1, "5", "20"), filter(4, "10", "50")));

        String sql = ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(repository), "reportBuilder", request,
                Map.of("incomingLegs", 200L, "internalLegs", 0L, "outgoingLegs", 40L, "sumLegs", 240L)).toString();

        assertTrue(sql.startsWith("DECLARE @SUMINCOMINGLEGS BIGINT = 200, @SUMINTERNALLEGS BIGINT =  0, "
                + "@SUMOUTGOINGLEGS BIGINT =  40, @SUMLEGS BIGINT =  240; WITH COMPANY_CTE AS ("), sql);
        assertTrue(sql.contains("2026-11-01 00:00:00"), sql);
        assertTrue(sql.contains(" WHERE  (INCOMINGTOTALLEGS BETWEEN 5 AND 20)  AND  (OUTGOINGTOTALLEGSRATIO BETWEEN 0.1 AND 0.5) "), sql);
        assertTrue(sql.endsWith(" ORDER BY  OUTGOINGTOTALLEGS desc ,CAUSECODEWITHFORMAT ASC  OFFSET 20 ROWS FETCH NEXT "
                + "(SELECT COUNT(*) FROM COMPANY_CTE tm WHERE tm.ROWNUM <= 10 ) ROWS ONLY"), sql);
    }

    static ValueFilters filter(int id, String min, String max) {
        ValueFilters filter = new ValueFilters();
        filter.setId(id);
        filter.setMin(min);
        filter.setMax(max);
        return filter;
    }
}
