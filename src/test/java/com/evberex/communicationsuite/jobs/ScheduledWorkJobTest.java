package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallNoteRepository;
import com.evberex.communicationsuite.scheduleds.DataCleanUp;
import com.evberex.communicationsuite.scheduleds.EngineHealth;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scheduled work. The engine health job queues one alert mail per administrator for an
 * engine that has not run in time, and only once; the clean-up engine, gated by the licence,
 * does not run on the stand-in (no licence) and leaves old rows in place. The call-note engine's
 * batches return only the mail rows and start each note with empty work tables.
 */
class ScheduledWorkJobTest extends JobTestSupport {

    @Autowired
    private EngineHealth engineHealth;

    @Autowired
    private DataCleanUp dataCleanUp;

    @Autowired
    private ICallNoteRepository callNoteRepository;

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

    @Test
    void callNoteBatchesReturnOnlyTheMailRows() {
        // The batches run on SQL Server only (DECLARE, cursors): H2 refuses them and hands back the text.
        for (String batch : callNoteBatches()) {
            String sql = batch.replaceAll("(?s)/\\*.*?\\*/", " ");
            // a SELECT that neither assigns variables nor feeds a table, a cursor or an outer query yields a result set
            List<String> resultSets = new ArrayList<>();
            Matcher select = Pattern.compile("SELECT ").matcher(sql);
            while (select.find()) {
                String before = sql.substring(0, select.start()).stripTrailing();
                String from = sql.substring(select.start(), Math.min(sql.length(), select.start() + 60));
                if (!from.matches("SELECT @\\w+ =.*") && !before.matches("(?s).*(\\(|UNION|FOR|INSERT INTO @\\w+)")) {
                    resultSets.add(from);
                }
            }
            assertEquals(List.of("SELECT * FROM @TemporaryForMail "), resultSets);
        }
    }

    @Test
    void callNoteBatchesRefillTheirWorkTablesForEachNote() {
        for (String sql : callNoteBatches()) {
            // a table variable declared inside the cursor loop keeps the rows of the notes before
            assertTrue(sql.contains("DELETE FROM @tmp INSERT INTO @tmp SELECT"), sql);
            assertTrue(sql.contains("DELETE FROM @tmp2 INSERT INTO @tmp2 SELECT"), sql);
        }
    }

    private List<String> callNoteBatches() {
        List<Supplier<?>> runs = List.of(callNoteRepository::runEngine, callNoteRepository::runEngineBefore5Min,
                callNoteRepository::runEngineForAnswerCode, callNoteRepository::runEngineForAnswerCodeBefore5Min);
        return runs.stream().map(run -> assertThrows(BadSqlGrammarException.class, run::get).getSql()).toList();
    }
}
