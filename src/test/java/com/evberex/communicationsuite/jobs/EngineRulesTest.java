/*
 * Checks the engine controller's permission gates, its status transitions, and how run-time rows
 * are picked by server and shown in history. Each test signs in a profile with its own grant,
 * seeds EngineRunning or EngineRunTime through jdbcTemplate, and calls the unproxied controller.
 * states() reads every STATUS back in engine order, so a test can show that a refused call changed
 * nothing.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.engine.EngineController;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.responses.engine.EngineResponse;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Rules of engine control: reading needs administrator read level and starting or
 * stopping administrator write level; stopping moves running to stopped and stopping to
 * restarting; a server name is matched on its first five letters, upper-cased.
 */
class EngineRulesTest extends JobTestSupport {

    @Autowired
    private EngineController engineController;

    @Test
    void listingNeedsAdministratorReadAndStartingAdministratorWrite() {
        signIn("engine-company-reader", 9401);
        // Read level 5 and write level 6 is one short of reading, so both list and history are
        // refused even though writing would pass.
        grant(9401, "engine.list", 5, 6);
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, SERVER, FREQUENCY, STATUS) VALUES (1, 'SRV01', 5, 0)");
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, SERVER, FREQUENCY, STATUS) VALUES (2, 'SRV01', 5, 0)");
        EngineController controller = AopTestUtils.getTargetObject(engineController);
        assertThrows(AuthorizedException.class, controller::indexEngineRunning);
        assertThrows(AuthorizedException.class, () -> controller.indexEngineHistory(1));

        signIn("engine-reader", 9402);
        // Read 6 and write 5 reverse that: reading would pass, but start and stop are refused.
        grant(9402, "engine.list", 6, 5);
        assertThrows(AuthorizedException.class, () -> controller.startEngine(1));
        assertThrows(AuthorizedException.class, () -> controller.stopEngine(1));
        // Both engines are still 0, so the refused calls wrote nothing.
        assertEquals(List.of(0, 0), states());
    }

    @Test
    void stoppingMovesRunningToStoppedAndStoppingToRestarting() {
        signIn("engine-operator", 9403);
        grant(9403, "engine.list", 6, 6);
        // Each pair is an engine id and its starting STATUS: 1, 2 and 3.
        for (int[] engine : new int[][] {{1, 1}, {2, 2}, {3, 3}}) {
            jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, SERVER, FREQUENCY, STATUS) VALUES (?, 'SRV01', 5, ?)", engine[0], engine[1]);
        }
        EngineController controller = AopTestUtils.getTargetObject(engineController);

        controller.stopEngine(1);
        controller.stopEngine(2);
        controller.stopEngine(3);
        controller.startEngine(3);

        // Engine 1 went from 1 to 0 and engine 2 from 2 to 3, while engine 3, stopped and then
        // started, ends at 3 as well.
        assertEquals(List.of(0, 3, 3), states());
    }

    @Test
    void runTimesAreMatchedOnTheServersFirstFiveLettersAndHistoryShowsTheIp() {
        signIn("engine-viewer", 9404);
        grant(9404, "engine.list", 6, 6);
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER, IP) VALUES (1, 0, '2026-12-01 08:00:00', 12, 'SRV01', '10.0.0.1')");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER, IP) VALUES (1, 0, '2026-12-01 09:00:00', 14, 'SRV02', NULL)");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER, IP) VALUES (1, 1, '2026-12-01 10:00:00', 2, 'SRV01', '10.0.0.1')");
        EngineController controller = AopTestUtils.getTargetObject(engineController);

        // The argument is cut to its first five letters and upper-cased, so srv01-backup matches
        // both SRV01 rows, TYPE2 0 and 1, and leaves the SRV02 row out.
        EngineResponse runTimes = controller.indexEngineRunTimeSelected("srv01-backup").getBody();
        EngineResponse history = controller.indexEngineHistory(1).getBody();

        assertEquals(2, runTimes.getData().size());
        assertEquals("SRV01", runTimes.getData().get(0).get("server"));
        // History of engine 1 holds only the two TYPE2 0 rows, the later one first; a row with an
        // IP shows it in brackets after the server, and a row with a null IP shows the server
        // alone.
        List<Object> servers = history.getData().stream().map((HashMap<String, Object> row) -> row.get("server")).collect(java.util.stream.Collectors.toList());
        assertEquals(List.of("SRV02", "SRV01 (10.0.0.1)"), servers);
    }

    /**
     * Statuses of all engines ordered by ENGINEID, the shape the assertions compare against.
     */
    private List<Integer> states() {
        return jdbcTemplate.queryForList("SELECT STATUS FROM EngineRunning ORDER BY ENGINEID", Integer.class);
    }
}
