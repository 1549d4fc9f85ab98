/*
 * Seeds two EngineRunning rows and three EngineRunTime rows. It then reads the engine list from
 * the controller and starts the stopped engine. The list is keyed by engine_id, so the assertions
 * do not depend on row order, and engine 1's last successful run is expected to come only from its
 * TYPE2 0 rows. The effect of starting is checked straight in the table after the call.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.engine.EngineController;
import com.evberex.communicationsuite.models.settings.responses.engine.EngineResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Engine control, the engines listed with their state and last good run, and an engine
 * started.
 */
class EngineJobTest extends JobTestSupport {

    /**
     * Profile number shared by signIn and grant; a grant of 6 and 6 lets this profile both list
     * and start engines.
     */
    private static final int PROFILE = 9111;

    @Autowired
    private EngineController engineController;

    @Test
    void listsTheEnginesAndStartsOne() {
        signIn("engine-admin", PROFILE);
        grant(PROFILE, "engine.list", 6, 6);
        // STATUS 1 reads back as Running and 0 as Stopped, as the assertions below expect.
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, STARTDATETIME, SERVER, FREQUENCY, STATUS) VALUES (1, '2026-12-01 10:00:00', 'SRV01', 5, 1)");
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, STARTDATETIME, SERVER, FREQUENCY, STATUS) VALUES (5, '2026-12-01 09:00:00', 'SRV02', 60, 0)");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER) VALUES (1, 0, '2026-12-01 08:00:00', 12, 'SRV01')");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER) VALUES (1, 0, '2026-12-01 09:30:00', 15, 'SRV01')");
        // This TYPE2 1 row is the latest of the three yet does not count as a successful run:
        // engine 1 expects the time of the later TYPE2 0 row.
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER) VALUES (1, 1, '2026-12-01 09:45:00', 3, 'SRV01')");
        // getTargetObject returns the bean behind any Spring proxy, so the calls below skip the
        // proxy's advice.
        EngineController controller = AopTestUtils.getTargetObject(engineController);

        EngineResponse list = controller.indexEngineRunning().getBody();

        // toMap throws on a duplicate engine_id, so two rows for one engine would fail here rather
        // than be merged.
        Map<String, HashMap<String, Object>> byId = list.getData().stream()
                .collect(Collectors.toMap(row -> (String) row.get("engine_id"), row -> row));
        assertEquals(2, byId.size());
        assertEquals("Running", byId.get("1").get("status"));
        // The trailing space is part of the expected service text.
        assertEquals("Callback ", byId.get("1").get("service"));
        assertEquals("5", byId.get("1").get("run_interval"));
        // Only the first 19 characters are compared, so any fractional seconds after the seconds
        // field do not matter.
        assertEquals("2026-12-01 09:30:00", String.valueOf(byId.get("1").get("successful_run_time")).substring(0, 19));
        assertEquals("Stopped", byId.get("5").get("status"));
        // Engine 5 has no EngineRunTime rows, so its successful run time is null.
        assertNull(byId.get("5").get("successful_run_time"));

        controller.startEngine(5);

        // Ordered by ENGINEID, so the list is engine 1 then engine 5: engine 5 moved from 0 to 1
        // and engine 1 stayed running.
        List<Integer> states = jdbcTemplate.queryForList("SELECT STATUS FROM EngineRunning ORDER BY ENGINEID", Integer.class);
        assertEquals(List.of(1, 1), states);
    }
}
