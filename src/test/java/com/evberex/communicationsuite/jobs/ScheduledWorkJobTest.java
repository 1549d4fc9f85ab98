package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.scheduleds.DataCleanUp;
import com.evberex.communicationsuite.scheduleds.EngineHealth;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 45: scheduled work. The engine health job queues one alert mail per administrator for an
 * engine that has not run in time, and only once; the clean-up engine, gated by the licence,
 * does not run on the stand-in (no licence) and leaves old rows in place.
 */
class ScheduledWorkJobTest extends JobTestSupport {

    @Autowired
    private EngineHealth engineHealth;

    @Autowired
    private DataCleanUp dataCleanUp;

    @Test
    void engineHealthQueuesAlertsOnceAndCleanUpWaitsForLicence() {
        User admin = signIn("engineAdmin45", 4501);
        grant(4501, "engine.list", 6, 6);
        jdbcTemplate.update("DELETE FROM EngineRunning");
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, STARTDATETIME, FREQUENCY, STATUS) VALUES (12, DATEADD(HOUR, -1, GETDATE()), 60, 1)");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION) VALUES (12, 0, DATEADD(DAY, -2, GETDATE()), 10)");
        jdbcTemplate.update("INSERT INTO EngineRunning (ENGINEID, STARTDATETIME, FREQUENCY, STATUS) VALUES (11, DATEADD(MINUTE, -5, GETDATE()), 60, 1)");
        jdbcTemplate.update("INSERT INTO EngineRunTime (TYPE1, TYPE2, DATETIME, EXECUTIONDURATION) VALUES (11, 0, DATEADD(MINUTE, -10, GETDATE()), 10)");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PTYPE) VALUES ('DeleteEmailQueueAfter', '1', 2)");
        jdbcTemplate.update("INSERT INTO EmailQueue (USERID, TYPE, SUBJECT, QUEUTIME, STATUS) VALUES (?, 21, 'Old mail', DATEADD(DAY, -30, GETDATE()), 1)", admin.getUserId());
        int runTimes = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EngineRunTime", Integer.class);

        AopTestUtils.<EngineHealth>getTargetObject(engineHealth).engineHealthNotifier();
        AopTestUtils.<EngineHealth>getTargetObject(engineHealth).engineHealthNotifier();
        AopTestUtils.<DataCleanUp>getTargetObject(dataCleanUp).cleanUpEngine();

        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EmailQueue WHERE USERID = ? AND TYPE = 21 AND SUBJECT = 'Meeting  Engine is not Running Properly.'", Integer.class, admin.getUserId()));
        assertEquals(admin.getMail(), jdbcTemplate.queryForObject("SELECT EMAIL FROM EmailQueue WHERE SUBJECT LIKE 'Meeting%'", String.class));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EmailQueue WHERE SUBJECT = 'Old mail'", Integer.class));
        assertEquals(runTimes, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM EngineRunTime", Integer.class));
    }
}
