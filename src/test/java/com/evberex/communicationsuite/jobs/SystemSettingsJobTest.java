package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.BatchUpdatesController;
import com.evberex.communicationsuite.controllers.settings.CacheController;
import com.evberex.communicationsuite.controllers.settings.LicenceInfoController;
import com.evberex.communicationsuite.controllers.settings.PropertiesController;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.settings.Properties;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 43: system settings; the grouped properties listed in order for a reader, and the licence
 * info, which finds no licence on the stand-in; and a periodic batch update with its last run.
 */
class SystemSettingsJobTest extends JobTestSupport {

    @Autowired
    private PropertiesController propertiesController;

    @Autowired
    private LicenceInfoController licenceInfoController;

    @Autowired
    private CacheController cacheController;

    @Autowired
    private BatchUpdatesController batchUpdatesController;

    @Test
    void listsGroupedPropertiesAndFindsNoLicence() {
        signIn("sysReader43", 4301);
        grant(4301, "settings.properties", 1, 0);
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43Second', ' 2 ', 'Second', 'Job_Work', 2, 902)");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43First', '1', 'First', 'Job_Work', 2, 901)");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43Hidden', '3', 'Hidden', '', 2, 900)");

        ResponseEntity<Map<String, Object>> properties = AopTestUtils.<PropertiesController>getTargetObject(propertiesController).index();
        ResponseEntity<?> licence = AopTestUtils.<LicenceInfoController>getTargetObject(licenceInfoController).licenceInfo();

        List<Properties> mine = ((List<Properties>) properties.getBody().get("data")).stream()
                .filter(property -> property.getKey().startsWith("Job43")).collect(Collectors.toList());
        assertEquals(2, mine.size());
        assertEquals("Job43First", mine.get(0).getKey());
        assertEquals("2", mine.get(1).getValue());
        assertEquals("Job Work", mine.get(1).getGroupName());
        assertEquals(Map.of("data", "No licence info found"), licence.getBody());
    }

    @Test
    void cacheEraseIsRefusedBelowTheAdministratorWriteRight() {
        signIn("cacheUser43", 4302);
        grant(4302, "settings.cache", 6, 5);
        UserEntity confirmation = new UserEntity();
        confirmation.setPassword("secret".getBytes(StandardCharsets.UTF_8));

        ResponseEntity<Map<String, Object>> response = AopTestUtils.<CacheController>getTargetObject(cacheController).delete(null, confirmation);

        assertEquals(401, response.getStatusCodeValue());
        assertEquals("Not authorised to erase cache", response.getBody().get("message"));
    }

    @Test
    void listsAPeriodicBatchUpdateWithItsLastRun() {
        signIn("batchReader43", 4302);
        grant(4302, "settings.batch-updates", 6, 6);
        jdbcTemplate.update("INSERT INTO UpdateJobs (STATUS, [ORDER], JOBNAME, FREQUENCY, RUNTYPE, T1, T2) VALUES (1, 1, 'Close old notes', 60, 1, '01:00', '05:00')");
        jdbcTemplate.update("INSERT INTO BatchUpdates (REQUESTDATETIME, UPDATEID, DURATION, ROWCOUNTS) VALUES ('2026-12-01 02:00:00', (SELECT MAX(ID) FROM UpdateJobs), 3, 12)");

        Map<String, Object> jobs = (Map<String, Object>) AopTestUtils.<BatchUpdatesController>getTargetObject(batchUpdatesController).getBatchJobs().getBody();

        Map<String, Object> job = ((List<Map<String, Object>>) jobs.get("periodic_jobs")).get(0);
        assertEquals("Close old notes|Between 01:00 and 05:00|2026-12-01 02:00:00|12",
                job.get("name") + "|" + job.get("runtime") + "|" + job.get("last_run") + "|" + job.get("row_count"));
    }
}
