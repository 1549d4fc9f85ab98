/*
 * Checks that TimeoutTestController delays its answer by the number of seconds asked for. The
 * unproxied controller call is timed with System.nanoTime, and the test expects a 200 that arrives
 * no sooner than one second.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.timeout.TimeoutTestController;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The request time-out test answers after the seconds asked for.
 */
class TimeoutJobTest extends JobTestSupport {

    @Autowired
    private TimeoutTestController timeoutTestController;

    @Test
    void answersAfterTheSecondsAskedFor() {
        signIn("timeout-user", 1);
        TimeoutTestController controller = AopTestUtils.getTargetObject(timeoutTestController);
        long start = System.nanoTime();

        // The argument is the delay in seconds.
        ResponseEntity<?> response = controller.getColumnList(1);

        // Nanoseconds divided by 1_000_000 give milliseconds; only a lower bound is checked, so a
        // slow machine cannot fail the test.
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
        assertEquals(200, response.getStatusCodeValue());
        assertTrue(elapsedMillis >= 1000, "slept " + elapsedMillis + " ms");
    }
}
